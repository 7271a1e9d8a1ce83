package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.routing.NavigationController;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.routing.RoutingController;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The fuel range on the map screen: the odometer against the profile's tank range, its warnings and refuelling. */
@RunWith(RobolectricTestRunner.class)
public class FuelRangeControllerTest
{
  private static final double LAT = 45.0, LON = 7.0, DEG_PER_M = 1 / 111_195.0;

  private final Context mApp = RuntimeEnvironment.getApplication();

  @Test
  public void rangeRunsDownWarnsNearEmptyRefillsAtAStationAndPlansTheRoutesStop() throws Exception
  {
    FuelRangeController.setMotorcycleFuelRangeKm(mApp, 36);
    MapScreen.mapData("poi|fuel|Agip|" + north(2000) + "|" + LON, "poi|fuel|Shell|" + north(20_000) + "|" + LON);
    MwmActivity activity = MapScreen.start();
    ShadowTextToSpeech voice = MapScreen.voice();
    TextView fuel = activity.findViewById(R.id.nav_telemetry_fuel_value);
    for (int m = 0; m <= 2000; m += 1000)
      ride(m, 20);
    // Stopped at the station, the rider taps "full tank".
    ride(2000, 0);
    assertEquals("34", fuel.getText().toString());
    assertEquals(Arrays.asList("Low fuel range. Refuel soon."), voice.getSpokenTextList());
    View fullTank = activity.findViewById(R.id.btn_full_tank);
    assertEquals(View.VISIBLE, fullTank.getVisibility());
    fullTank.performClick();
    assertEquals("Full tank: range reset to 36 km", ShadowToast.getTextOfLatestToast());
    ride(2000, 0);
    assertEquals("36", fuel.getText().toString());

    // A 50 km route is longer than the range: the station at 18 km is the stop.
    route(2000, 52_000);
    assertEquals("Range 36 km: refuel at Shell in 18 km", voice.getSpokenTextList().get(1));
  }

  @Test
  public void odometerSkipsJitterAndJumpsAndKeepsOneTankPerProfile()
  {
    FuelRangeController.setMotorcycleFuelRangeKm(mApp, 100);
    MapScreen.start();
    SharedPreferences prefs = MwmApplication.prefs(mApp);
    // Under 3 m from the last counted point is jitter; over 5 km a jump.
    for (double m : new double[] {0, 2, 4, 6004, 7004})
      ride(m, 0);
    assertEquals(1004, prefs.getFloat("FuelOdometerUsedMeters", 0), 0.5);
    assertEquals(99, FuelRangeController.getRemainingFuelKm(mApp));

    PoiLayerController.setActiveMasterProfile(mApp, Router.Vehicle);
    NavigationController.notifyMasterProfileChanged(mApp);
    ride(9004, 0);
    ride(11_004, 0);
    assertEquals(648, FuelRangeController.getRemainingFuelKm(mApp));
    FuelRangeController.resetFuelTankForRouter(mApp, Router.Motorcycle);
    assertEquals(0, prefs.getFloat("FuelOdometerUsedMeters", -1), 0);
    assertEquals(648, FuelRangeController.getRemainingFuelKm(mApp));
  }

  @Test
  public void fuelWarningsStaySilentWhileSwitchedOff() throws Exception
  {
    FuelRangeController.setMotorcycleFuelRangeKm(mApp, 36);
    MwmApplication.prefs(mApp).edit().putBoolean("srpro_smart_fuel_warning", false).commit();
    MapScreen.mapData("poi|fuel|Shell|" + north(20_000) + "|" + LON);
    MapScreen.start();
    ShadowTextToSpeech voice = MapScreen.voice();
    for (int m = 0; m <= 2000; m += 1000)
      ride(m, 20);
    route(2000, 52_000);
    assertEquals(Collections.emptyList(), voice.getSpokenTextList());
  }

  /** Follows a route north between the two distances that then turns right. */
  private static void route(double fromM, double toM)
  {
    RoutingController.get().buildGpxRouteAndAutoStart(new double[] {north(fromM), north(toM), north(toM)},
        new double[] {LON, LON, LON + 0.01}, false, false);
    MapScreen.idle(0);
    MapScreen.settle();
  }

  /** A fix a second after the last one (the location manager hands on one a second). */
  private static void ride(double m, float speedMps)
  {
    MapScreen.idle(1000);
    MapScreen.fix(north(m), LON, speedMps, 0);
    MapScreen.settle();
  }

  private static double north(double m)
  {
    return LAT + m * DEG_PER_M;
  }
}
