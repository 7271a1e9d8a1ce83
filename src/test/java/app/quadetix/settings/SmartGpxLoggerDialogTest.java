/*
 * Drives the GPX logger from the map screen through settings and back. The settings activity is
 * built from the intent the map's menu item started, and its logger row opens a dialog. That
 * dialog's start/stop text view switches recording in Framework on and off. Fixes fed between the
 * two taps become log points, which the dialog's idle status line reports after stopping.
 */
package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartGpxLoggerDialogTest
{
  @Test
  public void settingsOpenTheLoggerWhichStartsAndStopsTheLog()
  {
    MwmActivity map = MapScreen.start();
    map.onSettingsOptionSelected();
    // Built from the map's next started activity, so settings get exactly the intent the menu
    // sent.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(map).getNextStartedActivity())
        .setup().get();
    SettingsTest.openRow(settings, "pref_smart_gpx_logger_title");
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The toggle is found by its start-recording label, and the same view is tapped twice, so the
    // label must switch back after stopping.
    TextView toggle = (TextView) MapScreen.find(dialog.getWindow().getDecorView(), map.getString(R.string.smart_gpx_start_recording));

    toggle.performClick();
    assertTrue(Framework.nativeIsSmartGpxRecording());
    // Two fixes 0.001 degree of latitude apart, about 111 m, give the 2 points and the distance
    // the status line expects.
    MapScreen.fix(45.0, 7.0, 10, 0);
    MapScreen.idle(2000);
    MapScreen.fix(45.001, 7.0, 10, 0);
    toggle.performClick();
    assertFalse(Framework.nativeIsSmartGpxRecording());
    assertEquals(map.getString(R.string.smart_gpx_start_recording), toggle.getText().toString());
    // the statistics line: 2 points, 111 m
    assertNotNull(MapScreen.find(dialog.getWindow().getDecorView(), map.getString(R.string.smart_gpx_status_idle, 2L, 0.111)));
  }
}
