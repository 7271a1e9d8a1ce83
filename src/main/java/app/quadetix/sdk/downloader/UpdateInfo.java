package app.quadetix.sdk.downloader;

// SKELETON
public class UpdateInfo {
  public int filesCount;
}
