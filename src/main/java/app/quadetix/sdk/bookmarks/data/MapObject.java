package app.quadetix.sdk.bookmarks.data;

// SKELETON
public class MapObject {
  public static app.quadetix.sdk.bookmarks.data.MapObject createMapObject(int p0, String p1, String p2, double p3, double p4) { return null; }
  public double getLat() { return 0; }
  public double getLon() { return 0; }
}
