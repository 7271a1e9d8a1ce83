package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.location.LocationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map buttons' jobs on the map screen as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MapButtonsTest
{
  @Test
  public void zoomButtonsZoomTheMap()
  {
    MwmActivity activity = MapScreen.start();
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
    MapScreen.fix(45.0, 20.0, 0, 0);
    int mode = LocationState.nativeGetMode();
    activity.findViewById(R.id.my_position).performClick();
    assertEquals(mode == LocationState.FOLLOW_AND_ROTATE ? LocationState.NOT_FOLLOW : mode + 1,
                 LocationState.nativeGetMode());
  }

  @Test
  public void quickPoiWheelOpensAndClosesAgain()
  {
    MwmActivity activity = MapScreen.start();
    View wheel = activity.findViewById(R.id.search_frame);
    activity.findViewById(R.id.btn_quick_poi).performClick();
    MapScreen.idle(1000);
    assertEquals(View.VISIBLE, wheel.getVisibility());
    activity.findViewById(R.id.touch_interceptor).performClick();
    MapScreen.idle(1000);
    assertTrue(wheel.getVisibility() != View.VISIBLE);
  }

  @Test
  public void cockpitDockOpensTheCategoryBars()
  {
    MwmActivity activity = MapScreen.start();
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cockpit_vertical_scroll).getVisibility());
    activity.findViewById(R.id.cockpit_btn_star).performClick();
    assertNotNull(MapScreen.find(activity.findViewById(R.id.cockpit_horizontal_items), activity.getString(R.string.cockpit_load_route)));
    activity.findViewById(R.id.cockpit_btn_gear).performClick();
    assertNotNull(MapScreen.find(activity.findViewById(R.id.cockpit_horizontal_items), activity.getString(R.string.settings)));
  }
}
