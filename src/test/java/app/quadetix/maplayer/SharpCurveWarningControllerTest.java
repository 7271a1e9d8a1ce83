package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.routing.RoutingController;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/** Hazard warnings ahead of the rider as the map screen gives them: the hazard box, a beep and the voice. */
@RunWith(RobolectricTestRunner.class)
public class SharpCurveWarningControllerTest
{
  private static final double LAT = 45.0, LON = 7.0, DEG_PER_M = 1 / 111_195.0;

  private MwmActivity mActivity;
  private ShadowTextToSpeech mVoice;

  /** The map screen with its voice on and this map data. */
  private void start(String... mapData) throws Exception
  {
    MapScreen.mapData(mapData);
    mActivity = MapScreen.start();
    mVoice = MapScreen.voice();
  }

  /** Follows a route north from fromM for 1 km that then turns right. */
  private static void route(double fromM)
  {
    RoutingController.get().buildGpxRouteAndAutoStart(new double[] {north(fromM), north(fromM + 1000),
        north(fromM + 1000)}, new double[] {LON, LON, LON + 0.01}, false, false);
    MapScreen.idle(0);
  }

  @Test
  public void lightAndCurveAheadAreShownBeepedAndSpokenTogetherUntilHazardsAreSwitchedOff() throws Exception
  {
    start("light|" + north(950) + "|" + LON);
    route(0);
    ride(700, 15);
    assertEquals(View.VISIBLE, hazardBox().getVisibility());
    assertTrue(hazardDistance().startsWith("250"));
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    assertEquals(Arrays.asList("Traffic light ahead, then in 50 meters sharp curve right"), mVoice.getSpokenTextList());

    // Stopped (the Gear bar is locked while riding), the rider switches hazard alerts off.
    ride(700, 0);
    mActivity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    mActivity.findViewById(R.id.cockpit_btn_gear).performClick();
    cockpitItem(R.string.cockpit_hazards_short).performClick();
    ride(700, 15);
    ride(710, 15);
    assertEquals(View.GONE, hazardBox().getVisibility());
  }

  @Test
  public void distancesCountDownAndEachHazardIsAnnouncedOnceUntilPassed() throws Exception
  {
    // A speed camera's hint comes at 250 m and is then counted down by the way ridden.
    start("camera|50|" + north(450) + "|" + LON, "light|" + north(950) + "|" + LON);
    route(0);
    ride(300, 15);
    ride(400, 15);
    assertTrue(hazardDistance().startsWith("150"));
    for (int m = 450; m <= 800; m += 50)
      ride(m, 15);
    assertEquals(Arrays.asList("Speed camera ahead", "Traffic light ahead", "Sharp curve to the right ahead"),
        mVoice.getSpokenTextList());
    // The light passed (under 25 m), the curve is shown; under 7 m/s nothing is.
    ride(930, 13);
    assertTrue(hazardDistance().startsWith("70"));
    ride(935, 5);
    assertEquals(View.GONE, hazardBox().getVisibility());
  }

  @Test
  public void roadHazardsAndCrowdHazardsAreAnnounced() throws Exception
  {
    start("hazard|4|" + north(300) + "|" + LON, "light|" + north(200) + "|" + LON);
    RuntimeEnvironment.getApplication().getSharedPreferences("live_crowd_hazards", Context.MODE_PRIVATE).edit()
        .putString("hazards", "5;ACCIDENT;" + north(1300) + ";" + LON + ";" + System.currentTimeMillis()).commit();
    // Off road the traffic light is left out.
    Router.setMotorcycleProfile(Router.MotorcycleProfile.Offroad);
    ride(0, 16);
    ride(1000, 16);
    assertEquals(Arrays.asList("Ford ahead", "Accident reported ahead"), mVoice.getSpokenTextList());
  }

  @Test
  public void aRoundaboutOnTheRouteIsShownAndSpoken() throws Exception
  {
    // The route runs north into a roundabout 600 m on and leaves it east.
    start("roundabout|" + north(600) + "|" + LON, "road|South|50|0|0|" + north(0) + "," + LON + " " + north(600) + "," + LON,
          "road|East|50|0|0|" + north(600) + "," + LON + " " + north(600) + "," + (LON + 0.01));
    RoutingController.get().buildGpxRouteAndAutoStart(new double[] {north(0), north(600), north(600)},
        new double[] {LON, LON, LON + 0.01}, false, false);
    MapScreen.idle(0);
    ride(200, 15);
    ride(300, 15);
    assertEquals(View.VISIBLE, hazardBox().getVisibility());
    // 300 m as the route's 0.2 mi (the device's units) gives it
    assertTrue(hazardDistance(), hazardDistance().startsWith("3"));
    assertEquals(Arrays.asList("Roundabout ahead"), mVoice.getSpokenTextList());
  }

  /** A fix a second after the last one (the location manager hands on one a second). */
  private void ride(double m, float speed)
  {
    MapScreen.idle(1000);
    MapScreen.fix(north(m), LON, speed, 0);
    MapScreen.settle();
  }

  private View hazardBox()
  {
    return mActivity.findViewById(R.id.cockpit_hazard_box);
  }

  private String hazardDistance()
  {
    return ((TextView) mActivity.findViewById(R.id.cockpit_hazard_dist)).getText().toString();
  }

  private View cockpitItem(int labelRes)
  {
    ArrayList<View> found = new ArrayList<>();
    mActivity.findViewById(R.id.cockpit_horizontal_items).findViewsWithText(found, mActivity.getString(labelRes),
        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found.get(0);
  }

  private static double north(double m)
  {
    return LAT + m * DEG_PER_M;
  }
}
