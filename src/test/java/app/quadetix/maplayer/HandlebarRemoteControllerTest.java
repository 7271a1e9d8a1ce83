/*
 * Robolectric test that feeds key down and key up pairs to the map activity as a handlebar remote
 * would. It checks zoom, panning, follow mode, the profile cycle and the hazard dialog. It also
 * checks that volume keys stay with the system until their preference is on, and that all keys
 * stop acting once the remote preference is off.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.location.LocationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A handlebar remote's keys on the map screen. */
@RunWith(RobolectricTestRunner.class)
public class HandlebarRemoteControllerTest
{
  /**
   * Set by the test before press() is used, since press() dispatches to it.
   */
  private MwmActivity mActivity;

  @Test
  public void remoteKeysZoomPanFollowCycleTheProfileAndReportAHazard()
  {
    mActivity = MapScreen.start();
    MapScreen.fix(45.0, 7.0, 0, 0);
    // Baseline draw scale; Page Up must raise it by exactly one.
    int zoom = Framework.nativeGetDrawScale();
    press(KeyEvent.KEYCODE_PAGE_UP);
    assertEquals(zoom + 1, Framework.nativeGetDrawScale());
    // Volume keys stay the system's until volume zoom is switched on.
    assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
    MwmApplication.prefs(mActivity).edit().putBoolean("srpro_handlebar_volume_zoom", true).commit();
    press(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertEquals(zoom, Framework.nativeGetDrawScale());

    double[] center = Framework.nativeGetScreenRectCenter();
    press(KeyEvent.KEYCODE_DPAD_LEFT);
    // A left pan lowers the second component of the screen rect's centre.
    assertTrue(Framework.nativeGetScreenRectCenter()[1] < center[1]);
    press(KeyEvent.KEYCODE_SPACE);
    assertEquals(LocationState.FOLLOW, LocationState.nativeGetMode());

    // P steps to the next sub-profile and toasts its label, TOURING here. R opens a dialog.
    press(KeyEvent.KEYCODE_P);
    assertEquals("TOURING", ShadowToast.getTextOfLatestToast());
    press(KeyEvent.KEYCODE_R);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    MwmApplication.prefs(mActivity).edit().putBoolean("srpro_handlebar_remote_enabled", false).commit();
    press(KeyEvent.KEYCODE_PAGE_UP);
    // With the remote switched off, Page Up no longer zooms and the scale stays at the baseline.
    assertEquals(zoom, Framework.nativeGetDrawScale());
  }

  private boolean press(int keyCode)
  {
    // Returns whether the down event was consumed. The up event is still sent, and 100 ms of idle
    // time lets posted work run before the caller asserts.
    boolean down = mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    MapScreen.idle(100);
    return down;
  }
}
