/*
 * Robolectric tests that drive MwmActivity through MapScreen helpers, simulated location fixes and
 * clicks, then read the navigation bar's text views, icons and visibilities, along with Config
 * counters and preferences. They cover free ride, trip counter resets, profile switching, route
 * following, inline search, messages, hazards and tunnel dead reckoning. Before each test,
 * newProcess wipes NavigationController's mutable statics and TripTriggerHelper's moving-tick
 * count, so state left by one test cannot leak into the next. Fixes arrive two ways: send pushes a
 * whole Location through the shadowed LocationManager, while MapScreen.fix takes coordinates,
 * speed and bearing. await polls a view until it reaches the expected text.
 */
package app.quadetix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.search.SearchEngine;
import app.quadetix.sdk.search.SearchListener;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.util.Config;
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedView;
import app.quadetix.sdk.widgets.speedlimit.Mode;
import app.quadetix.sdk.widgets.speedlimit.Shape;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The navigation top bar's jobs on the map screen, as MwmActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest
{
  /** The trip counters and the street lookup live in statics for the life of the process: each test is a new one. */
  @Before
  public void newProcess() throws Exception
  {
    // Every declared field is visited, so each static non-final field is returned to a default,
    // whatever its name.
    for (Field f : NavigationController.class.getDeclaredFields())
    {
      // Instance fields are skipped because set with a null target would throw. Static finals are
      // skipped because reflection cannot overwrite them.
      if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
        continue;
      f.setAccessible(true);
      Class<?> t = f.getType();
      // boolean, long, double and float each get their zero, since setting null into a primitive
      // field throws. Reference fields become null.
      f.set(null, t == boolean.class ? (Object) false : t == long.class ? (Object) 0L
                  : t == double.class ? (Object) 0.0 : t == float.class ? (Object) 0f : null);
    }
    // This counter sits in another class, outside the reflective sweep, so it is cleared by hand.
    // Without this, a test could start partway toward the three moving fixes that unlock the trip
    // counters.
    TripTriggerHelper.consecutiveMovingTicks = 0;
  }

  static Location at(double lat, double lon, float speedMps)
  {
    // The fix is stamped with the current wall-clock and elapsed-realtime time, with bearing 0 and
    // 5 m accuracy.
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setSpeed(speedMps);
    l.setBearing(0);
    l.setAccuracy(5);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  static void send(Location l)
  {
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    // Unlike MapScreen.fix, this path keeps every field set on the Location, such as the altitude
    // the free-ride test reads back.
    shadowOf(lm).simulateLocation(l);
    MapScreen.idle(0);
  }

  /** Rides north from (lat, 7.0) at 10 m/s, a fix every second, 11 m apart. */
  static void rideNorth(double lat, int fixes)
  {
    for (int i = 0; i < fixes; i++)
    {
      // Each step adds 0.0001° of latitude: from 45.0 with 15 fixes, the last one lands at
      // 45.0014.
      MapScreen.fix(lat + i * 0.0001, 7.0, 10, 0);
      MapScreen.idle(1000);
    }
  }

  static String text(MwmActivity a, int id)
  {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The text a view shows once the street lookup thread has answered. */
  static String await(MwmActivity a, int id, String expected) throws InterruptedException
  {
    // Polls up to 200 times with 10 ms sleeps, about 2 s, running the main loop each round. It
    // returns the last text instead of failing, so the caller's assertEquals shows what was
    // actually there.
    for (int i = 0; i < 200 && !text(a, id).equals(expected); i++)
    {
      Thread.sleep(10);
      MapScreen.idle(0);
    }
    return text(a, id);
  }

  static int turnIcon(MwmActivity a)
  {
    ImageView turn = a.findViewById(R.id.nav_next_turn_frame).findViewById(R.id.turn);
    // Robolectric's shadow reports the drawable resource the image was created from, so tests can
    // compare it with R.drawable constants.
    return shadowOf(turn.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void freeRideShowsProfileStreetAltitudeFuelAndCountersThatGrowFromFixes() throws Exception
  {
    // The road carries a Cyrillic name. The street assertion further down expects it in Latin
    // letters.
    MapScreen.mapData("road|Улица Мира|50|1|0|45.0,7.0 45.01,7.0");
    MwmActivity a = MapScreen.start();
    // Before any fix, the turn slot shows the profile icon and the distance slot the sub-profile
    // name. The profile test below shows that a tap changes this distance text.
    assertEquals(R.drawable.ic_motorcycle, turnIcon(a));
    assertEquals("FAST", text(a, R.id.distance));
    assertEquals("NOW", text(a, R.id.next_street_label));
    // A full tank reads 300, which the fuel reset message below gives in km.
    assertEquals("300", text(a, R.id.nav_telemetry_fuel_value));

    // 0.1° south of the road's start is about 11 km, so no street matches. At speed 0 the street
    // view falls back to the coordinates with five decimals.
    Location offRoad = at(44.9, 7.0, 0);
    offRoad.setAltitude(350);
    send(offRoad);
    assertEquals("44.90000, 7.00000", await(a, R.id.street, "44.90000, 7.00000"));
    // The altitude is written with no space before the unit. The hazard distance below does put a
    // space there.
    assertEquals("350m", text(a, R.id.nav_telemetry_alt_value));
    MapScreen.idle(1000);

    // Fifteen moving fixes on the road, well past the three that unlock the counters, so distance
    // and drive time grow while stand time stays at 00:00.
    rideNorth(45.0, 15);
    assertEquals("Ulica Mira", await(a, R.id.street, "Ulica Mira"));
    assertNotEquals("00:00", text(a, R.id.cockpit_telemetry_secondary));
    assertEquals("00:00", text(a, R.id.cockpit_telemetry_tertiary));
    assertTrue(Config.getTripDistanceMeters() > 0);
    assertNotEquals("0.0", text(a, R.id.cockpit_telemetry_primary));

    // A stop at speed 0 followed by 5 s without movement is what makes the stand counter leave
    // 00:00.
    MapScreen.fix(45.0015, 7.0, 0, 0);
    MapScreen.idle(5000);
    assertNotEquals("00:00", text(a, R.id.cockpit_telemetry_tertiary));
  }

  @Test
  public void longPressResetsOneCounterResetAllResetsThemAllAndAFuelTapFillsTheTank()
  {
    MwmActivity a = MapScreen.start();
    // Riding and then standing gives all three counters non-zero values before any reset.
    rideNorth(45.0, 15);
    MapScreen.fix(45.0015, 7.0, 0, 0);
    MapScreen.idle(3000);

    // The trip long press clears distance only, and reports it in the street slot. Drive time is
    // still non-zero right after.
    a.findViewById(R.id.nav_telemetry_trip_container).performLongClick();
    assertEquals("0.0", text(a, R.id.cockpit_telemetry_primary));
    assertEquals("🔄 TRIP Reset (0.0 km)", text(a, R.id.street));
    assertEquals(0.0, Config.getTripDistanceMeters(), 0);
    assertNotEquals("00:00", text(a, R.id.cockpit_telemetry_secondary));
    a.findViewById(R.id.nav_telemetry_drive_container).performLongClick();
    assertEquals("00:00", text(a, R.id.cockpit_telemetry_secondary));
    assertEquals(0, Config.getTripDriveDurationMs());
    assertNotEquals("00:00", text(a, R.id.cockpit_telemetry_tertiary));
    a.findViewById(R.id.nav_telemetry_stand_container).performLongClick();
    assertEquals("00:00", text(a, R.id.cockpit_telemetry_tertiary));

    // A new ride fills the counters again, so the all-reset below has something to clear.
    rideNorth(45.002, 15);
    NavigationController.resetAllTripStats(a);
    assertEquals("🔄 TRIP / DRIVE / STAND Reset", text(a, R.id.street));
    assertEquals("0.0", text(a, R.id.cockpit_telemetry_primary));
    assertEquals("00:00", text(a, R.id.cockpit_telemetry_secondary));
    assertEquals(0, Config.getTripDriveDurationMs() + Config.getTripStandDurationMs());

    // Of a 300 km tank, 120 000 m used leaves 180 km. The shown value updates after one more
    // second.
    MwmApplication.prefs(a).edit().putFloat("FuelOdometerUsedMeters", 120_000f).apply();
    MapScreen.idle(1000);
    assertEquals("180", text(a, R.id.nav_telemetry_fuel_value));
    // A plain tap, not a long press, refills the tank and announces the 300 km.
    a.findViewById(R.id.nav_telemetry_fuel_container).performClick();
    assertEquals("300", text(a, R.id.nav_telemetry_fuel_value));
    assertEquals("⛽ Moto Fuel Tank Reset to FULL (300 km)", text(a, R.id.street));
  }

  @Test
  public void nextTurnTapCyclesTheSubProfileAndLongPressPicksTheMasterProfile()
  {
    MwmActivity a = MapScreen.start();
    View turnArea = a.findViewById(R.id.nav_next_turn_container);
    // A tap moves to another sub-profile, shown in the distance slot and announced in the street
    // slot with the moto prefix.
    turnArea.performClick();
    String sub = text(a, R.id.distance);
    assertNotEquals("FAST", sub);
    assertEquals("🏍️ Moto Profile: " + sub, text(a, R.id.street));

    // A hazard alert makes the compass button visible. The later GONE check on it then proves that
    // the master profile switch reached the map buttons.
    a.getNavigationController().setHazardAlert(NavigationController.HazardType.CURVE_LEFT, 300);
    View report = a.findViewById(R.id.compass);
    assertEquals(View.VISIBLE, report.getVisibility());
    // performLongClick returns true only when a listener handled it, here by opening the profile
    // picker dialog.
    assertTrue(turnArea.performLongClick());
    // The picker option is found by its label text in the dialog's view tree.
    clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.master_profile_bicycle));
    assertEquals(R.drawable.ic_bike, turnIcon(a));
    assertEquals(View.GONE, a.findViewById(R.id.cockpit_hazard_box).getVisibility());
    // The bicycle profile hides the hazard box and the fuel box along with the new icon.
    assertEquals(View.GONE, a.findViewById(R.id.nav_telemetry_fuel_container).getVisibility());
    assertEquals("the map buttons heard it", View.GONE, report.getVisibility());
    assertTrue(text(a, R.id.street).startsWith("🚲 Bike Profile: "));
  }

  /**
   * Depth-first search of a view tree for a TextView whose text equals the given string. It clicks
   * that view's parent and returns performClick's result, stopping at the first match. Returns
   * false when nothing matches.
   */
  private static boolean clickText(View v, String text)
  {
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
      return ((View) v.getParent()).performClick();
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        if (clickText(((ViewGroup) v).getChildAt(i), text))
          return true;
    return false;
  }

  @Test
  public void followingARouteShowsTurnLanesLimitStreetAndTimes() throws Exception
  {
    // A roundabout at 45.01, 7.0 with arms south, east, north and west; the route comes from the south and leaves
    // west (exit 3), then turns north 150 m on.
    MapScreen.mapData("road|Via Roma|50|1|0|45.0,7.0 45.01,7.0||left;through;through+right",
        "road|Corso Est|50|0|0|45.01,7.0 45.01,7.01", "road|Via Nord|50|0|0|45.01,7.0 45.02,7.0",
        "road|Via Ovest|70|0|0|45.01,7.0 45.01,6.99|E45", "roundabout|45.01|7.0", "camera|30|45.006|7.0");
    MwmActivity a = MapScreen.start();
    // A standing fix at the start before settle, so the free-ride limit query answers before the
    // route exists.
    MapScreen.fix(45.0, 7.0, 0, 0);
    // the free-ride limit query returns before the route starts: its sign shape is the one the route keeps
    MapScreen.settle();
    // Parallel latitude and longitude arrays: start, roundabout, a point west of it, then north
    // from there.
    RoutingController.get().buildGpxRouteAndAutoStart(new double[] {45.0, 45.01, 45.01, 45.02},
        new double[] {7.0, 7.0, 6.998, 6.998}, false, false);
    MapScreen.idle(1000);
    // Halfway to the roundabout at 20 m/s, that is 72 km/h. The speed view is in Alert mode at
    // this speed.
    MapScreen.fix(45.005, 7.0, 20, 0);
    MapScreen.settle();

    // Leaving by the west arm after entering from the south is exit 3. The turn north after it
    // fills the next-next turn frame.
    assertEquals(R.drawable.ic_roundabout_exit_3, turnIcon(a));
    assertEquals(View.VISIBLE, a.findViewById(R.id.nav_next_next_turn_frame).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.lanes).getVisibility());
    CombinedSpeedView speed = a.findViewById(R.id.nav_speed_limit);
    assertEquals(View.VISIBLE, speed.getChildAt(1).getVisibility());
    assertEquals(Shape.Square, speed.getShape());
    assertEquals(Mode.Alert, speed.getMode());
    assertEquals("NEXT", text(a, R.id.next_street_label));
    TextView street = a.findViewById(R.id.street);
    assertTrue(street.getText().toString().startsWith("Via Ovest"));
    // The E45 given for Via Ovest shows as a shield: exactly one background colour span in the
    // street text.
    Spanned shield = (Spanned) street.getText();
    assertEquals(1, shield.getSpans(0, shield.length(), BackgroundColorSpan.class).length);
    // While routing, the three telemetry slots switch from the free-ride TRIP set to DIST, TIME
    // and ETA.
    assertEquals("DIST", text(a, R.id.cockpit_telemetry_primary_label));
    assertEquals("TIME", text(a, R.id.cockpit_telemetry_secondary_label));
    assertEquals("ETA", text(a, R.id.cockpit_telemetry_tertiary_label));
    assertNotEquals("--", text(a, R.id.cockpit_telemetry_primary));
    assertEquals(View.VISIBLE, a.findViewById(R.id.nav_top_stop).getVisibility());

    MapScreen.idle(1000);
    // At the roundabout with bearing 270 the lane strip is gone. The lanes were given only for Via
    // Roma.
    MapScreen.fix(45.01, 6.999, 20, 270);
    assertEquals(View.GONE, a.findViewById(R.id.lanes).getVisibility());

    // Cancelling returns the bar to the free-ride NOW label and TRIP counters.
    RoutingController.get().cancel();
    assertEquals("NOW", text(a, R.id.next_street_label));
    assertEquals("TRIP", text(a, R.id.cockpit_telemetry_primary_label));
  }

  @Test
  public void inlineSearchFindsPlacesAndPinsThePickedOneOnTheMap() throws Exception
  {
    // Both POIs match "shell". Shell Bar lies far to the north-east of the rider.
    MapScreen.mapData("poi|fuel|Shell Roma|45.005|7.001", "poi|eat|Shell Bar|45.2|7.3");
    MwmActivity a = MapScreen.start();
    View box = a.findViewById(R.id.nav_top_inline_search_container);
    AutoCompleteTextView input = a.findViewById(R.id.nav_top_inline_search_input);
    MapScreen.fix(45.0, 7.0, 10, 0);
    // At 10 m/s the search button does not open the inline box.
    a.findViewById(R.id.nav_top_search).performClick();
    assertEquals("blocked while moving", View.GONE, box.getVisibility());

    MapScreen.idle(1000);
    // A second later a standing fix lifts the block.
    MapScreen.fix(45.0, 7.0, 0, 0);
    a.findViewById(R.id.nav_top_search).performClick();
    assertEquals(View.VISIBLE, box.getVisibility());
    input.setText("shell");
    MapScreen.idle(300);
    // After 300 ms the suggestion adapter holds both matches, each written as name, dash,
    // category.
    assertEquals(2, input.getAdapter().getCount());
    assertEquals("Shell Bar — eat", input.getAdapter().getItem(1));
    // The listener is invoked directly with position 1. Picking Shell Bar centres the map on its
    // latitude, 45.2.
    input.getOnItemClickListener().onItemClick(null, input, 1, 1);
    MapScreen.idle(100);
    assertEquals(View.GONE, box.getVisibility());
    assertEquals(45.2, Framework.nativeGetScreenRectCenter()[0], 1e-9);

    a.findViewById(R.id.nav_top_search).performClick();
    input.setText("roma");
    // The search key with no suggestion picked still centres the map, here on the only match,
    // Shell Roma at 45.005.
    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    MapScreen.idle(300);
    assertEquals(45.005, Framework.nativeGetScreenRectCenter()[0], 1e-9);

    List<SearchResult> heard = new ArrayList<>();
    // Records the first result of every batch, to prove that none arrive once the box is closed.
    SearchListener ear = new SearchListener()
    {
      @Override
      public void onResultsUpdate(SearchResult[] results, long timestamp)
      {
        heard.add(results[0]);
      }

      @Override
      public void onResultsEnd(long timestamp) {}
    };
    SearchEngine.INSTANCE.addListener(ear);
    a.findViewById(R.id.nav_top_search).performClick();
    input.setText("bar");
    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // Closing right after the search key, before any idle, must drop the pending query. The
    // assertions below require the listener to hear nothing and the box to be GONE.
    a.findViewById(R.id.nav_top_inline_search_close).performClick();
    MapScreen.idle(300);
    SearchEngine.INSTANCE.removeListener(ear);
    assertTrue(heard.isEmpty());
    assertEquals(View.GONE, box.getVisibility());
  }

  @Test
  public void stopCancelsTheRouteAndVoiceOpensTheSpeechSettings()
  {
    MwmActivity a = MapScreen.start();
    // A vehicle route from my position to a point 0.01° north, started at once.
    RoutingController.get().buildAndAutoStart(MapObject.createMapObject(MapObject.MY_POSITION, "", "", 45.0, 7.0),
        MapObject.createMapObject(MapObject.POI, "", "", 45.01, 7.0), Router.Vehicle);
    MapScreen.idle(100);
    assertTrue(RoutingController.get().isNavigating());
    // The stop button both ends navigation and hides itself.
    a.findViewById(R.id.nav_top_stop).performClick();
    assertFalse(RoutingController.get().isNavigating());
    assertEquals(View.GONE, a.findViewById(R.id.nav_top_stop).getVisibility());

    a.getNavigationController().onTtsVoiceSettingsClicked();
    // The voice button opens the platform's text-to-speech settings via this intent action.
    assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test
  public void messagesHazardsSpeedLimitAndMenuHidingShowOnTheBar() throws Exception
  {
    MapScreen.mapData("road|Via Roma|50|1|0|45.0,7.0 45.01,7.0");
    MwmActivity a = MapScreen.start();
    MapScreen.fix(45.001, 7.0, 0, 0);
    // Waits until the street is known, so the temporary message has a street text to fall back to.
    await(a, R.id.street, "Via Roma");
    NavigationController bar = a.getNavigationController();

    // The message stays for 2000 ms. After 2100 ms the street text is back.
    NavigationController.showTemporaryNowMessage("Hello", 2000);
    assertEquals("Hello", text(a, R.id.street));
    MapScreen.idle(2100);
    assertEquals("Via Roma", text(a, R.id.street));

    bar.setHazardAlert(NavigationController.HazardType.SPEED_CAMERA, 350);
    assertEquals(View.VISIBLE, a.findViewById(R.id.cockpit_hazard_box).getVisibility());
    // The hazard distance is shown with a space before the unit.
    assertEquals("350 m", text(a, R.id.cockpit_hazard_dist));
    ImageView icon = a.findViewById(R.id.cockpit_hazard_icon);
    assertEquals(R.drawable.ic_hazard_speed_camera, shadowOf(icon.getDrawable()).getCreatedFromResId());
    bar.clearHazardAlert();
    assertEquals(View.GONE, a.findViewById(R.id.cockpit_hazard_box).getVisibility());

    CombinedSpeedView speed = a.findViewById(R.id.nav_speed_limit);
    // Child 1 of the speed view is the limit sign. A null limit and shape hide it.
    bar.setFreeRideSpeedLimit(80, Shape.Square);
    assertEquals(View.VISIBLE, speed.getChildAt(1).getVisibility());
    assertEquals(Shape.Square, speed.getShape());
    bar.setFreeRideSpeedLimit(null, null);
    assertEquals(View.GONE, speed.getChildAt(1).getVisibility());

    // Each flag hides its own part for a menu, and false brings it back.
    bar.setTurnContainerHiddenForMenu(true);
    bar.setPortraitTelemetryHiddenForMenu(true);
    assertEquals(View.GONE, a.findViewById(R.id.nav_next_turn_container).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.cockpit_telemetry_widget).getVisibility());
    bar.setTurnContainerHiddenForMenu(false);
    bar.setPortraitTelemetryHiddenForMenu(false);
    assertEquals(View.VISIBLE, a.findViewById(R.id.nav_next_turn_container).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.cockpit_telemetry_widget).getVisibility());

    // The cockpit layout flags live in their own preference file. The static notify call makes the
    // bar apply the trip box's new flag.
    a.getSharedPreferences("cockpit_layout_prefs", Context.MODE_PRIVATE).edit().putBoolean("visible_trip", false).apply();
    NavigationController.notifyCockpitLayoutChanged();
    assertEquals(View.GONE, a.findViewById(R.id.nav_telemetry_trip_container).getVisibility());
  }

  @Test
  public void tunnelNavigationDeadReckonsThroughABlackoutAndHandsBackToGps() throws Exception
  {
    MapScreen.mapData("road|Galleria|80|0|1|45.0,7.0 45.05,7.0");
    MwmActivity a = MapScreen.start();
    // Three fixes 0.0002° apart at 20 m/s, the last at 45.0004, on the road.
    for (int i = 0; i < 3; i++)
    {
      MapScreen.fix(45.0 + i * 0.0002, 7.0, 20, 0);
      MapScreen.idle(1000);
    }
    // 2.5 s without a fix is enough for the street slot to show the tunnel message.
    MapScreen.idle(2500);
    assertEquals(a.getString(R.string.tunnel_navigation_active), text(a, R.id.street));
    MapScreen.idle(2000);
    // on at 20 m/s from 2.2 s to 5.5 s after the last fix
    Location reckoned = MwmApplication.from(a).getLocationHelper().getSavedLocation();
    assertEquals("tunnel_dr", reckoned.getProvider());
    // 3.3 s at 20 m/s is 66 m. At 111 200 m per degree of latitude that becomes degrees, with 6 m
    // of slack.
    assertEquals(45.0004 + 66 / 111_200.0, reckoned.getLatitude(), 6 / 111_200.0);

    // A real GPS fix ahead of the reckoned point ends dead reckoning within a second.
    send(at(45.002, 7.0, 20));
    MapScreen.idle(1000);
    assertEquals(LocationManager.GPS_PROVIDER, MwmApplication.from(a).getLocationHelper().getSavedLocation().getProvider());
  }
}
