package app.quadetix.sdk.util;

// SKELETON
public class StringUtils {
  public static app.quadetix.sdk.util.Distance nativeFormatDistance(double p0) { return null; }
  public static int nativeFormatSpeed(double p0) { return 0; }
  public static String nativeGetLocalizedSpeedUnits() { return null; }
}
