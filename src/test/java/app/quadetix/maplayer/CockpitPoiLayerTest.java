/*
 * Robolectric tests for the POI layer chooser and the riding profiles, driven from the cockpit
 * dock. The first test picks categories in the CUSTOM tab of the POI dialog and checks which
 * categories the engine draws as the zoom changes. The second and third tests check that master
 * profiles and sub-profiles set the router, the road types, the map style and isolines. overlay()
 * reads the engine's drawn categories by reflection from a private static field of Framework.
 * find() walks a view tree depth first.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.MapStyle;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.maplayer.isolines.IsolinesManager;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingOptions;
import app.quadetix.sdk.settings.RoadType;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The POI layer selector and the riding profiles, from the cockpit dock. */
@RunWith(RobolectricTestRunner.class)
public class CockpitPoiLayerTest
{
  @Test
  public void showPoisListsTheMapDataCategoriesAndDrawsOrClearsTheChosenOnes() throws Exception
  {
    // Three POIs in three categories, so the CUSTOM list is expected to have exactly three rows.
    MapScreen.mapData("poi|fuel|Shell|45.0|7.0", "poi|hotel|Grand|45.001|7.0", "poi|water|Spring|45.002|7.0");
    MwmActivity activity = MapScreen.start();
    MapScreen.fix(45.0, 7.0, 0, 0);
    toggleOnCustomTab(activity, "Hotel", "Drinking water");
    // The overlay keeps the names prefixed with "category_", in the order hotel, then water.
    assertEquals(Arrays.asList("category_hotel", "category_water"), overlay());
    // Zoomed out below 15 the overlay goes, and comes back when zoomed in again.
    activity.findViewById(R.id.nav_zoom_out).performClick();
    activity.findViewById(R.id.nav_zoom_out).performClick();
    MapScreen.idle(400);
    assertEquals(Collections.emptyList(), overlay());
    activity.findViewById(R.id.nav_zoom_in).performClick();
    MapScreen.idle(400);
    assertEquals(Arrays.asList("category_hotel", "category_water"), overlay());
    // Each matching row is clicked again, which deselects both categories, so nothing is drawn.
    toggleOnCustomTab(activity, "Hotel", "Drinking water");
    assertEquals(Collections.emptyList(), overlay());
  }

  /**
   * Opens Show POIs from the layers dock bar, switches to the CUSTOM tab, and clicks every row
   * whose view contains one of the labels. It then confirms with the positive button.
   */
  private static void toggleOnCustomTab(MwmActivity activity, String... labels)
  {
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_layers), activity.getString(R.string.cockpit_show_pois));
    MapScreen.tap(MapScreen.dialog(), "CUSTOM");
    ListView list = find(MapScreen.dialog(), ListView.class);
    assertEquals(3, list.getAdapter().getCount());
    for (int i = 0; i < 3; i++)
    {
      // The row view is built afresh from the adapter only to search its text, then passed to
      // performItemClick together with its position.
      View row = list.getAdapter().getView(i, null, list);
      for (String label : labels)
        if (MapScreen.find(row, label) != null)
          list.performItemClick(row, i, i);
    }
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idles with no delay so the confirmed selection reaches the engine before the caller asserts
    // on it.
    MapScreen.idle(0);
  }

  @Test
  public void masterProfileDialogAndSubProfileTapsApplyTheProfileEnvironment() throws Exception
  {
    MwmActivity activity = MapScreen.start();
    MapScreen.fix(45.0, 7.0, 0, 0);
    // FAST is chosen from the gear dock bar, then car from the dialog. Router type and road types
    // must follow the car, with only Dirty in the active set.
    MapScreen.tap(MapScreen.dockBar(activity, R.id.cockpit_btn_gear), "FAST");
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.master_profile_car));
    assertEquals(Router.Vehicle, PoiLayerController.getActiveMasterProfile(activity));
    assertEquals(Router.Vehicle, RoutingController.get().getLastRouterType());
    assertEquals(EnumSet.of(RoadType.Dirty), RoutingOptions.getActiveRoadTypes(Router.Vehicle));

    // A tap on the free-ride badge steps to the next sub-profile: REGIONAL, ECO, SHORT, 4x4.
    View badge = activity.findViewById(R.id.nav_next_turn_container);
    // The first tap gives REGIONAL, which adds Motorway and Toll to Dirty and keeps the
    // VehicleClear style.
    badge.performClick();
    assertEquals(EnumSet.of(RoadType.Dirty, RoadType.Motorway, RoadType.Toll), RoutingOptions.getActiveRoadTypes(Router.Vehicle));
    assertEquals(MapStyle.VehicleClear, MapStyle.get());
    // Three more taps go through ECO and SHORT to 4x4, which has no road types, OutdoorsClear
    // style and isolines switched on.
    for (int i = 0; i < 3; i++)
      badge.performClick();
    assertTrue(RoutingOptions.getActiveRoadTypes(Router.Vehicle).isEmpty());
    assertEquals(MapStyle.OutdoorsClear, MapStyle.get());
    assertTrue(IsolinesManager.isEnabled());

    // Back on the motorcycle, the next sub-profile is TOURING with its POI preset on the map.
    badge.performLongClick();
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.master_profile_motorcycle));
    assertEquals(MapStyle.VehicleClear, MapStyle.get());
    badge.performClick();
    assertEquals(Router.MotorcycleProfile.Touring, Router.getMotorcycleProfile());
    // The overlay is compared as a set, so its order does not matter against the preset.
    assertEquals(PoiLayerController.getDefaultPresetForProfile(1), new LinkedHashSet<>(overlay()));
  }

  @Test
  public void bicycleAndHikingSubProfilesOpenRoadTypesStepByStepAndKeepADarkStyleDark()
  {
    Context context = RuntimeEnvironment.getApplication();
    MapScreen.start();
    // Starting from Dark, every style the sub-profiles set must stay a dark variant.
    MapStyle.set(MapStyle.Dark);
    RoadType[][] bicycle = {{RoadType.Dirty, RoadType.Steps, RoadType.DifficultTrail},
        {RoadType.Dirty, RoadType.Steps, RoadType.DifficultTrail}, {RoadType.Steps, RoadType.DifficultTrail},
        {RoadType.DifficultTrail}, {}};
    // Bicycle indices 0 to 4 shrink the active set step by step to empty. Indices 0 and 1 give
    // VehicleDark, and the rest give OutdoorsDark.
    for (int i = 0; i < bicycle.length; i++)
    {
      PoiLayerController.applySubProfileEnvironment(context, Router.Bicycle, i);
      assertEquals(set(bicycle[i]), RoutingOptions.getActiveRoadTypes(Router.Bicycle));
      assertEquals(i < 2 ? MapStyle.VehicleDark : MapStyle.OutdoorsDark, MapStyle.get());
    }
    // Index 9 is past the pedestrian sub-profiles, and the stored index reads back as 4, which has
    // no road types.
    PoiLayerController.applySubProfileEnvironment(context, Router.Pedestrian, 9);
    assertEquals(4, PoiLayerController.getSelectedSubProfileIndex(context, Router.Pedestrian));
    assertTrue(RoutingOptions.getActiveRoadTypes(Router.Pedestrian).isEmpty());
    PoiLayerController.applySubProfileEnvironment(context, Router.Pedestrian, 1);
    assertEquals(set(RoadType.DifficultTrail), RoutingOptions.getActiveRoadTypes(Router.Pedestrian));
    assertEquals("TREKKING", PoiLayerController.getActiveSubProfileLabel(context, Router.Pedestrian));
  }

  /**
   * Built from noneOf plus addAll, so an empty argument list still yields an empty EnumSet;
   * EnumSet.of needs at least one element.
   */
  private static EnumSet<RoadType> set(RoadType... types)
  {
    EnumSet<RoadType> set = EnumSet.noneOf(RoadType.class);
    set.addAll(Arrays.asList(types));
    return set;
  }

  /** The categories the engine draws. */
  static List<String> overlay() throws Exception
  {
    // Reads a static field, so get is passed null instead of an instance.
    Field field = Framework.class.getDeclaredField("sPoiCategories");
    field.setAccessible(true);
    return Arrays.asList((String[]) field.get(null));
  }

  /**
   * Checks the root first, then its children in order, and returns the first match or null if
   * nothing in the tree matches.
   */
  static <T extends View> T find(View root, Class<T> type)
  {
    if (type.isInstance(root))
      return type.cast(root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
      {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null)
          return found;
      }
    return null;
  }
}
