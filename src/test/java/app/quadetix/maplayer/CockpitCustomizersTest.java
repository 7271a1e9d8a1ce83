/*
 * Robolectric tests that drive the cockpit layout customizer and the Quick-POI slot customizer
 * through their dialogs on a live MwmActivity, then check what the map screen shows. The layout
 * test changes rows in the dialog, confirms with OK, and checks visibility and constraints once
 * before and once after a pause and resume. The Quick-POI test loads map data and a fix, then
 * points three slots at a POI category, a bookmark and a GPX route through long-click dialogs.
 * After each slot tap it reads the engine's active route and checks its last point. The route
 * helpers treat the route array as flat latitude and longitude pairs, so the final two entries are
 * the destination.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.routing.NavigationController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The cockpit layout customizer and the Quick-POI slot customizer over the map screen. */
@RunWith(RobolectricTestRunner.class)
public class CockpitCustomizersTest
{
  @Test
  public void layoutCustomizerHidesAndReordersCockpitItemsAndTelemetryCells()
  {
    // Fine location is granted to the application before the activity is built, so setup already
    // runs with the permission held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<MwmActivity> screen = Robolectric.buildActivity(MwmActivity.class).setup();
    MwmActivity activity = screen.get();
    // Opens the dialog directly, with NavigationController::notifyCockpitLayoutChanged passed as
    // the callback run when the layout changes.
    CockpitLayoutCustomizer.showCustomizerDialog(activity, NavigationController::notifyCockpitLayoutChanged);
    // Index 3 is the fourth child of a labelled row, the control used here to hide the item;
    // Weather, Compass and Trip distance are switched this way.
    rowChild("Weather", 3).performClick();
    rowChild("Compass", 3).performClick();
    rowChild("Trip distance", 3).performClick();
    // Rain lock moves one place up, above the hazard report.
    rowChild("Rain lock", 0).performClick();
    // Right after OK, before any resume, the trip telemetry container must already be GONE.
    MapScreen.tap(MapScreen.dialog(), "OK");
    assertEquals(View.GONE, activity.findViewById(R.id.nav_telemetry_trip_container).getVisibility());

    // Back on the map screen (the customizer runs from the settings), the columns follow the new layout.
    screen.pause().resume();
    // Only after the pause and resume does the cockpit column reflect the hidden items.
    assertEquals(View.GONE, activity.findViewById(R.id.btn_toggle_3d).getVisibility());
    // The rain lock's bottom is constrained to the compass's top, so it now stacks directly on the
    // compass.
    assertEquals(R.id.compass, ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.btn_rain_lock)
        .getLayoutParams()).bottomToTop);
    // The hamburger is clicked twice, and map_compass must then be VISIBLE.
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.map_compass).getVisibility());
  }

  @Test
  public void quickPoiSlotsTakeACategoryOrAPlaceAndATapRoutesThere() throws Exception
  {
    // One fuel POI and two water POIs: Spring is 0.02° north of the fix, about 2.2 km, and Far
    // spring is 0.3° north, about 33 km.
    MapScreen.mapData("poi|fuel|Shell|45.01|7.0", "poi|water|Spring|45.02|7.0", "poi|water|Far spring|45.3|7.0");
    MwmActivity activity = MapScreen.start();
    MapScreen.fix(45.0, 7.0, 0, 0);

    // A long click opens the slot chooser, and a plain click on the same button shows the slots.
    activity.findViewById(R.id.btn_quick_poi).performLongClick();
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.quick_poi_slot_label, 1, "Fuel"));
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.quick_poi_target_poi));
    MapScreen.tap(MapScreen.dialog(), "💧 Drinking water");
    // The slot view keeps its search_fuel id after being given another target; only its drawable
    // changes.
    ImageView slot = activity.findViewById(R.id.search_fuel);
    assertEquals(activity.getResources().getIdentifier("ic_category_water", "drawable", activity.getPackageName()),
                 shadowOf(slot.getDrawable()).getCreatedFromResId());
    activity.findViewById(R.id.btn_quick_poi).performClick();
    slot.performClick();
    MapScreen.idle(100);
    assertEquals("💧 Routing to Drinking water", ShadowToast.getTextOfLatestToast());
    // Of the two water POIs, the route ends at Spring (45.02), the nearer one.
    assertRouteEndsAt(45.02, 7.0);

    activity.findViewById(R.id.btn_quick_poi).performLongClick();
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.quick_poi_slot_label, 2, "Parking"));
    // The bookmark is placed at the current fix before the bookmark list opens, so it is listed by
    // its coordinates to five decimals.
    BookmarkManager.INSTANCE.addNewBookmark(45.0, 7.0);
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.quick_poi_target_bookmark));
    MapScreen.tap(MapScreen.dialog(), "45.00000, 7.00000");
    MapScreen.idle(1000);
    // The fix moves to 45.1, 7.1 so the route's start no longer sits on the bookmark it leads to.
    MapScreen.fix(45.1, 7.1, 0, 0);
    activity.findViewById(R.id.btn_quick_poi).performClick();
    activity.findViewById(R.id.search_parking).performClick();
    MapScreen.idle(100);
    assertEquals("📍 Routing to 45.00000, 7.00000", ShadowToast.getTextOfLatestToast());
    assertRouteEndsAt(45.0, 7.0);

    // A two-point GPX track is written as gpx_routes/Coast.gpx under the app's files directory,
    // and the chooser lists it as "Coast".
    File routes = new File(activity.getFilesDir(), "gpx_routes");
    routes.mkdirs();
    Files.write(new File(routes, "Coast.gpx").toPath(), ("<gpx><trk><trkseg><trkpt lat=\"45.2\" lon=\"7.2\"/>"
        + "<trkpt lat=\"45.3\" lon=\"7.3\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
    activity.findViewById(R.id.btn_quick_poi).performLongClick();
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.quick_poi_slot_label, 3, "Restaurant"));
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.quick_poi_target_route));
    MapScreen.tap(MapScreen.dialog(), "Coast");
    activity.findViewById(R.id.btn_quick_poi).performClick();
    activity.findViewById(R.id.search_eat).performClick();
    // Polls up to 100 times, sleeping 20 ms of real time and idling the looper 50 ms each round.
    // The test waits until the route ends at the track's last point, 45.3, 7.3.
    for (int i = 0; i < 100 && !routeEndsAt(45.3, 7.3); i++)
    {
      Thread.sleep(20);
      MapScreen.idle(50);
    }
    assertRouteEndsAt(45.3, 7.3);
  }

  /**
   * Finds the view carrying the label in the current dialog and returns its parent row's child at
   * that index. Index 0 is the move-up control, and index 3 is the control used to hide the item.
   */
  private static View rowChild(String label, int index)
  {
    ViewGroup row = (ViewGroup) MapScreen.find(MapScreen.dialog(), label).getParent();
    return row.getChildAt(index);
  }

  private static boolean routeEndsAt(double lat, double lon)
  {
    // A null route means none is active, and this method then returns false. assertRouteEndsAt
    // reads the same array without that check.
    double[] route = Framework.nativeGetActiveRoutePoints();
    return route != null && Math.abs(route[route.length - 2] - lat) < 1e-6 && Math.abs(route[route.length - 1] - lon) < 1e-6;
  }

  private static void assertRouteEndsAt(double lat, double lon)
  {
    double[] route = Framework.nativeGetActiveRoutePoints();
    assertEquals(lat, route[route.length - 2], 1e-6);
    assertEquals(lon, route[route.length - 1], 1e-6);
  }
}
