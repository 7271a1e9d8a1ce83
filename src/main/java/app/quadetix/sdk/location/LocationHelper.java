package app.quadetix.sdk.location;

// SKELETON
public class LocationHelper {
  public void addListener(app.quadetix.sdk.location.LocationListener p0) { }
  public app.quadetix.sdk.bookmarks.data.MapObject getMyPosition() { return null; }
  public android.location.Location getSavedLocation() { return null; }
  public void onLocationUpdated(android.location.Location p0) { }
  public void onSyntheticLocationUpdated(android.location.Location p0) { }
  public void removeListener(app.quadetix.sdk.location.LocationListener p0) { }
  public void setRealLocationHook(java.util.function.Consumer<android.location.Location> p0) { }
  public void setRideSimulating(boolean p0) { }
}
