package app.quadetix.sdk.util;

// SKELETON
public class StorageUtils {
  public static String getSettingsPath(android.content.Context p0) { return null; }
}
