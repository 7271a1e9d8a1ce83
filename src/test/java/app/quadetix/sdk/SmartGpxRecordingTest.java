/*
 * Feeds fixes through the app's location helper into a running smart GPX recording. It then checks
 * which fixes the logger keeps, its live stats, and the GPX file written when recording stops.
 */
package app.quadetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import app.quadetix.MwmApplication;
import app.quadetix.settings.SmartGpxLoggerDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartGpxRecordingTest
{
  private static void feed(double lat, float accuracy, float speed, long time)
  {
    Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(7.0);
    l.setAccuracy(accuracy);
    l.setSpeed(speed);
    l.setTime(time);
    MwmApplication.from(RuntimeEnvironment.getApplication()).getLocationHelper().onLocationUpdated(l);
  }

  @Test
  public void recordsTheFedFixesThatPassTheOptions() throws Exception
  {
    // By the cases below, these options set a 1 s minimum interval, a 10 m minimum distance, a 40
    // m accuracy limit and a 4 km/h minimum speed. A speed of 0.5 m/s is 1.8 km/h, which is under
    // that minimum.
    Framework.nativeSetSmartGpxLoggerOptions(false, false, 1, 10, 40, 4, false);
    assertTrue(Framework.nativeStartSmartGpxRecording());
    feed(45.0, 5, 10, 1_000);
    feed(45.001, 80, 10, 3_000);   // too inaccurate
    feed(45.002, 5, 0.5f, 5_000);  // standing still
    feed(45.00205, 5, 10, 7_000);  // 228 m on: taken
    feed(45.00206, 5, 10, 7_500);  // under a second later
    feed(45.00207, 5, 10, 9_000);  // 2 m on
    SmartGpxLoggerDialog.Stats stats = SmartGpxLoggerDialog.getCurrentStats();
    assertTrue(stats.isRecording);
    // Of the six fixes, only the first and the one at 7 s pass, and the distance between them is
    // the recorded total.
    assertEquals(2, stats.points);
    assertEquals(228, stats.distanceMeters, 1);

    Framework.nativeStopSmartGpxRecording();
    assertFalse(SmartGpxLoggerDialog.getCurrentStats().isRecording);
    String gpx = new String(Files.readAllBytes(new File(stats.filePath).toPath()), StandardCharsets.UTF_8);
    // Splitting on the track-point tag yields one more piece than there are points. Latitudes are
    // written with seven decimals, and the file ends with the closing gpx tag and a newline.
    assertEquals(2, gpx.split("<trkpt ").length - 1);
    assertTrue(gpx.contains("lat=\"45.0020500\"") && gpx.endsWith("</gpx>\n"));
  }
}
