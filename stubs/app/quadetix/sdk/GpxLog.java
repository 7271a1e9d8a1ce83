/*
 * Part of the stand-in for the native map engine (see Framework.java): the smart GPX logger, which writes the fixes
 * the engine is fed into a GPX file under <storage>/GPXLogs, honouring the logger's options.
 */
package app.quadetix.sdk;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class GpxLog
{
  private static final String FOOTER = "    </trkseg>\n  </trk>\n</gpx>\n";

  boolean autoStart;
  boolean adaptiveCurve;
  boolean dailyFile;
  int minTimeSec = 1;
  int minDistM = 10;
  int maxAccM = 40;
  int minSpeedKmh = 4;

  boolean recording;
  File file;
  long points;
  double distanceM;
  private Location last;
  private double lastBearing = Double.NaN;

  boolean start(File dir)
  {
    if (!dir.isDirectory() && !dir.mkdirs())
      return false;
    String stamp = new SimpleDateFormat(dailyFile ? "yyyy-MM-dd" : "yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    File f = new File(dir, "track_" + stamp + ".gpx");
    try
    {
      if (!f.isFile())
        write(f, 0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"QuadeTix\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "  <trk>\n    <name>" + stamp + "</name>\n    <trkseg>\n" + FOOTER);
    }
    catch (IOException e)
    {
      return false;
    }
    file = f;
    recording = true;
    points = 0;
    distanceM = 0;
    last = null;
    lastBearing = Double.NaN;
    return true;
  }

  /** Records the fix if the options let it through. */
  void onLocation(Location loc)
  {
    if (!recording && autoStart && loc.hasSpeed() && loc.getSpeed() * 3.6 >= Math.max(1, minSpeedKmh))
      Framework.nativeStartSmartGpxRecording();
    if (!recording)
      return;
    if (loc.hasAccuracy() && maxAccM > 0 && loc.getAccuracy() > maxAccM)
      return;
    // Below the auto-pause speed the rider stands still: no points pile up at a stop.
    if (loc.hasSpeed() && loc.getSpeed() * 3.6 < minSpeedKmh)
      return;
    double d = 0;
    double bearing = Double.NaN;
    if (last != null)
    {
      if (loc.getTime() - last.getTime() < minTimeSec * 1000L)
        return;
      d = Geo.distance(last.getLatitude(), last.getLongitude(), loc.getLatitude(), loc.getLongitude());
      bearing = Geo.bearing(last.getLatitude(), last.getLongitude(), loc.getLatitude(), loc.getLongitude());
      // minDistM is the spacing in curves; with the adaptive curve option straights take five times that.
      boolean straight = !Double.isNaN(lastBearing) && Math.abs(Geo.turn(lastBearing, bearing)) < 15;
      if (d < (adaptiveCurve && straight ? 5.0 * minDistM : minDistM))
        return;
    }
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    String when = utc.format(new Date(loc.getTime()));
    String pt = String.format(Locale.US, "      <trkpt lat=\"%.7f\" lon=\"%.7f\">%s<time>%s</time></trkpt>\n",
                              loc.getLatitude(), loc.getLongitude(),
                              loc.hasAltitude() ? String.format(Locale.US, "<ele>%.1f</ele>", loc.getAltitude()) : "", when);
    try
    {
      write(file, file.length() - FOOTER.length(), pt + FOOTER);
    }
    catch (IOException e)
    {
      return;
    }
    points++;
    distanceM += d;
    if (!Double.isNaN(bearing))
      lastBearing = bearing;
    last = loc;
  }

  /** "recording(1/0)|points|distance m|file path", as SmartGpxLoggerDialog.parseStats reads it. */
  String stats()
  {
    return (recording ? "1" : "0") + "|" + points + "|" + String.format(Locale.US, "%.1f", distanceM) + "|"
        + (file != null ? file.getAbsolutePath() : "");
  }

  private static void write(File f, long at, String text) throws IOException
  {
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
    {
      raf.setLength(Math.max(0, at));
      raf.seek(Math.max(0, at));
      raf.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }
}
