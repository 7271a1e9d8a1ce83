package app.quadetix.sdk.location;

import android.location.Location;

import androidx.annotation.NonNull;

/**
 * Hears the position fixes that LocationHelper hands on, and the times it has none.
 */
public interface LocationListener
{
  void onLocationUpdated(@NonNull Location location);

  /** Location services are off, or the app may not use them. */
  default void onLocationDisabled() {}

  /** No position provider can be used on this device. */
  default void onLocationUnavailable() {}

  /** No fix came for a while although location is on. */
  default void onLocationUpdateTimeout() {}
}
