/*
 * Checks that the engine's street, speed-limit, warning, tunnel and fuel lookups, and its
 * interactive search, read the map-data file that writeMapData puts in the app's files folder. The
 * helper is public and static so the routing tests can reuse the same road network. Search results
 * reach a listener on the shared SearchEngine only once the main looper runs.
 */
package app.quadetix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.quadetix.sdk.search.SearchEngine;
import app.quadetix.sdk.search.SearchListener;
import app.quadetix.sdk.search.SearchResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's map-data lookups answer from the map-data file in the files folder, and know nothing without it. */
@RunWith(RobolectricTestRunner.class)
public class MapDataLookupTest
{
  /** A road north from (45.0, 7.0), a tunnel east from its end, and features along them. */
  public static void writeMapData() throws IOException
  {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mapdata.txt");
    // Fields are separated by '|' and road points by spaces. By the assertions below, a road's
    // third field is its limit in km/h and its fourth is the sign type. The lookups below also
    // answer with the comment line and the malformed last line present.
    Files.write(file.toPath(), String.join("\n",
        "# test map",
        "road|Via Roma|50|1|0|45.0,7.0 45.01,7.0",
        "road|Galleria|80|0|1|45.01,7.0 45.01,7.01",
        "light|45.005|7.0",
        "hazard|3|45.0045|7.0",
        "poi|fuel|Agip|45.005|7.0001",
        "poi|fuel|Shell|45.0101|7.005",
        "pass|Colle|2100|45.0101|7.008",
        "bad line").getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void lookupsAnswerFromTheFile() throws IOException
  {
    // Before the file is written, the lookup has nothing to match and answers with an empty name.
    assertEquals("", Framework.nativeGetCurrentStreetName(45.002, 7.0, 0, true));
    writeMapData();

    // Heading 0 runs with the north road. The point sits about 4 m east of the road's line
    // (0.00005 deg of longitude at 45 deg north), so the match allows a small offset.
    assertEquals("Via Roma", Framework.nativeGetCurrentStreetName(45.002, 7.00005, 0, true));
    // Riding east across the north road's line matches no road running that way.
    assertEquals("", Framework.nativeGetCurrentStreetName(45.002, 7.00005, 90, true));
    // The 50 km/h from the file comes back in metres per second: 50 / 3.6 = 13.89.
    assertEquals(50 / 3.6, Framework.nativeGetSpeedLimitMps(45.002, 7.0, 0, true), 1e-9);
    assertEquals(1, Framework.nativeGetSpeedLimitSignType(45.002, 7.0));
    // 45.02 lies past the road's northern end at 45.01, so no sign type is found and 0 is
    // returned.
    assertEquals(0, Framework.nativeGetSpeedLimitSignType(45.02, 7.0));

    int[] light = Framework.nativeGetTrafficLightWarning(45.002, 7.0, 15, 0);
    // Element 0 is the distance. The light is 0.003 deg of latitude ahead, about 0.003 x 111.2 km
    // = 334 m.
    assertEquals(334, light[0], 2);
    // Elements 1 and 2 are the light's position in millionths of a degree: 45.005 x 1e6 = 45 005
    // 000.
    assertArrayEquals(new int[] {45_005_000, 7_000_000}, new int[] {light[1], light[2]});
    // Facing south at heading 180 puts the light behind, so no warning comes back.
    assertNull("behind the rider", Framework.nativeGetTrafficLightWarning(45.002, 7.0, 15, 180));
    assertEquals(3, Framework.nativeGetRoadHazardWarning(45.002, 7.0, 15, 0)[0]);

    // A point on the east tunnel with a 95 deg heading is projected onto the tunnel line. The
    // latitude stays 45.01, the bearing becomes the tunnel's 90 and element 3 is 1; on the open
    // north road, element 3 is 0.
    double[] inTunnel = Framework.nativeProjectTunnelPosition(45.01, 7.002, 95, 100);
    assertEquals(45.01, inTunnel[0], 1e-6);
    assertEquals(90, inTunnel[2], 0.5);
    assertEquals(1, inTunnel[3], 0);
    assertEquals(0, Framework.nativeProjectTunnelPosition(45.002, 7.0, 0, 50)[3], 0);

    // Shell lies about 8 m from the first point. Agip, the station nearest the second point, is
    // about 680 m away from it.
    assertTrue(Framework.nativeIsNearFuelStation(45.0101, 7.0051));
    assertFalse(Framework.nativeIsNearFuelStation(45.0, 7.005));
  }

  @Test
  public void searchFindsNamesNearestFirstOnTheMainThread() throws IOException
  {
    writeMapData();
    List<SearchResult> got = new ArrayList<>();
    long[] ended = {0};
    SearchListener listener = new SearchListener()
    {
      @Override
      public void onResultsUpdate(SearchResult[] results, long timestamp)
      {
        for (SearchResult r : results)
          got.add(r);
      }

      @Override
      public void onResultsEnd(long timestamp)
      {
        ended[0] = timestamp;
      }
    };
    // SearchEngine.INSTANCE is shared, so the listener is removed in finally to keep it from
    // hearing later tests.
    SearchEngine.INSTANCE.addListener(listener);
    try
    {
      // The fourth argument, 7, is the timestamp that onResultsEnd reports back. The last two
      // arguments give the position the results are ranked from.
      SearchEngine.INSTANCE.searchInteractive("L", false, "en", 7, false, true, 45.0101, 7.006);
      // Nothing arrives until the main looper runs.
      assertTrue(got.isEmpty());
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(7, ended[0]);
      // The uppercase query matches the lowercase l in Shell, Colle and Galleria, but not Via Roma
      // or Agip. Shell is about 79 m from the position and Colle about 157 m.
      assertEquals(3, got.size());
      assertEquals("Shell", got.get(0).name);
      assertEquals("fuel", got.get(0).description.localizedFeatureType);
      assertEquals(2, got.get(0).type);
      assertEquals("Colle", got.get(1).name);
      assertEquals("Galleria", got.get(2).name);

      got.clear();
      SearchEngine.INSTANCE.searchInteractive("colle", false, "en", 8, false, false, 0, 0);
      // Cancelling before the looper runs means the queued search delivers nothing to the
      // listener.
      SearchEngine.INSTANCE.cancelInteractiveSearch();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(got.isEmpty());
    }
    finally
    {
      SearchEngine.INSTANCE.removeListener(listener);
    }
  }
}
