package app.quadetix.sdk.bookmarks.data;

/**
 * A point on the map: a POI, a bookmark, the user's position and the like, with its title and place.
 */
public class MapObject
{
  public static final int POI = 0;
  public static final int BOOKMARK = 2;
  public static final int MY_POSITION = 3;

  private final int mType;
  private final String mTitle;
  private final String mSubtitle;
  private final double mLat;
  private final double mLon;

  private MapObject(int type, String title, String subtitle, double lat, double lon)
  {
    mType = type;
    mTitle = title;
    mSubtitle = subtitle;
    mLat = lat;
    mLon = lon;
  }

  public static MapObject createMapObject(int type, String title, String subtitle, double lat, double lon)
  {
    return new MapObject(type, title, subtitle, lat, lon);
  }

  public String getTitle()
  {
    return mTitle;
  }

  public double getLat()
  {
    return mLat;
  }

  public double getLon()
  {
    return mLon;
  }
}
