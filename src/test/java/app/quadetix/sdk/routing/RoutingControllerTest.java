/*
 * Builds GPX routes through the shared RoutingController and checks the listener events,
 * navigation state and active route points. Rider positions are fed in through the app's location
 * helper. A build request returns at once, but completion and the built and started events follow
 * only once the main looper runs. Two tests load the map data from MapDataLookupTest so that
 * streets, fuel stations and the mountain pass lie along the route's geometry.
 */
package app.quadetix.sdk.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.MapDataLookupTest;
import app.quadetix.sdk.Router;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutingControllerTest
{
  /** North 1.1 km from (45.0, 7.0), a right turn, then east 0.8 km. */
  private static final double[] LATS = {45.0, 45.005, 45.01, 45.01, 45.01};
  private static final double[] LONS = {7.0, 7.0, 7.0, 7.005, 7.01};

  /**
   * Event names in the order the listener hears them; the tests compare the whole list.
   */
  private final List<String> mEvents = new ArrayList<>();
  private final RoutingController.Listener mListener = new RoutingController.Listener()
  {
    @Override
    public void onRouteBuilt(Router router) { mEvents.add("built"); }

    @Override
    public void onNavigationStarted(Router router) { mEvents.add("started"); }

    @Override
    public void onNavigationCancelled() { mEvents.add("cancelled"); }

    @Override
    public void onRouteBuildError() { mEvents.add("error"); }
  };

  private static void ride(double lat, double lon)
  {
    Location fix = new Location("gps");
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setSpeed(15);
    MwmApplication.from(RuntimeEnvironment.getApplication()).getLocationHelper().onLocationUpdated(fix);
  }

  @Test
  public void gpxRouteBuildsThenNavigatesUntilCancelled()
  {
    RoutingController rc = RoutingController.get();
    rc.addListener(mListener);
    int[] stops = {0};
    // Counts calls of the simulation stop hook, which cancel must trigger exactly once.
    RoutingController.setSimulationStopHook(() -> stops[0]++);

    // With both flags false, the route keeps the five given points.
    assertTrue(rc.buildGpxRouteAndAutoStart(LATS, LONS, false, false));
    assertTrue(rc.isBuilding());
    assertTrue(rc.isPlanning());
    // The build finishes only when the main looper runs, and navigation along the track has then
    // started.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rc.isNavigating());
    assertTrue(rc.isFollowingTrack());
    assertEquals(List.of("built", "started"), mEvents);
    // Points come back as interleaved latitude and longitude values, so five points give 10
    // values.
    assertEquals(10, Framework.nativeGetActiveRoutePoints().length);

    // Cancelling clears the active route, leaves both planning and navigation, reports cancelled
    // and calls the simulation stop hook once.
    rc.cancel();
    assertFalse(rc.isNavigating() || rc.isPlanning());
    assertNull(Framework.nativeGetActiveRoutePoints());
    assertEquals(List.of("built", "started", "cancelled"), mEvents);
    assertEquals(1, stops[0]);
  }

  @Test
  public void routeWithoutLengthIsABuildError()
  {
    RoutingController rc = RoutingController.get();
    rc.addListener(mListener);
    // A single point is refused at once and fires no event.
    assertFalse(rc.buildGpxRouteAndAutoStart(new double[] {45.0}, new double[] {7.0}, false, false));
    // Two equal points are accepted but give a route with no length, so the build fails on the
    // looper with only an error event.
    rc.buildGpxRouteAndAutoStart(new double[] {45.0, 45.0}, new double[] {7.0, 7.0}, false, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rc.isErrorEncountered());
    assertFalse(rc.isNavigating());
    assertEquals(List.of("error"), mEvents);
  }

  @Test
  public void reversedJoinStartsAtTheRiderAndItsNearestPoint()
  {
    // The rider is about 14 m from the route's second point (45.005, 7.0).
    ride(45.0051, 7.0001);
    RoutingController.get().buildGpxRouteAndAutoStart(LATS, LONS, true, true);
    shadowOf(Looper.getMainLooper()).idle();
    // With both flags set, the route starts at the rider, joins at the nearest route point and
    // runs back to the first point; the points after the join are dropped.
    assertArrayEquals(new double[] {45.0051, 7.0001, 45.005, 7.0, 45.0, 7.0}, Framework.nativeGetActiveRoutePoints(), 1e-9);
  }

  @Test
  public void followingInfoComesFromTheGeometryAndPosition() throws Exception
  {
    MapDataLookupTest.writeMapData();
    RoutingController rc = RoutingController.get();
    rc.buildGpxRouteAndAutoStart(LATS, LONS, false, false);
    shadowOf(Looper.getMainLooper()).idle();
    // At 45.007 the rider is 0.003 deg of latitude, about 334 m, short of the right turn at 45.01.
    ride(45.007, 7.0);

    RoutingInfo info = rc.getCachedRoutingInfo();
    assertEquals(CarDirection.TurnRight, info.carDirection);
    assertEquals(PedestrianTurnDirection.TurnRight, info.pedestrianDirection);
    // Street names come from the map data: the rider is on Via Roma, and the leg after the turn is
    // Galleria.
    assertEquals("Via Roma", info.currentStreet);
    assertEquals("Galleria", info.nextStreet);
    // 334 m to the turn plus 787 m east at the route's 60 km/h.
    assertEquals(1121 / (60 / 3.6), info.totalTimeInSeconds, 2);

    // From 45.007 heading north, the route's turn is about 334 m ahead and 90 deg sharp.
    int[] curve = Framework.nativeGetSharpCurveWarning(45.007, 7.0, 15, 0);
    assertEquals(2, curve[0]);
    assertEquals(334, curve[1], 3);
    assertEquals(90, curve[2], 1);
    assertEquals(0, curve[3]);
    // From 45.0 the turn is about 1112 m ahead, so no warning is given.
    assertNull("beyond 500 m", Framework.nativeGetSharpCurveWarning(45.0, 7.0, 15, 0));

    ride(45.01, 7.009);
    // The point 45.01, 7.009 is about 79 m from the route's end, and arrival is reported there.
    assertEquals(CarDirection.ReachedYourDestination, rc.getCachedRoutingInfo().carDirection);

    // Agip lies at 0.56 km, Shell at 1.5 km; with a 1 km range the stop is Agip and the longest gap 0.9 km.
    String[] fuel = Framework.nativeAnalyzeActiveRouteFuel(1).split("\\|");
    assertEquals("1.9", fuel[0]);
    assertEquals("0.9", fuel[1]);
    assertEquals("1", fuel[3]);
    assertEquals("Agip", fuel[5]);
    // Colle lies about 1.7 km along the route: 1112 m north plus 0.008 deg of longitude east,
    // about 630 m. Its 2100 is reported against 1500 but not against 2500.
    assertTrue(Framework.nativeCheckActiveRouteSeasonalClosure(1500).startsWith("2100|1.7|Colle|45.0101"));
    assertNull(Framework.nativeCheckActiveRouteSeasonalClosure(2500));
  }

  @Test
  public void closestPoiStartsARouteOrBecomesAStop() throws Exception
  {
    MapDataLookupTest.writeMapData();
    RoutingController rc = RoutingController.get();
    // There is no parking point in the map data, so null comes back and no route is started.
    assertNull(rc.routeToClosestPoiCategory("category_parking", 45.0, 7.0));

    // The prefixed category is accepted. The empty answer comes with navigation pending until the
    // looper runs.
    assertEquals("", rc.routeToClosestPoiCategory("category_fuel", 45.0, 7.0));
    assertTrue(rc.isAutoStartNavigationPending());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rc.isNavigating());
    // The route runs from the given position straight to Agip, the nearest fuel station.
    assertArrayEquals(new double[] {45.0, 7.0, 45.005, 7.0001}, Framework.nativeGetActiveRoutePoints(), 1e-9);

    // A second call while navigating, without the prefix and from beside Shell, adds Shell as a
    // stop before the existing destination rather than replacing it.
    rc.routeToClosestPoiCategory("fuel", 45.0101, 7.0049);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rc.isNavigating());
    assertArrayEquals(new double[] {45.0, 7.0, 45.0101, 7.005, 45.005, 7.0001}, Framework.nativeGetActiveRoutePoints(),
                      1e-9);
  }
}
