package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Drives the app as a rider would in the tests: the map screen started with the location permission granted,
 * GPS fixes through the platform's location manager, the engine's map-data file, time on the main looper.
 */
public final class MapScreen
{
  private MapScreen() {}

  public static MwmActivity start()
  {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    MwmActivity activity = Robolectric.buildActivity(MwmActivity.class).setup().get();
    idle(100);
    return activity;
  }

  /** A GPS fix at this place, speed (m/s) and bearing, as the device would report it now. */
  public static void fix(double lat, double lon, float speedMps, float bearing)
  {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setSpeed(speedMps);
    l.setBearing(bearing);
    l.setAccuracy(5);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(l);
    idle(0);
  }

  /** The app's voice engine, made ready in the device language: what the app says lands in its spoken list. */
  public static ShadowTextToSpeech voice()
  {
    ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return engine;
  }

  /** Gives work that the app handed to its own threads (engine queries) 100 ms to come back, and runs it. */
  public static void settle()
  {
    for (int i = 0; i < 5; i++)
    {
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new IllegalStateException(e);
      }
      idle(0);
    }
  }

  public static void idle(long ms)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The engine's map data (lines in the format the README gives). */
  public static void mapData(String... lines) throws IOException
  {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mapdata.txt");
    Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
  }
}
