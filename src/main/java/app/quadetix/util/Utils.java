package app.quadetix.util;

// SKELETON
public class Utils {
  public static String formatArrivalTime(android.content.Context p0, int p1) { return null; }
  public static String formatDistance(android.content.Context p0, app.quadetix.sdk.util.Distance p1) { return null; }
  public static long getRoutingMinutes(int p0) { return 0; }
  public static void openAppInMarket(android.app.Activity p0, String p1) { }
  public static void openUrl(android.app.Activity p0, String p1) { }
  public static void sendBugReport(androidx.activity.result.ActivityResultLauncher<android.content.Intent> p0, android.app.Activity p1, String p2, String p3) { }
  public static void sendTo(android.content.Context p0, String p1, String p2) { }
  public static void showSnackbar(android.content.Context p0, android.view.View p1, int p2) { }
  public static void showSnackbar(android.view.View p0, String p1) { }
}
