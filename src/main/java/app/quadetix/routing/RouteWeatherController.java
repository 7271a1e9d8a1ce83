/*
 * Shows the temperature and a sky icon on a map-button TextView, from a JSON observation fetched
 * over HTTP for the saved location. getInstance keeps one controller per application context and
 * caches the last reading in it. attachWeatherWidget draws that cached reading at once or starts a
 * silent refresh, while a tap always refreshes and explains a skipped fetch in a toast. Fetches
 * run on one shared background thread, and each result is posted to the main looper before it is
 * stored and drawn.
 */
package app.quadetix.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.settings.UnitLocale;
import app.quadetix.sdk.util.Config;
import app.quadetix.updater.OtaUpdateController;

/**
 * The map buttons' weather widget: temperature and sky at the rider's position, fetched from the
 * weather service when the widget is attached and on each tap. The service address is the pref
 * route_weather_service_url. Nothing is fetched while roaming unless roaming is allowed, the same
 * rule as the updater's.
 */
public class RouteWeatherController
{
  static final String PREFS = "srpro_cockpit_prefs";
  static final String KEY_SERVICE_URL = "route_weather_service_url";
  private static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8790/weather";

  /**
   * A single thread runs the fetches one at a time, in the order they were asked for, and as a
   * daemon it never keeps the JVM alive.
   */
  private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
    final Thread thread = new Thread(r, "RouteWeather");
    thread.setDaemon(true);
    return thread;
  });
  @Nullable
  private static RouteWeatherController sInstance;

  @NonNull
  private final Context mContext;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  @Nullable
  private TextView mWidget;
  @Nullable
  private JSONObject mObservation;

  private RouteWeatherController(@NonNull Context context)
  {
    mContext = context;
  }

  @NonNull
  public static RouteWeatherController getInstance(@NonNull Context context)
  {
    // Holding the application context keeps no activity alive; a different one replaces the
    // instance, dropping its cached reading and widget.
    final Context app = context.getApplicationContext();
    // One per application instance.
    if (sInstance == null || sInstance.mContext != app)
      sInstance = new RouteWeatherController(app);
    return sInstance;
  }

  public void attachWeatherWidget(@NonNull TextView widget)
  {
    mWidget = widget;
    if (mObservation != null)
      show();
    else
      refresh(false);
  }

  public void detachWeatherWidget(@NonNull TextView widget)
  {
    // Clearing only a matching widget keeps a late detach of an old view from unhooking a newer
    // one.
    if (mWidget == widget)
      mWidget = null;
  }

  public void onWeatherWidgetClicked()
  {
    refresh(true);
  }

  /**
   * Fetches the observation off the main thread and shows it. A tap (asked) is told why nothing is
   * fetched; a failed fetch leaves the last reading.
   */
  private void refresh(boolean asked)
  {
    final SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Either the config switch or the stored pref is enough to allow fetching while roaming.
    final boolean allowRoaming = Config.isRouteWeatherRoamingAllowed()
        || prefs.getBoolean("route_weather_allow_roaming", false);
    if (!allowRoaming && OtaUpdateController.INSTANCE.isRoaming(mContext))
    {
      if (asked)
        Toast.makeText(mContext, R.string.route_weather_roaming_blocked, Toast.LENGTH_SHORT).show();
      return;
    }
    final Location location = MwmApplication.from(mContext).getLocationHelper().getSavedLocation();
    if (location == null)
    {
      if (asked)
        Toast.makeText(mContext, R.string.unknown_current_position, Toast.LENGTH_SHORT).show();
      return;
    }
    // Locale.US keeps a decimal point in the query; a latitude of 48.137154 is sent as
    // lat=48.13715.
    final String url = String.format(Locale.US, "%s?lat=%.5f&lon=%.5f",
        prefs.getString(KEY_SERVICE_URL, DEFAULT_SERVICE_URL), location.getLatitude(), location.getLongitude());
    sExecutor.execute(() -> {
      final JSONObject observation = fetch(url);
      // A failed fetch posts nothing, so the widget keeps its last reading.
      if (observation != null)
        mMainHandler.post(() -> {
          mObservation = observation;
          show();
        });
    });
  }

  @Nullable
  private static JSONObject fetch(@NonNull String url)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      // Any status other than 200 counts as no reading, as does a connect or read taking over ten
      // seconds.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        return null;
      try (InputStream in = connection.getInputStream())
      {
        final JSONObject observation = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // An answer without a temperature is no reading.
        observation.getDouble("tempC");
        return observation;
      }
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      // Runs on every path, including the early return for a bad status.
      if (connection != null)
        connection.disconnect();
    }
  }

  private void show()
  {
    // Does nothing until both a widget and a reading exist; attaching a widget later draws the
    // cached reading.
    if (mWidget == null || mObservation == null)
      return;
    final double celsius = mObservation.optDouble("tempC");
    // In imperial units 21.5 °C becomes 21.5 × 9 / 5 + 32 = 70.7, shown as 71°; in metric it
    // rounds to 22°.
    final long temperature = Math.round(UnitLocale.getUnits() == UnitLocale.IMPERIAL ? celsius * 9 / 5 + 32 : celsius);
    mWidget.setText(String.format(Locale.getDefault(), "%d°", temperature));
    // An unknown or absent condition maps to 0, which clears the start-side icon.
    mWidget.setCompoundDrawablesRelativeWithIntrinsicBounds(icon(mObservation.optString("condition")), 0, 0, 0);
  }

  private static int icon(@NonNull String condition)
  {
    switch (condition)
    {
      case "clear": return R.drawable.ic_weather_clear_day;
      case "partly_cloudy": return R.drawable.ic_weather_partly_cloudy_day;
      case "cloudy": return R.drawable.ic_weather_cloudy;
      case "rain": return R.drawable.ic_weather_rain;
      case "thunderstorm": return R.drawable.ic_weather_thunderstorm;
      case "snow": return R.drawable.ic_weather_snow_light;
      case "fog": return R.drawable.ic_weather_fog;
      default: return 0;
    }
  }
}
