/*
 * Checks that the upcoming crowd hazard is the nearest stored report ahead of the rider's bearing
 * that lies within range and has not expired.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveCrowdHazardControllerTest
{
  /**
   * 1/111195 degrees per metre is one metre of latitude on a sphere of 6371 km radius, so offsets
   * along the meridian are plain additions to LAT.
   */
  private static final double LAT = 45.0, LON = 15.0, DEG_PER_M = 1 / 111_195.0;

  @Test
  public void upcomingHazardIsTheNearestUnexpiredOneAheadWithinRange()
  {
    Context context = RuntimeEnvironment.getApplication();
    long now = System.currentTimeMillis();
    // Stored as the report menu keeps them: id;TYPE;lat;lon;reportedAtMs.
    context.getSharedPreferences("live_crowd_hazards", Context.MODE_PRIVATE).edit().putString("hazards",
        "1;TRAFFIC_JAM;" + (LAT + 500 * DEG_PER_M) + ";" + LON + ";" + now + "\n"
        + "2;ACCIDENT;" + (LAT - 300 * DEG_PER_M) + ";" + LON + ";" + now + "\n"
        // Nearer and ahead, but a police radar lasts an hour.
        + "3;POLICE_RADAR;" + (LAT + 200 * DEG_PER_M) + ";" + LON + ";" + (now - 2 * 3_600_000L)).commit();
    // The update is given the context and runs before any lookup; findUpcomingHazard itself takes
    // only the fix.
    LiveCrowdHazardController.onLocationUpdated(fix(LAT, 0), context);

    // Heading north, the radar at 200 m is skipped because it is two hours old. The jam at 500 m
    // is therefore chosen, within 2 m.
    LiveCrowdHazardController.UpcomingHazard north = LiveCrowdHazardController.findUpcomingHazard(fix(LAT, 0));
    assertEquals(1L, north.getHazard().getId());
    assertEquals(500, north.getDistanceMeters(), 2);
    // Heading south (180°), the accident 300 m behind the start lies ahead instead.
    assertEquals(2L, LiveCrowdHazardController.findUpcomingHazard(fix(LAT, 180)).getHazard().getId());
    assertNull(LiveCrowdHazardController.findUpcomingHazard(fix(LAT, 90)));
    // Heading back south from 2 km north: the jam is 1.5 km ahead, out of range.
    assertNull(LiveCrowdHazardController.findUpcomingHazard(fix(LAT + 2000 * DEG_PER_M, 180)));
  }

  /**
   * Every fix keeps LON, so all hazards and positions lie on one meridian.
   */
  private static Location fix(double lat, float bearing)
  {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(LON);
    location.setBearing(bearing);
    return location;
  }
}
