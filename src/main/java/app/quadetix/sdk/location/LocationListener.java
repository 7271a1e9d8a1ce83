package app.quadetix.sdk.location;

// SKELETON
public interface LocationListener {
  default void onLocationDisabled() { }
  default void onLocationUnavailable() { }
  default void onLocationUpdateTimeout() { }
  void onLocationUpdated(android.location.Location p0);
}
