package app.quadetix.sdk;

// SKELETON
public class Framework {
  public static long getDataVersion() { return 0; }
  public static String nativeAnalyzeActiveRouteFuel(int p0) { return null; }
  public static String nativeCheckActiveRouteSeasonalClosure(int p0) { return null; }
  public static void nativeClearVisiblePoiCategories() { }
  public static void nativeDeactivatePopup() { }
  public static String nativeFormatAltitude(int p0) { return null; }
  public static double[] nativeGetActiveRoutePoints() { return null; }
  public static String[] nativeGetAllSavedTracksInfo() { return null; }
  public static String nativeGetBackgroundTilesUrl() { return null; }
  public static String nativeGetCurrentStreetName(double p0, double p1, double p2, boolean p3) { return null; }
  public static int nativeGetDrawScale() { return 0; }
  public static int[] nativeGetRoadHazardWarning(double p0, double p1, double p2, double p3) { return null; }
  public static app.quadetix.sdk.routing.RoutingInfo nativeGetRouteFollowingInfo() { return null; }
  public static double[] nativeGetScreenRectCenter() { return null; }
  public static int[] nativeGetSharpCurveWarning(double p0, double p1, double p2, double p3) { return null; }
  public static String nativeGetSmartGpxStats() { return null; }
  public static double nativeGetSpeedLimitMps(double p0, double p1, double p2, boolean p3) { return 0; }
  public static int nativeGetSpeedLimitSignType(double p0, double p1) { return 0; }
  public static double[] nativeGetTrackPointsById(long p0) { return null; }
  public static int[] nativeGetTrafficLightWarning(double p0, double p1, double p2, double p3) { return null; }
  public static boolean nativeIsBackgroundTilesEnabled() { return false; }
  public static boolean nativeIsCyclingLayerEnabled() { return false; }
  public static boolean nativeIsFreeRide3dModeEnabled() { return false; }
  public static boolean nativeIsHikingLayerEnabled() { return false; }
  public static boolean nativeIsNearFuelStation(double p0, double p1) { return false; }
  public static boolean nativeIsOutdoorsLayerEnabled() { return false; }
  public static boolean nativeIsRoadHazardWarningEnabled() { return false; }
  public static boolean nativeIsSharpCurveWarningEnabled() { return false; }
  public static boolean nativeIsSmartGpxRecording() { return false; }
  public static boolean nativeIsTrafficLightWarningEnabled() { return false; }
  public static double[] nativeProjectTunnelPosition(double p0, double p1, double p2, double p3) { return null; }
  public static void nativeSetFreeRide3dModeEnabled(boolean p0) { }
  public static void nativeSetIsolinesLayerEnabled(boolean p0) { }
  public static void nativeSetMapPoiIconScale(float p0) { }
  public static void nativeSetRoadHazardWarningEnabled(boolean p0) { }
  public static void nativeSetSharpCurveWarningEnabled(boolean p0) { }
  public static void nativeSetSunlightMonochromeEnabled(boolean p0) { }
  public static void nativeSetSmartGpxLoggerOptions(boolean autoStart, boolean adaptiveCurve, int minTimeSec, int minDistM, int maxAccM, int minSpeedKmh, boolean dailyFile) { }
  public static void nativeSetTrafficLightWarningEnabled(boolean p0) { }
  public static void nativeSetViewportCenter(double p0, double p1, int p2) { }
  public static boolean nativeStartSmartGpxRecording() { return false; }
  public static void nativeStopSmartGpxRecording() { }
  public static void nativeUpdateVisiblePoiCategories(double p0, double p1, String[] p2) { }
}
