package app.quadetix.sdk.downloader;

// SKELETON
public class MapManager {
  public static app.quadetix.sdk.downloader.UpdateInfo nativeGetUpdateInfo(String p0) { return null; }
}
