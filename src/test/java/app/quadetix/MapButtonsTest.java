/*
 * Robolectric tests that start the map screen with MapScreen.start, press its buttons, and then
 * read either the engine's state (draw scale, location mode, screen center) or the views'
 * visibility, focus and drawn pixels. Each test builds a new activity. MapScreen.idle advances the
 * main looper's clock so that posted and delayed work has run before anything is checked. The key
 * helper sends presses through the window's view root, so focus handling runs the same way it does
 * for device input.
 */
package app.quadetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.quadetix.maplayer.SearchWheel;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.location.LocationState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The map buttons' jobs on the map screen as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MapButtonsTest
{
  @Test
  public void zoomButtonsZoomTheMap()
  {
    MwmActivity activity = MapScreen.start();
    // The scale is read before the clicks, so the checks are relative to it. From a start of 10,
    // zoom in gives 11, and two zoom outs then give 9.
    int zoom = Framework.nativeGetDrawScale();
    activity.findViewById(R.id.nav_zoom_in).performClick();
    assertEquals(zoom + 1, Framework.nativeGetDrawScale());
    activity.findViewById(R.id.nav_zoom_out).performClick();
    activity.findViewById(R.id.nav_zoom_out).performClick();
    assertEquals(zoom - 1, Framework.nativeGetDrawScale());
  }

  @Test
  public void myPositionButtonStepsThroughTheFollowModes()
  {
    MwmActivity activity = MapScreen.start();
    // A fix is supplied first, so the my-position button has a location to work with. Its speed
    // and bearing are zero.
    MapScreen.fix(45.0, 20.0, 0, 0);
    int mode = LocationState.nativeGetMode();
    activity.findViewById(R.id.my_position).performClick();
    // The expected mode is the current mode + 1. The one exception is FOLLOW_AND_ROTATE, which
    // wraps back to NOT_FOLLOW.
    assertEquals(mode == LocationState.FOLLOW_AND_ROTATE ? LocationState.NOT_FOLLOW : mode + 1,
                 LocationState.nativeGetMode());
  }

  @Test
  public void quickPoiWheelOpensAndClosesAgain()
  {
    MwmActivity activity = MapScreen.start();
    View wheel = activity.findViewById(R.id.search_frame);
    activity.findViewById(R.id.btn_quick_poi).performClick();
    // Idling 1000 ms of looper time lets the delayed steps of opening finish before visibility is
    // read.
    MapScreen.idle(1000);
    assertEquals(View.VISIBLE, wheel.getVisibility());
    activity.findViewById(R.id.touch_interceptor).performClick();
    MapScreen.idle(1000);
    // Any state except VISIBLE passes, so INVISIBLE and GONE both count as closed.
    assertTrue(wheel.getVisibility() != View.VISIBLE);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void quickPoiSlotsOfEachTargetLookDifferent()
  {
    MwmActivity activity = MapScreen.start();
    activity.findViewById(R.id.btn_quick_poi).performClick();
    MapScreen.idle(1000);
    // Every slot is drawn with its default target. Slots 0 and 1 are then drawn again after their
    // types change, so n slot ids give n + 2 bitmaps.
    List<Bitmap> shown = new ArrayList<>();
    for (int slot : SearchWheel.SLOT_VIEW_IDS)
      shown.add(MapScreen.drawn(activity.findViewById(slot)));
    // commit writes the preferences synchronously, so the new types are stored before the wheel is
    // notified.
    activity.getSharedPreferences("quick_poi_slots", Context.MODE_PRIVATE).edit()
        .putString("slot_0_type", "BOOKMARK").putString("slot_1_type", "GPX_ROUTE").commit();
    SearchWheel.notifyQuickPoiSlotsChanged();
    MapScreen.idle(0);
    shown.add(MapScreen.drawn(activity.findViewById(SearchWheel.SLOT_VIEW_IDS[0])));
    shown.add(MapScreen.drawn(activity.findViewById(SearchWheel.SLOT_VIEW_IDS[1])));
    // Every pair i < j is compared. For example, 4 slot ids give 6 bitmaps and 15 pairs. The
    // redrawn slots 0 and 1 must also differ from their own earlier images.
    for (int i = 0; i < shown.size(); i++)
      for (int j = i + 1; j < shown.size(); j++)
        assertFalse(i + " looks like " + j, shown.get(i).sameAs(shown.get(j)));
  }

  @Test
  public void cockpitDockOpensTheCategoryBars()
  {
    MwmActivity activity = MapScreen.start();
    // The hamburger shows the vertical category column. Star and gear each fill the horizontal
    // bar, and their items are found by their label text.
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cockpit_vertical_scroll).getVisibility());
    activity.findViewById(R.id.cockpit_btn_star).performClick();
    assertNotNull(MapScreen.find(activity.findViewById(R.id.cockpit_horizontal_items), activity.getString(R.string.cockpit_load_route)));
    activity.findViewById(R.id.cockpit_btn_gear).performClick();
    assertNotNull(MapScreen.find(activity.findViewById(R.id.cockpit_horizontal_items), activity.getString(R.string.settings)));
  }

  @Test
  public void dockFollowsTheDpadWithTheRemoteOnOrOff()
  {
    MwmActivity activity = MapScreen.start();
    ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    // The same key walk runs with the handlebar remote preference on and then off. The dock must
    // behave identically in both cases.
    for (boolean remote : new boolean[] {true, false})
    {
      MwmApplication.prefs(activity).edit().putBoolean("srpro_handlebar_remote_enabled", remote).commit();
      View star = activity.findViewById(R.id.cockpit_btn_star);
      // dockBar opens the star's bar only if it is not already shown, then returns the container
      // of its items.
      ViewGroup items = (ViewGroup) MapScreen.dockBar(activity, R.id.cockpit_btn_star);
      star.requestFocusFromTouch();
      MapScreen.idle(0);
      // The map center is saved so the test can prove none of the keys pans the map. The
      // comparison uses a delta of 0, so the values must match exactly.
      double[] center = Framework.nativeGetScreenRectCenter();
      key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
      assertTrue(items.getChildAt(0).hasFocus());
      key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
      assertTrue(star.isFocused());
      key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
      assertTrue(items.getChildAt(0).hasFocus());
      // BACK from an item must return focus to the star without moving the map.
      key(activity, KeyEvent.KEYCODE_BACK);
      assertTrue(star.isFocused());
      assertArrayEquals(center, Framework.nativeGetScreenRectCenter(), 0);
    }
  }

  /** A key press as the device's input reaches the window. */
  private static void key(MwmActivity activity, int keyCode)
  {
    // A press is dispatched as a DOWN followed by an UP. Idling afterwards lets any focus changes
    // that were posted take effect.
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
      activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, keyCode));
    MapScreen.idle(0);
  }
}
