package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Drives the app as a rider would in the tests: the map screen started with the location permission granted,
 * GPS fixes through the platform's location manager, the engine's map-data file, time on the main looper.
 */
public final class MapScreen
{
  private static final long FIX_CLOCK_BASE = 1_765_000_000_000L;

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
    // the fix's clock runs with the main looper's, as the device's would with its own
    l.setTime(FIX_CLOCK_BASE + SystemClock.elapsedRealtime());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(l);
    idle(0);
  }

  /** The system's part of a service start: runs the next service the app asked to start, which must be this one. */
  public static <T extends Service> ServiceController<T> startedService(Class<T> service)
  {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (intent == null || !service.getName().equals(intent.getComponent().getClassName()))
      throw new AssertionError("not started: " + service.getName());
    return Robolectric.buildService(service, intent).create().startCommand(0, 1);
  }

  /** The app's voice engine, made ready in the device language: what the app says lands in its spoken list. */
  public static ShadowTextToSpeech voice()
  {
    ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return engine;
  }

  /**
   * Waits until for 30 ms no other thread has run the app's code or taken up pooled work (engine queries), at most
   * 2 s, running on the main looper what that work hands back.
   */
  public static void settle()
  {
    long end = System.currentTimeMillis() + 2000;
    for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; )
    {
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        throw new IllegalStateException(e);
      }
      idle(0);
      quiet = workRunsElsewhere() ? 0 : quiet + 1;
    }
  }

  private static boolean workRunsElsewhere()
  {
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
      if (t.getKey() != Thread.currentThread())
        for (StackTraceElement frame : t.getValue())
          if (frame.getClassName().startsWith("app.quadetix.")
              || (t.getKey().getState() == Thread.State.RUNNABLE
                  && frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")))
            return true;
    return false;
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

  /** The latest dialog's views. */
  public static View dialog()
  {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Opens the cockpit dock's bar of a category (R.id.cockpit_btn_star, _layers or _gear); its items. */
  public static View dockBar(MwmActivity activity, int categoryId)
  {
    View category = activity.findViewById(categoryId);
    if (!category.isSelected() || !activity.findViewById(R.id.cockpit_horizontal_scroll).isShown())
    {
      if (!activity.findViewById(R.id.cockpit_vertical_scroll).isShown())
        activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
      category.performClick();
    }
    return activity.findViewById(R.id.cockpit_horizontal_items);
  }

  /** Taps the control under root that shows this text (a "✓ " mark before it aside). */
  public static void tap(View root, String text)
  {
    View view = find(root, text);
    if (view == null)
      throw new AssertionError("nothing shows \"" + text + "\"");
    while (!view.isClickable())
      view = (View) view.getParent();
    view.performClick();
    idle(0);
  }

  public static View find(View root, String text)
  {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString().replace("\u2713 ", "")))
      return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
      {
        View found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null)
          return found;
      }
    return null;
  }

  /** Whether the text stands out from the background as much as body text must (a contrast of 4.5). */
  public static boolean readable(View text, int background)
  {
    return ColorUtils.calculateContrast(((TextView) text).getCurrentTextColor(), background) >= 4.5;
  }

  /** The view as the screen shows it (under GraphicsMode NATIVE). */
  public static Bitmap drawn(View view)
  {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }
}
