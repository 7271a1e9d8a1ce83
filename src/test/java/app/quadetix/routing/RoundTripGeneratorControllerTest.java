/*
 * Checks RoundTripGeneratorController.loopWaypoints, which turns a centre, a length in metres and
 * a bearing into parallel latitude and longitude arrays. For three bearings the legs must sum to
 * the length within 1%, the first leg must head the chosen way, and the loop must end exactly at
 * the centre.
 */
package app.quadetix.routing;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Pair;

@RunWith(RobolectricTestRunner.class)
public class RoundTripGeneratorControllerTest
{
  @Test
  public void loopHasTheChosenLengthHeadsTheChosenWayFirstAndCloses()
  {
    final double lat = 44.8176, lon = 20.4633;
    for (double bearing : new double[] {0, 135, 290})
    {
      final Pair<double[], double[]> loop = RoundTripGeneratorController.loopWaypoints(lat, lon, 120_000, bearing);
      final double[] lats = loop.getFirst(), lons = loop.getSecond();
      double total = 0;
      final float[] result = new float[2];
      for (int i = 1; i < lats.length; i++)
      {
        // result[0] is the leg length. result[1] is the initial bearing in −180..180, shifted into
        // 0..360 so that 290 is compared as 290, not −70.
        Location.distanceBetween(lats[i - 1], lons[i - 1], lats[i], lons[i], result);
        total += result[0];
        if (i == 1)
          assertEquals(bearing, (result[1] + 360) % 360, 0.5);
      }
      // 1 200 m is 1% of 120 km.
      assertEquals(120_000, total, 1_200);
      assertEquals(lat, lats[lats.length - 1], 0);
      assertEquals(lon, lons[lons.length - 1], 0);
    }
  }
}
