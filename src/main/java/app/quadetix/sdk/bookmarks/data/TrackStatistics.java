package app.quadetix.sdk.bookmarks.data;

// SKELETON
public class TrackStatistics {
  public double getAscent() { return 0; }
  public double getDescent() { return 0; }
  public double getDuration() { return 0; }
  public double getLength() { return 0; }
  public int getMaxElevation() { return 0; }
  public int getMinElevation() { return 0; }
  public boolean hasElevationInfo() { return false; }
}
