/*
 * Drives the app's LocationHelper through Robolectric's shadow location manager and checks where
 * fixes go: to listeners, the saved location, the engine's position and screen centre, and a hook
 * for real fixes. setUp grants fine location, enables the GPS provider and starts the helper
 * before adding the recording listener. gpsFix advances the main looper's clock past a second
 * before each GPS fix. Dead-reckoning and ride-simulation fixes are injected straight into the
 * helper.
 */
package app.quadetix.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest
{
  /**
   * Every location the helper passes to its listeners, in the order it arrives.
   */
  private final List<Location> mHeard = new ArrayList<>();
  private LocationHelper mHelper;
  private ShadowLocationManager mGps;

  @Before
  public void setUp()
  {
    Application app = RuntimeEnvironment.getApplication();
    // The permission and the enabled provider are in place before start() is called.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    mGps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    mGps.setLocationEnabled(true);
    mGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    mHelper = MwmApplication.from(app).getLocationHelper();
    mHelper.start();
    mHelper.addListener(mHeard::add);
  }

  private static Location fix(String provider, double lat, float accuracy)
  {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(7.0);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis());
    // Taking elapsed realtime from the shadow clock keeps the fix's age in line with the looper's
    // time.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  /** A GPS fix a second after the last (the helper asks for one a second). */
  private void gpsFix(Location l)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    // The timestamp is set again after the clock advance; otherwise the fix would be 1.1 s old
    // when sent.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    send(l);
  }

  private void send(Location l)
  {
    mGps.simulateLocation(l);
    // Idling the main looper delivers the simulated fix to the helper before the test checks the
    // result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void gpsFixesReachListenersTheSavedLocationAndTheEngine()
  {
    gpsFix(fix(LocationManager.GPS_PROVIDER, 45.0, 5));
    assertEquals(1, mHeard.size());
    assertEquals(45.0, mHelper.getSavedLocation().getLatitude(), 0);
    assertEquals(45.0, mHelper.getMyPosition().getLat(), 0);
    // The screen starts centred on (0, 0). One mode switch makes the next fix move the centre to
    // that fix's 45.1.
    Framework.nativeSetViewportCenter(0, 0, 16);
    app.quadetix.sdk.location.LocationState.nativeSwitchToNextMode();
    gpsFix(fix(LocationManager.GPS_PROVIDER, 45.1, 5));
    assertEquals(45.1, Framework.nativeGetScreenRectCenter()[0], 1e-9);
  }

  @Test
  public void hookSeesPoorRealFixesThatDeadReckoningKeepsFromListeners()
  {
    List<Location> hooked = new ArrayList<>();
    mHelper.setRealLocationHook(hooked::add);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    mHelper.onSyntheticLocationUpdated(fix("tunnel_dr", 45.0, 8));
    // The poor 60 m GPS fix is sent at the same moment as the 8 m dead-reckoning fix. The hook
    // sees it, but listeners heard only the synthetic fix, which stays the saved location.
    send(fix(LocationManager.GPS_PROVIDER, 45.2, 60));
    assertEquals(1, hooked.size());
    assertEquals(1, mHeard.size());
    assertEquals("tunnel_dr", mHelper.getSavedLocation().getProvider());

    Location good = fix(LocationManager.GPS_PROVIDER, 45.3, 10);
    // A 10 m fix a second later reaches the listeners as their second location and the hook as its
    // second.
    gpsFix(good);
    assertEquals(45.3, mHeard.get(1).getLatitude(), 0);
    assertEquals(2, hooked.size());
  }

  @Test
  public void rideSimulationIgnoresRealFixesButTakesInjectedOnes()
  {
    mHelper.setRideSimulating(true);
    // While ride simulation is on, real GPS fixes reach no listener.
    gpsFix(fix(LocationManager.GPS_PROVIDER, 45.0, 5));
    assertTrue(mHeard.isEmpty());
    // A fix from the simulator provider is still taken and becomes the saved location.
    mHelper.onLocationUpdated(fix("SRProSimulator", 46.0, 3));
    assertEquals(46.0, mHelper.getSavedLocation().getLatitude(), 0);

    mHelper.setRideSimulating(false);
    gpsFix(fix(LocationManager.GPS_PROVIDER, 45.0, 5));
    // Two locations have been heard: the injected simulator fix, and this GPS fix once simulation
    // is off.
    assertEquals(2, mHeard.size());
  }
}
