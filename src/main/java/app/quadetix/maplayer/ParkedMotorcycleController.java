package app.quadetix.maplayer;

import android.content.Context;
import android.content.SharedPreferences;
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
 * to it. The spot lives in the app's default preferences under PREF_PARKED_LAT / PREF_PARKED_LON
 * (double bits as longs); Config.hasParkedMotorcycleLocation reads PREF_PARKED_LAT.
 */
public class ParkedMotorcycleController
{
  public static final String PREF_PARKED_LAT = "parked_moto_lat";
  public static final String PREF_PARKED_LON = "parked_moto_lon";

  @NonNull
  private final Context mContext;

  public ParkedMotorcycleController(@NonNull Context context)
  {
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
    MwmApplication.prefs(mContext).edit()
        .putLong(PREF_PARKED_LAT, Double.doubleToRawLongBits(location.getLatitude()))
        .putLong(PREF_PARKED_LON, Double.doubleToRawLongBits(location.getLongitude()))
        .apply();
    toast(R.string.parked_moto_saved);
  }

  public void navigateToParkedLocation()
  {
    final SharedPreferences prefs = MwmApplication.prefs(mContext);
    if (!prefs.contains(PREF_PARKED_LAT) || !prefs.contains(PREF_PARKED_LON))
    {
      toast(R.string.parked_moto_not_saved);
      return;
    }
    final LocationHelper locationHelper = MwmApplication.from(mContext).getLocationHelper();
    MapObject start = locationHelper.getMyPosition();
    if (start == null)
    {
      final Location location = locationHelper.getSavedLocation();
      if (location == null)
      {
        toast(R.string.parked_moto_waiting_gps);
        return;
      }
      start = MapObject.createMapObject(3, "", "", location.getLatitude(), location.getLongitude());
    }
    final MapObject parked = MapObject.createMapObject(2, mContext.getString(R.string.cockpit_find_moto), "",
        Double.longBitsToDouble(prefs.getLong(PREF_PARKED_LAT, 0)),
        Double.longBitsToDouble(prefs.getLong(PREF_PARKED_LON, 0)));
    RoutingController.get().buildAndAutoStart(start, parked, Router.Pedestrian);
    toast(R.string.parked_moto_walking_to);
  }

  private void toast(int resId)
  {
    Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
  }
}
