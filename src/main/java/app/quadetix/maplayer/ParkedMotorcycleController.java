/*
 * Stores one parked spot and later routes on foot from the current position back to it.
 * saveParkedLocation writes the last known fix as text into shared preferences, and
 * navigateToParkedLocation reads it back, picks a start point and hands both ends to
 * RoutingController. The two methods share only that preference entry, so navigation works only
 * after a save made while a fix existed. Each outcome is reported by a short toast.
 */
package app.quadetix.maplayer;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.routing.RoutingController;

/**
 * "Park here" keeps the last fix as the parked motorcycle; "Find moto" builds a walking route back
 * to it. The spot is "lat,lon" in the app's default preferences, under the key that
 * Config.hasParkedMotorcycleLocation reads.
 */
public class ParkedMotorcycleController
{
  private static final String KEY_PARKED_LOCATION = "parked_motorcycle_location";

  @NonNull
  private final Context mContext;

  public ParkedMotorcycleController(@NonNull Context context)
  {
    // Only the application context is kept, so an instance does not hold on to the activity that
    // created it.
    mContext = context.getApplicationContext();
  }

  public void saveParkedLocation()
  {
    final Location location = MwmApplication.from(mContext).getLocationHelper().getSavedLocation();
    if (location == null)
    {
      toast(R.string.parked_moto_waiting_gps);
      return;
    }
    // The coordinates are joined with a comma as plain decimal text, e.g. "48.1,11.5", which
    // navigateToParkedLocation splits again.
    MwmApplication.prefs(mContext).edit()
        .putString(KEY_PARKED_LOCATION, location.getLatitude() + "," + location.getLongitude())
        .apply();
    toast(R.string.parked_moto_saved);
  }

  public void navigateToParkedLocation()
  {
    // Anything other than exactly two comma-separated parts, including no saved value at all, ends
    // in the not-saved toast.
    final String[] spot = MwmApplication.prefs(mContext).getString(KEY_PARKED_LOCATION, "").split(",");
    if (spot.length != 2)
    {
      toast(R.string.parked_moto_not_saved);
      return;
    }
    final LocationHelper locationHelper = MwmApplication.from(mContext).getLocationHelper();
    // The live position is preferred; only when it is missing is the last saved fix turned into a
    // MY_POSITION object, and with neither there is no start and nothing is routed.
    MapObject start = locationHelper.getMyPosition();
    if (start == null)
    {
      final Location location = locationHelper.getSavedLocation();
      if (location == null)
      {
        toast(R.string.parked_moto_waiting_gps);
        return;
      }
      start = MapObject.createMapObject(MapObject.MY_POSITION, "", "", location.getLatitude(), location.getLongitude());
    }
    final MapObject parked = MapObject.createMapObject(MapObject.BOOKMARK, mContext.getString(R.string.cockpit_find_moto), "",
        Double.parseDouble(spot[0]), Double.parseDouble(spot[1]));
    // The pedestrian route is built and started at once, without a preview step.
    RoutingController.get().buildAndAutoStart(start, parked, Router.Pedestrian);
    toast(R.string.parked_moto_walking_to);
  }

  private void toast(int resId)
  {
    Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
  }
}
