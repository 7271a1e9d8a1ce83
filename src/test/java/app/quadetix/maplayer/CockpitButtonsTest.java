/*
 * Checks three map-screen controls through location fixes, taps and touches: the hazard report
 * with its warning ahead and a later vote, the rain lock that filters touches, and the weather
 * widget fed by a local WeatherService. Hazards are read back through LiveCrowdHazardController
 * and its stored preferences. The rain lock gets real touch events dispatched to the activity, so
 * the lock can intercept them, and the widget is polled until its text arrives.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.stubs.WeatherService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The map buttons' hazard report, rain lock and weather widget. */
@RunWith(RobolectricTestRunner.class)
public class CockpitButtonsTest
{
  /**
   * Degrees of latitude per metre, from about 111,195 m per degree; 500 m south of 45.0 is 45.0 −
   * 0.004497.
   */
  private static final double DEG_PER_M = 1 / 111_195.0;

  @Test
  public void reportedHazardIsWarnedAheadAndAskedAboutWhenPassedLater()
  {
    MwmActivity activity = MapScreen.start();
    MapScreen.fix(45.0, 7.0, 0, 0);
    // The compass button opens the hazard report menu; picking Accident stores a hazard at the
    // current fix.
    activity.findViewById(R.id.compass).performClick();
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.hazard_type_accident));
    assertEquals("Accident reported", ShadowToast.getTextOfLatestToast());

    MapScreen.idle(1000);
    // Approaching from 500 m south, the hazard lies ahead, so the box shows the accident icon.
    MapScreen.fix(45.0 - 500 * DEG_PER_M, 7.0, 15, 0);
    ImageView icon = activity.findViewById(R.id.cockpit_hazard_icon);
    assertEquals(R.drawable.ic_hazard_accident, shadowOf(icon.getDrawable()).getCreatedFromResId());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cockpit_hazard_box).getVisibility());

    // Passing it 20 minutes later (the hazard as the report menu stored it, 20 minutes older) asks whether it is
    // still there; "gone" removes it.
    SharedPreferences hazards = activity.getSharedPreferences("live_crowd_hazards", Context.MODE_PRIVATE);
    // The regex swaps the stored string's trailing digits for a time 20 minutes, or 1,200,000 ms,
    // in the past; commit writes it before the next fix.
    hazards.edit().putString("hazards", hazards.getString("hazards", "").replaceFirst("[0-9]+$",
        Long.toString(System.currentTimeMillis() - 20 * 60_000L))).commit();
    MapScreen.idle(1000);
    // Passing within 50 m of the older hazard brings up the vote dialog, and answering no removes
    // the hazard at once.
    MapScreen.fix(45.0 - 50 * DEG_PER_M, 7.0, 15, 0);
    MapScreen.tap(MapScreen.dialog(), activity.getString(R.string.hazard_vote_no));
    assertEquals(activity.getString(R.string.hazard_vote_removed_now), ShadowToast.getTextOfLatestToast());
    Location south = new Location("gps");
    south.setLatitude(45.0 - 500 * DEG_PER_M);
    south.setLongitude(7.0);
    south.setBearing(0);
    // A rider back at 500 m south with bearing 0 finds no hazard ahead.
    assertNull(LiveCrowdHazardController.findUpcomingHazard(south));
  }

  @Test
  @Config(qualifiers = "w360dp-h740dp")
  public void rainLockIgnoresTouchesOutsideItsWhitelistUntilHeld()
  {
    MwmActivity activity = MapScreen.start();
    // The draw scale is read before locking so that zoom touches can be compared with it.
    int zoom = Framework.nativeGetDrawScale();
    activity.findViewById(R.id.btn_rain_lock).performClick();
    TextView banner = activity.findViewById(R.id.rain_lock_banner);
    assertEquals(View.VISIBLE, banner.getVisibility());
    // neither the navigation bar, with the rider's telemetry, nor the Quick-POI wheel lies over the banner
    MapScreen.fix(45.0, 7.0, 10, 0);
    // Rectangles are compared in screen coordinates built by onScreen.
    assertFalse(Rect.intersects(onScreen(activity.findViewById(R.id.navigation_frame)), onScreen(banner)));
    assertFalse(Rect.intersects(onScreen(activity.findViewById(R.id.search_frame)), onScreen(banner)));
    // The lock swallows the zoom-in touch, so the scale is unchanged.
    touch(activity, activity.findViewById(R.id.nav_zoom_in));
    assertEquals(zoom, Framework.nativeGetDrawScale());
    // The hamburger gets through the lock and the dock's vertical scroll shows; it is touched a
    // second time before unlocking.
    touch(activity, activity.findViewById(R.id.cockpit_btn_hamburger));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cockpit_vertical_scroll).getVisibility());
    touch(activity, activity.findViewById(R.id.cockpit_btn_hamburger));

    // Holding the banner releases the lock and hides it; the same zoom touch now raises the scale
    // by one.
    banner.performLongClick();
    assertEquals(View.GONE, banner.getVisibility());
    touch(activity, activity.findViewById(R.id.nav_zoom_in));
    assertEquals(zoom + 1, Framework.nativeGetDrawScale());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void weatherWidgetShowsTheWeatherWhereTheRiderIsOnATap() throws Exception
  {
    // Despite their names, Near at 44.80, 20.46 is about 70 km from the rider's fix at 45.25,
    // 19.8, while Far at 45.27, 19.83 is about 3 km away, and its 25.0 °C is the 25° the widget
    // must show.
    File observations = File.createTempFile("observations", ".csv");
    Files.write(observations.toPath(), ("station,lat,lon,observed_utc,temp_c,condition,wind_kmh\n"
        + "Near,44.80,20.46,2026-05-02T08:00Z,11.6,rain,12\nFar,45.27,19.83,2026-05-02T09:00Z,25.0,clear,5\n")
        .getBytes(StandardCharsets.UTF_8));
    // Port 0 is passed in, and the URL stored below uses the port the service reports.
    WeatherService service = WeatherService.start(0, observations);
    try
    {
      MwmActivity activity = MapScreen.start();
      // Roaming is allowed and the weather URL points at the local service, both committed before
      // the widget is tapped.
      activity.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE).edit()
          .putBoolean("route_weather_allow_roaming", true)
          .putString("route_weather_service_url", "http://127.0.0.1:" + service.getPort() + "/weather").commit();
      TextView widget = activity.findViewById(R.id.btn_toggle_3d);
      MapScreen.fix(45.25, 19.8, 0, 0);
      widget.performClick();
      // Polls up to 200 times, 25 ms apart, about five seconds, because the reply arrives over
      // HTTP while the test waits.
      for (int i = 0; i < 200 && !"25°".equals(widget.getText().toString()); i++)
      {
        Thread.sleep(25);
        MapScreen.idle(0);
      }
      assertEquals("25°", widget.getText().toString());
    }
    finally
    {
      // Runs even when an assertion fails, so the service stops and the temporary CSV is removed.
      service.stop();
      observations.delete();
    }
  }

  private static Rect onScreen(View view)
  {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    // A screen rectangle built from the view's on-screen position and its current size.
    return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
  }

  private static void touch(Activity activity, View view)
  {
    // Touches go through Activity.dispatchTouchEvent, so the rain lock sees them; DOWN and UP at
    // the view's centre, 50 ms apart, make a tap.
    float x = onScreen(view).exactCenterX();
    float y = onScreen(view).exactCenterY();
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    MapScreen.idle(100);
  }
}
