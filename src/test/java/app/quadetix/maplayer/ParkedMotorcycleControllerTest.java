/*
 * Checks that navigating with no saved spot only toasts, that saving stores the location helper's
 * last fix under parked_motorcycle_location as "lat,lon", and that navigating from a later fix
 * toasts the walking message.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import app.quadetix.MwmApplication;
import app.quadetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParkedMotorcycleControllerTest
{
  @Test
  public void spotIsSavedAtTheLastFixAndRoutedToOnFoot()
  {
    Context context = RuntimeEnvironment.getApplication();
    ParkedMotorcycleController controller = new ParkedMotorcycleController(context);
    // Nothing has been saved yet, so only the not-saved toast appears.
    controller.navigateToParkedLocation();
    assertEquals(context.getString(R.string.parked_moto_not_saved), ShadowToast.getTextOfLatestToast());

    // The fix goes through the application's location helper, which saveParkedLocation then uses
    // as the last fix.
    MwmApplication.from(context).getLocationHelper().onLocationUpdated(fix(45.1, 15.2));
    controller.saveParkedLocation();
    // The key Config.hasParkedMotorcycleLocation reads.
    assertEquals("45.1,15.2", MwmApplication.prefs(context).getString("parked_motorcycle_location", null));

    // A fix away from the saved spot comes in before navigating to it.
    MwmApplication.from(context).getLocationHelper().onLocationUpdated(fix(45.2, 15.3));
    controller.navigateToParkedLocation();
    assertEquals(context.getString(R.string.parked_moto_walking_to), ShadowToast.getTextOfLatestToast());
  }

  private static Location fix(double lat, double lon)
  {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(lon);
    return location;
  }
}
