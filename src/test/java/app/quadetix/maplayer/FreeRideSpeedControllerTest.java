package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.quadetix.MapScreen;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedView;
import app.quadetix.sdk.widgets.speedlimit.Mode;
import app.quadetix.sdk.widgets.speedlimit.Shape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free-ride speed sign in the cockpit bar: the rider's speed against the limit of the road under him. */
@RunWith(RobolectricTestRunner.class)
public class FreeRideSpeedControllerTest
{
  private static final String[] ROADS = {"road|Via Roma|50|1|0|45.0,7.0 45.02,7.0",
                                         "road|Via Po|30|0|0|45.03,7.0 45.05,7.0"};

  @Test
  public void signShowsTheRoadsLimitInItsShapeUntilFixesStop() throws Exception
  {
    MapScreen.mapData(ROADS);
    CombinedSpeedView sign = MapScreen.start().findViewById(R.id.nav_speed_limit);
    // 52.6 km/h on a 50 road: over the limit, not yet 10% over.
    ride(45.001, 14.6f);
    assertEquals(Mode.Warning, sign.getMode());
    assertEquals(Shape.Square, sign.getShape());
    // Stopped and no fix for 15 s: the limit leaves the sign.
    ride(45.001, 0);
    MapScreen.idle(15_000);
    assertEquals(View.GONE, limit(sign).getVisibility());
    // The sign's shape is asked again after 30 s.
    MapScreen.idle(15_000);
    ride(45.04, 8);
    assertEquals(Shape.Circle, sign.getShape());
    assertEquals(View.VISIBLE, limit(sign).getVisibility());
  }

  @Test
  public void noLimitWhileTheFreeRideSpeedLimitIsSwitchedOff() throws Exception
  {
    MwmApplication.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("free_ride_speed_limit", false)
        .commit();
    MapScreen.mapData(ROADS);
    CombinedSpeedView sign = MapScreen.start().findViewById(R.id.nav_speed_limit);
    ride(45.001, 14.6f);
    assertTrue(sign.getSpeed() > 0);
    assertEquals(View.GONE, limit(sign).getVisibility());
  }

  private static void ride(double lat, float speed)
  {
    MapScreen.idle(1000);
    MapScreen.fix(lat, 7.0, speed, 0);
    MapScreen.settle();
  }

  private static View limit(CombinedSpeedView sign)
  {
    return sign.getChildAt(1);
  }
}
