/*
 * Exercises the three cockpit dock bars on the map screen through their visible labels. LAYERS
 * toggles map modes, 3D and the online hazard layer. GEAR switches voice and hazard warnings and
 * shares or saves the rider's place. STAR parks and finds the bike, builds a round trip and turns
 * on group ride. Each bar is opened with MapScreen.dockBar and tapped by text; results are read
 * from the framework, the routing controller, the controllers' enabled state and toasts, and a lit
 * item shows as the selected state of its label's grandparent view.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cockpit dock's LAYERS, GEAR and STAR bars. */
@RunWith(RobolectricTestRunner.class)
public class CockpitBarsTest
{
  @Test
  public void layersBarTogglesTheMapLayersAnd3dAndTheOnlineHazardLayer()
  {
    // With the free-ride speed limit off (a setting), no layer is on at first.
    MwmApplication.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("free_ride_speed_limit", false).commit();
    // The setting is committed before the map starts, so startup already sees it.
    MwmActivity activity = MapScreen.start();
    ViewGroup dot = activity.findViewById(R.id.layers_button);
    // Child 1 of the layers button stays GONE while no layer is on and turns VISIBLE once the loop
    // below has enabled some.
    assertEquals(View.GONE, dot.getChildAt(1).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.compass).getVisibility());
    View bar = MapScreen.dockBar(activity, R.id.cockpit_btn_layers);
    bar.findViewWithTag("cockpit_layer_3d_view").performClick();
    assertTrue(Framework.nativeIsFreeRide3dModeEnabled());
    assertTrue(bar.findViewWithTag("cockpit_layer_3d_view").isSelected());
    // Labels and modes are parallel arrays, so the Terrain label turns on Mode.ISOLINES; each item
    // is found again by its Mode tag to check that it is lit.
    String[] labels = {"Sunlight", "Driving", "Terrain", "Outdoor", "Hiking", "Subway"};
    Mode[] modes = {Mode.SUNLIGHT, Mode.DRIVING, Mode.ISOLINES, Mode.OUTDOORS, Mode.HIKING, Mode.SUBWAY};
    for (int i = 0; i < modes.length; i++)
    {
      MapScreen.tap(bar, labels[i]);
      assertTrue(labels[i], modes[i].isEnabled(activity));
      assertTrue(bar.findViewWithTag(modes[i]).isSelected());
    }
    assertEquals(View.VISIBLE, dot.getChildAt(1).getVisibility());

    // Switching the live hazards off unlights the item and takes the report button away.
    MapScreen.tap(bar, activity.getString(R.string.cockpit_online_layers_short));
    // The online item opens a dialog whose master switch, tapped by its title, turns live hazards
    // off.
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.pref_online_layers_master_title));
    assertFalse(LiveCrowdHazardController.isEnabled(activity));
    assertFalse(bar.findViewWithTag("cockpit_layer_online").isSelected());
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    // The compass view, which the hazard report test uses to open the report menu, is GONE here.
    assertEquals(View.GONE, activity.findViewById(R.id.compass).getVisibility());
  }

  @Test
  public void gearBarSwitchesVoiceAndHazardsAndSharesTheRidersPlace()
  {
    MwmActivity activity = MapScreen.start();
    // The fix at 45.5, 7.5 gives Share a place to send.
    MapScreen.fix(45.5, 7.5, 0, 0);
    View bar = MapScreen.dockBar(activity, R.id.cockpit_btn_gear);
    MapScreen.tap(bar, "Voice");
    assertFalse(Config.TTS.isEnabled());
    MapScreen.tap(bar, "Hazards");
    assertFalse(SharpCurveWarningController.isEnabled(activity));
    // The hazard item is the label's grandparent; its selected state is what lights it.
    View hazards = (View) MapScreen.find(bar, "Hazards").getParent().getParent();
    assertFalse(hazards.isSelected());
    // A long press opens all hazard warnings; one switched on lights the item again.
    hazards.performLongClick();
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.hazards_offline_sharp_curves));
    assertTrue(Framework.nativeIsSharpCurveWarningEnabled());
    assertTrue(hazards.isSelected());

    MapScreen.tap(bar, "Maps");
    // With no maps downloaded, Maps only shows a toast.
    assertEquals(activity.getString(R.string.downloader_no_downloaded_maps_message), ShadowToast.getTextOfLatestToast());
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_gear), "Share");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // Share starts a chooser whose inner intent carries the fix as geo: text, latitude first.
    assertEquals("geo:45.5,7.5", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_gear), "Add place");
    assertEquals(activity.getString(R.string.cockpit_location_saved), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void starBarParksAndFindsTheBikeBuildsARoundTripAndSwitchesGroupRide()
  {
    MwmActivity activity = MapScreen.start();
    // The bike is parked at 45.0, 7.0, and a second later the rider is at 45.01, 7.01; away from
    // the bike, Find bike is lit.
    MapScreen.fix(45.0, 7.0, 0, 0);
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Park here");
    assertEquals(activity.getString(R.string.parked_moto_saved), ShadowToast.getTextOfLatestToast());
    MapScreen.idle(1000);
    MapScreen.fix(45.01, 7.01, 0, 0);
    View findBike = MapScreen.find(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Find bike");
    assertTrue(((View) findBike.getParent().getParent()).isSelected());
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Find bike");
    MapScreen.idle(100);
    // Find bike routes on foot; the route is a flat array of latitude and longitude pairs, and its
    // last pair is the parked spot.
    assertEquals(Router.Pedestrian, RoutingController.get().getLastRouterType());
    double[] route = Framework.nativeGetActiveRoutePoints();
    assertEquals(45.0, route[route.length - 2], 1e-9);
    assertEquals(7.0, route[route.length - 1], 1e-9);
    RoutingController.get().cancel();

    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Round trip");
    MapScreen.tap(MapScreen.dialog(), "East");
    // The field takes the length, 60, which the checks below read as 60 km.
    CockpitPoiLayerTest.find(MapScreen.dialog(), EditText.class).setText("60");
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.round_trip_generate_action));
    MapScreen.idle(100);
    assertTrue(RoutingController.get().isNavigating());
    route = Framework.nativeGetActiveRoutePoints();
    float[] leg = new float[2];
    double length = 0;
    // Sums the legs of the flat latitude/longitude array; Location.distanceBetween puts metres in
    // leg[0] and the initial bearing in leg[1], and the first leg must head east, 90° within 1°.
    for (int i = 2; i < route.length; i += 2)
    {
      Location.distanceBetween(route[i - 2], route[i - 1], route[i], route[i + 1], leg);
      length += leg[0];
      if (i == 2)
        assertEquals(90, leg[1], 1);
    }
    // The total must be 60,000 m within 600 m, or 1 %, and the trip starts at the rider's fix,
    // latitude 45.01, not at the bike.
    assertEquals(60_000, length, 600);
    assertEquals(45.01, route[0], 1e-9);

    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Group ride");
    // Group ride is switched on through its dialog's On button, which lights its item.
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.on));
    assertTrue(GroupRideSafetyController.INSTANCE.isGroupRideEnabled(activity));
    View groupRide = MapScreen.find(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Group ride");
    assertTrue(((View) groupRide.getParent().getParent()).isSelected());
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_star), "Save place");
    assertEquals(activity.getString(R.string.cockpit_location_saved), ShadowToast.getTextOfLatestToast());
  }
}
