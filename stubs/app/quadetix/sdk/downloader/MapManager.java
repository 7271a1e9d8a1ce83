/*
 * Stand-in for the native engine's map downloader (see app/quadetix/sdk/Framework.java): the stand-in's map data is
 * the plain map-data file, which no downloader updates.
 */
package app.quadetix.sdk.downloader;

public class MapManager
{
  /** Maps waiting for an update under the given country (null = all): none, as nothing is downloaded. */
  public static UpdateInfo nativeGetUpdateInfo(String countryId)
  {
    return new UpdateInfo(0);
  }
}
