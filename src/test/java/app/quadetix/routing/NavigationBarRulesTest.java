/*
 * Covers the navigation bar's underlying rules. These are trip auto-reset by age, which long-press
 * resets re-arm the trip latch, and when fixes count as moving. It also covers Cyrillic street
 * names and the search result limit. Every test first runs the shared setup of NavigationBarTest
 * and reuses its fix and text helpers. Stored trip stats and preferences are written before the
 * screen starts, so the first display reflects them.
 */
package app.quadetix.routing;

import static app.quadetix.routing.NavigationBarTest.at;
import static app.quadetix.routing.NavigationBarTest.await;
import static app.quadetix.routing.NavigationBarTest.rideNorth;
import static app.quadetix.routing.NavigationBarTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.AutoCompleteTextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the navigation bar's jobs rest on: trip counting and resets, street names, search results. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarRulesTest
{
  @Before
  public void newProcess() throws Exception
  {
    // The same fresh-process setup as NavigationBarTest runs before each test.
    new NavigationBarTest().newProcess();
  }

  @Test
  public void storedTripIsKeptUntilTheAutoResetIntervalHasPassed()
  {
    // The stored trip's last reset is 25 hours old.
    long dayAgo = System.currentTimeMillis() - 25 * 3_600_000L;
    Config.saveTripStats(5000, 60_000, 0, dayAgo);
    MwmApplication.prefs(RuntimeEnvironment.getApplication()).edit().putInt("trip_auto_reset_hours", 48).apply();
    MwmActivity a = MapScreen.start();
    // 5000 m shows as 3.1 because the display is in miles: 5000 / 1609.344 ≈ 3.11.
    assertEquals("3.1", text(a, R.id.cockpit_telemetry_primary));
    assertEquals("01:00", text(a, R.id.cockpit_telemetry_secondary));

    // Lowering the interval to 24 h makes the 25 h old trip due, and the reset takes effect within
    // a second.
    MwmApplication.prefs(a).edit().putInt("trip_auto_reset_hours", 24).apply();
    MapScreen.idle(1000);
    assertEquals("0.0", text(a, R.id.cockpit_telemetry_primary));
    assertEquals("00:00", text(a, R.id.cockpit_telemetry_secondary));
    assertEquals(0, Config.getTripDistanceMeters(), 0);
    // The reset time moves to now, not to the old time plus the interval.
    assertTrue(Config.getTripLastResetEpochMs() > dayAgo + 24 * 3_600_000L);
  }

  @Test
  public void resetsReArmTheTripOnlyWhenNothingIsLeftCountedAndNotWhileNavigating()
  {
    MwmActivity a = MapScreen.start();
    rideNorth(45.0, 6);
    assertTrue(TripTriggerHelper.isTripStartedLatched(a));
    a.findViewById(R.id.nav_telemetry_trip_container).performLongClick();
    // Resetting only the trip container leaves the drive count, so the latch stays closed.
    assertTrue("DRIVE still counts", TripTriggerHelper.isTripStartedLatched(a));
    a.findViewById(R.id.nav_telemetry_drive_container).performLongClick();
    assertFalse(TripTriggerHelper.isTripStartedLatched(a));

    rideNorth(45.001, 6);
    RoutingController.get().buildAndAutoStart(MapObject.createMapObject(MapObject.MY_POSITION, "", "", 45.0, 7.0),
        MapObject.createMapObject(MapObject.POI, "", "", 45.01, 7.0), Router.Vehicle);
    MapScreen.idle(100);
    // While navigating, the long press on the drive container is not handled.
    assertFalse(a.findViewById(R.id.nav_telemetry_drive_container).performLongClick());
    RoutingController.get().cancel();
    // The refused reset left the drive time counted.
    assertNotEquals("00:00", text(a, R.id.cockpit_telemetry_secondary));
  }

  @Test
  public void tripCountingStartsAfterThreeMovingFixesEachWithAKnownSpeed()
  {
    MwmActivity a = MapScreen.start();
    LocationHelper gps = MwmApplication.from(a).getLocationHelper();
    long t = System.currentTimeMillis();
    gps.onLocationUpdated(fix(45.0, 10, t));
    gps.onLocationUpdated(fix(45.0001, 10, t + 1000));
    // too soon after the last fix to derive a speed: the old one is no moving fix
    gps.onLocationUpdated(fix(45.00012, -1, t + 1200));
    assertFalse(TripTriggerHelper.isTripStartedLatched(a));
    // fixes without a speed, 11 m and 1 s apart, ride at 11 m/s
    for (int i = 1; i <= 3; i++)
      gps.onLocationUpdated(fix(45.00012 + i * 0.0001, -1, t + 1200 + i * 1000));
    // The latch closes only after three fixes whose speed is derived from distance over time.
    assertTrue(TripTriggerHelper.isTripStartedLatched(a));
  }

  /** A fix at (lat, 7.0) taken at time t; a negative speed means none. */
  private static Location fix(double lat, float speedMps, long t)
  {
    Location l = at(lat, 7.0, speedMps);
    // `removeSpeed` clears the speed flag, so any speed must come from position and time.
    if (speedMps < 0)
      l.removeSpeed();
    // The time is set explicitly because derived speeds depend on the gap between fix times.
    l.setTime(t);
    return l;
  }

  @Test
  @org.robolectric.annotation.Config(qualifiers = "ru")
  public void cyrillicStreetNamesStayInACyrillicLocale() throws Exception
  {
    MapScreen.mapData("road|Улица Мира|50|1|0|45.0,7.0 45.01,7.0");
    MwmActivity a = MapScreen.start();
    MapScreen.fix(45.001, 7.0, 0, 0);
    // The name is shown in Cyrillic as stored, with no transliteration.
    assertEquals("Улица Мира", await(a, R.id.street, "Улица Мира"));
  }

  @Test
  public void searchListsAtMostEightResultsAndNeedsTwoLetters() throws Exception
  {
    String[] pois = new String[10];
    for (int i = 0; i < pois.length; i++)
      pois[i] = "poi|fuel|Station " + i + "|45.0" + i + "|7.0";
    MapScreen.mapData(pois);
    MwmActivity a = MapScreen.start();
    a.findViewById(R.id.nav_top_search).performClick();
    AutoCompleteTextView input = a.findViewById(R.id.nav_top_inline_search_input);
    input.setText("station");
    MapScreen.idle(300);
    // Ten matches are cut to eight.
    assertEquals(8, input.getAdapter().getCount());
    input.setText("s");
    MapScreen.idle(300);
    // A single letter yields no results.
    assertEquals(0, input.getAdapter().getCount());
  }
}
