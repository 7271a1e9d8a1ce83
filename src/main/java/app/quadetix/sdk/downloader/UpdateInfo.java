package app.quadetix.sdk.downloader;

/**
 * Maps with an update waiting, as the downloader reports them.
 */
public class UpdateInfo
{
  public final int filesCount;

  public UpdateInfo(int filesCount)
  {
    this.filesCount = filesCount;
  }
}
