/*
 * Two static checks LocationHelper runs before and while asking for fixes: whether the device's
 * location setting is on, and whether fine location was granted.
 */
package app.quadetix.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

public class LocationUtils
{
  public static boolean areLocationServicesTurnedOn(@NonNull Context context)
  {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // A device without a LocationManager counts as having location off.
    return manager != null && LocationManagerCompat.isLocationEnabled(manager);
  }

  public static boolean checkFineLocationPermission(@NonNull Context context)
  {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
           == PackageManager.PERMISSION_GRANTED;
  }
}
