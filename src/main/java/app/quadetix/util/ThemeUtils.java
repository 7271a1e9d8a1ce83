package app.quadetix.util;

// SKELETON
public class ThemeUtils {
  public static boolean isDarkTheme(android.content.Context p0) { return false; }
}
