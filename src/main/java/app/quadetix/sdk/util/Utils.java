package app.quadetix.sdk.util;

// SKELETON
public class Utils {
  public static int dimen(android.content.Context p0, int p1) { return 0; }
}
