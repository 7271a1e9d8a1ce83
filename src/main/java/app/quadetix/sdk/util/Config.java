/*
 * Reads and writes the app's settings as typed values in the preferences returned by
 * MwmApplication.prefs, each under its own string key. The default passed to each getter stands in
 * until a value is written. init stores the application context first; every accessor goes through
 * context() and prefs(), so any call before init throws IllegalStateException. Setters write with
 * apply(), which updates the in-memory values at once and saves to disk in the background. The
 * nested SmartGpxLogger options reach the native logger only through applyToNative, and TTS holds
 * the voice switch.
 */
package app.quadetix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.io.File;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;

/**
 * App settings kept in the app's default SharedPreferences, one key per value. Static-only, so
 * the application calls {@link #init(Context)} at its start.
 */
public final class Config
{
  private static final String KEY_MOTORCYCLE_FUEL_RANGE_KM = "motorcycle_fuel_range_km";
  public static final String KEY_SUNLIGHT_MONOCHROME_MODE = "sunlight_mono_mode";
  private static final String KEY_TRIP_AUTO_RESET_HOURS = "trip_auto_reset_hours";
  private static final String KEY_TRIP_DISTANCE_METERS = "trip_distance_meters";
  private static final String KEY_TRIP_DRIVE_DURATION_MS = "trip_drive_duration_ms";
  private static final String KEY_TRIP_STAND_DURATION_MS = "trip_stand_duration_ms";
  private static final String KEY_TRIP_LAST_RESET_EPOCH_MS = "trip_last_reset_epoch_ms";
  private static final String KEY_PARKED_MOTORCYCLE_LOCATION = "parked_motorcycle_location";
  private static final String KEY_FREE_RIDE_SPEED_LIMIT = "free_ride_speed_limit";
  private static final String KEY_MOTION_SAFETY_LOCK = "motion_safety_lock";
  private static final String KEY_ROUTE_WEATHER_ROAMING = "route_weather_allow_roaming";
  private static final String KEY_SEASONAL_PASS_WARNING = "seasonal_pass_warning";
  private static final String KEY_SPEED_ADAPTIVE_VOLUME = "speed_adaptive_volume";
  private static final String KEY_SHOW_ZOOM_BUTTONS = "show_zoom_buttons";
  private static final String KEY_GPX_SESSION_ACTIVE = "gpx_recording_session_active";
  private static final String KEY_GPX_ACTIVE_FILE_PATH = "gpx_recording_active_file_path";
  private static final String KEY_GPX_SESSION_TIMESTAMP_MS = "gpx_recording_session_timestamp_ms";

  /**
   * Set by init from getApplicationContext and null until then; context() turns that null into an
   * exception.
   */
  private static Context sContext;

  private Config() {}

  /**
   * Keeps the application context that every read and write goes through.
   */
  public static void init(@NonNull Context context)
  {
    sContext = context.getApplicationContext();
  }

  @NonNull
  static Context context()
  {
    if (sContext == null)
      throw new IllegalStateException("Config.init was not called");
    return sContext;
  }

  /**
   * The app's default preferences, where Config and the other sdk settings keep their values.
   */
  @NonNull
  public static SharedPreferences prefs()
  {
    // Fetched again on each call rather than cached, so every getter and setter works on whatever
    // instance MwmApplication.prefs returns for the application context.
    return MwmApplication.prefs(context());
  }

  /**
   * The put overloads open one editor per value. A key must always be written and read with the
   * same type, since reading an int key with getBoolean throws ClassCastException.
   */
  private static void put(@NonNull String key, int value)
  {
    prefs().edit().putInt(key, value).apply();
  }

  private static void put(@NonNull String key, boolean value)
  {
    prefs().edit().putBoolean(key, value).apply();
  }

  /**
   * Tank range in km; 300 until the rider sets one, the same default FuelRangeController uses.
   */
  public static int getMotorcycleFuelRangeKm()
  {
    return prefs().getInt(KEY_MOTORCYCLE_FUEL_RANGE_KM, 300);
  }

  public static void setMotorcycleFuelRangeKm(int km)
  {
    put(KEY_MOTORCYCLE_FUEL_RANGE_KM, km);
  }

  /**
   * Folder for recorded data (the smart GPX logger writes its GPXLogs folder here): external app
   * storage, or internal storage when there is none.
   */
  public static String getStoragePath()
  {
    final File dir = context().getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is unavailable, so the internal files
    // folder is used instead. The returned path can therefore differ between calls.
    return (dir != null ? dir : context().getFilesDir()).getAbsolutePath();
  }

  /**
   * 0 = off, 1 = always on, 2 = automatic by ambient light.
   */
  public static int getSunlightMonochromeMode()
  {
    return prefs().getInt(KEY_SUNLIGHT_MONOCHROME_MODE, 0);
  }

  /**
   * Hours after which the trip counters reset by themselves; 0 never.
   */
  public static int getTripAutoResetHours()
  {
    return prefs().getInt(KEY_TRIP_AUTO_RESET_HOURS, 24);
  }

  public static double getTripDistanceMeters()
  {
    // SharedPreferences has no double type, so the distance is kept as its raw IEEE 754 bits in a
    // long. The default is the bits of 0.0, which decode back to 0.0. Reading this key with a
    // plain getLong would give the bit pattern, not metres.
    return Double.longBitsToDouble(prefs().getLong(KEY_TRIP_DISTANCE_METERS, Double.doubleToLongBits(0.0)));
  }

  public static long getTripDriveDurationMs()
  {
    return prefs().getLong(KEY_TRIP_DRIVE_DURATION_MS, 0L);
  }

  public static long getTripStandDurationMs()
  {
    return prefs().getLong(KEY_TRIP_STAND_DURATION_MS, 0L);
  }

  /**
   * Wall-clock time of the last trip reset; 0 when none was stored yet.
   */
  public static long getTripLastResetEpochMs()
  {
    return prefs().getLong(KEY_TRIP_LAST_RESET_EPOCH_MS, 0L);
  }

  public static void saveTripStats(double distanceMeters, long driveMs, long standMs, long lastResetEpochMs)
  {
    // One editor and one apply cover all four values, so the trip's distance, times and reset time
    // are stored together. The distance goes in as bits to match getTripDistanceMeters.
    prefs().edit()
        .putLong(KEY_TRIP_DISTANCE_METERS, Double.doubleToLongBits(distanceMeters))
        .putLong(KEY_TRIP_DRIVE_DURATION_MS, driveMs)
        .putLong(KEY_TRIP_STAND_DURATION_MS, standMs)
        .putLong(KEY_TRIP_LAST_RESET_EPOCH_MS, lastResetEpochMs)
        .apply();
  }

  /**
   * True once a parked position is stored under "parked_motorcycle_location".
   */
  public static boolean hasParkedMotorcycleLocation()
  {
    // Only presence is checked, so any value stored under the key counts, whatever its type.
    return prefs().contains(KEY_PARKED_MOTORCYCLE_LOCATION);
  }

  public static boolean isFreeRideSpeedLimitEnabled()
  {
    // Defaults differ per flag: free-ride speed limit, motion lock, seasonal pass warning and zoom
    // buttons are on, while roaming and speed-adaptive volume are off until set.
    return prefs().getBoolean(KEY_FREE_RIDE_SPEED_LIMIT, true);
  }

  public static boolean isMotionSafetyLockEnabled()
  {
    return prefs().getBoolean(KEY_MOTION_SAFETY_LOCK, true);
  }

  public static boolean isRouteWeatherRoamingAllowed()
  {
    return prefs().getBoolean(KEY_ROUTE_WEATHER_ROAMING, false);
  }

  public static boolean isSeasonalPassWarningEnabled()
  {
    return prefs().getBoolean(KEY_SEASONAL_PASS_WARNING, true);
  }

  public static void setSeasonalPassWarningEnabled(boolean enabled)
  {
    put(KEY_SEASONAL_PASS_WARNING, enabled);
  }

  public static boolean isSpeedAdaptiveVolumeEnabled()
  {
    return prefs().getBoolean(KEY_SPEED_ADAPTIVE_VOLUME, false);
  }

  public static boolean showZoomButtons()
  {
    return prefs().getBoolean(KEY_SHOW_ZOOM_BUTTONS, true);
  }

  public static void setGpxRecordingActiveFilePath(String path)
  {
    prefs().edit().putString(KEY_GPX_ACTIVE_FILE_PATH, path).apply();
  }

  public static void setGpxRecordingSessionActive(boolean active)
  {
    put(KEY_GPX_SESSION_ACTIVE, active);
  }

  public static void setGpxRecordingSessionTimestampMs(long timestampMs)
  {
    prefs().edit().putLong(KEY_GPX_SESSION_TIMESTAMP_MS, timestampMs).apply();
  }

  /**
   * Options of the native smart GPX logger; the defaults are the ones SmartGpxLoggerDialog saves
   * for an empty field.
   */
  public static final class SmartGpxLogger
  {
    private static final String KEY_AUTO_START = "smart_gpx_auto_start";
    private static final String KEY_ADAPTIVE_CURVE = "smart_gpx_adaptive_curve";
    private static final String KEY_MIN_TIME_SEC = "smart_gpx_min_time_sec";
    private static final String KEY_MIN_DIST_M = "smart_gpx_min_dist_m";
    private static final String KEY_MAX_ACC_M = "smart_gpx_max_acc_m";
    private static final String KEY_MIN_SPEED_KMH = "smart_gpx_min_speed_kmh";
    private static final String KEY_DAILY_FILE = "smart_gpx_daily_file";

    private SmartGpxLogger() {}

    /**
     * Hands the stored options to the native logger, which reads them only here.
     */
    public static void applyToNative()
    {
      // Each getter supplies its default for options never saved, so the native side always
      // receives a full set. The argument order must match the native method's parameters. Changes
      // made through the setters reach the logger only when this runs again.
      Framework.nativeSetSmartGpxLoggerOptions(isAutoStart(), isAdaptiveCurve(), getMinTimeSec(),
          getMinDistM(), getMaxAccM(), getMinSpeedKmh(), isDailyFile());
    }

    public static boolean isAutoStart()
    {
      return prefs().getBoolean(KEY_AUTO_START, false);
    }

    public static void setAutoStart(boolean autoStart)
    {
      put(KEY_AUTO_START, autoStart);
    }

    public static boolean isAdaptiveCurve()
    {
      return prefs().getBoolean(KEY_ADAPTIVE_CURVE, true);
    }

    public static void setAdaptiveCurve(boolean adaptiveCurve)
    {
      put(KEY_ADAPTIVE_CURVE, adaptiveCurve);
    }

    public static int getMinTimeSec()
    {
      // The defaults when nothing is stored are 1 here, then 10, 40 and 4 in the getters below.
      // The setters store values as given, with no range check.
      return prefs().getInt(KEY_MIN_TIME_SEC, 1);
    }

    public static void setMinTimeSec(int seconds)
    {
      put(KEY_MIN_TIME_SEC, seconds);
    }

    public static int getMinDistM()
    {
      return prefs().getInt(KEY_MIN_DIST_M, 10);
    }

    public static void setMinDistM(int meters)
    {
      put(KEY_MIN_DIST_M, meters);
    }

    public static int getMaxAccM()
    {
      return prefs().getInt(KEY_MAX_ACC_M, 40);
    }

    public static void setMaxAccM(int meters)
    {
      put(KEY_MAX_ACC_M, meters);
    }

    public static int getMinSpeedKmh()
    {
      return prefs().getInt(KEY_MIN_SPEED_KMH, 4);
    }

    public static void setMinSpeedKmh(int kmh)
    {
      put(KEY_MIN_SPEED_KMH, kmh);
    }

    public static boolean isDailyFile()
    {
      return prefs().getBoolean(KEY_DAILY_FILE, false);
    }

    public static void setDailyFile(boolean dailyFile)
    {
      put(KEY_DAILY_FILE, dailyFile);
    }
  }

  /**
   * Voice guidance switch; on by default.
   */
  public static final class TTS
  {
    private static final String KEY_ENABLED = "tts_enabled";

    private TTS() {}

    public static boolean isEnabled()
    {
      // Read on every call, so TtsPlayer.getState sees a change made through setEnabled at once,
      // without restarting speech.
      return prefs().getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(boolean enabled)
    {
      put(KEY_ENABLED, enabled);
    }
  }
}
