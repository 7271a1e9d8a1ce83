package app.quadetix.sdk.util;

// SKELETON
public class Config {
  public static int getMotorcycleFuelRangeKm() { return 0; }
  public static String getStoragePath() { return null; }
  public static int getSunlightMonochromeMode() { return 0; }
  public static int getTripAutoResetHours() { return 0; }
  public static double getTripDistanceMeters() { return 0; }
  public static long getTripDriveDurationMs() { return 0; }
  public static long getTripLastResetEpochMs() { return 0; }
  public static long getTripStandDurationMs() { return 0; }
  public static boolean hasParkedMotorcycleLocation() { return false; }
  public static boolean isFreeRideSpeedLimitEnabled() { return false; }
  public static boolean isMotionSafetyLockEnabled() { return false; }
  public static boolean isRouteWeatherRoamingAllowed() { return false; }
  public static boolean isSeasonalPassWarningEnabled() { return false; }
  public static boolean isSpeedAdaptiveVolumeEnabled() { return false; }
  public static void saveTripStats(double p0, long p1, long p2, long p3) { }
  public static void setGpxRecordingActiveFilePath(String p0) { }
  public static void setGpxRecordingSessionActive(boolean p0) { }
  public static void setGpxRecordingSessionTimestampMs(long p0) { }
  public static void setMotorcycleFuelRangeKm(int p0) { }
  public static void setSeasonalPassWarningEnabled(boolean p0) { }
  public static boolean showZoomButtons() { return false; }
  public static class SmartGpxLogger {
    public static void applyToNative() { }
    public static int getMaxAccM() { return 0; }
    public static int getMinDistM() { return 0; }
    public static int getMinSpeedKmh() { return 0; }
    public static int getMinTimeSec() { return 0; }
    public static boolean isAdaptiveCurve() { return false; }
    public static boolean isAutoStart() { return false; }
    public static boolean isDailyFile() { return false; }
    public static void setAdaptiveCurve(boolean p0) { }
    public static void setAutoStart(boolean p0) { }
    public static void setDailyFile(boolean p0) { }
    public static void setMaxAccM(int p0) { }
    public static void setMinDistM(int p0) { }
    public static void setMinSpeedKmh(int p0) { }
    public static void setMinTimeSec(int p0) { }
  }
  public static class TTS {
    public static boolean isEnabled() { return false; }
    public static void setEnabled(boolean p0) { }
  }
}
