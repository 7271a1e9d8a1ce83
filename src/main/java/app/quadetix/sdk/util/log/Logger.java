package app.quadetix.sdk.util.log;

// SKELETON
public class Logger {
  public static void e(String p0, String p1, Throwable p2) { }
}
