/*
 * Robolectric tests of RouteWeatherController against a WeatherService stub that serves a CSV of
 * station observations. setUp writes two stations and starts the stub with port 0, then reads its
 * port back. It stores the stub's URL under the controller's preference key and puts the current
 * location next to one station. Each test sets a shadowed cellular network, attaches a TextView as
 * the widget and then polls it, running the main looper between sleeps, until the expected
 * temperature appears. tearDown stops the stub and deletes the file, so later tests start with no
 * server and no file left behind.
 */
package app.quadetix.routing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.robolectric.annotation.Config;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.stubs.WeatherService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE") // metric units: degrees Celsius
public class RouteWeatherControllerTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private File mObservations;
  private WeatherService mService;
  private TextView mWidget;

  @Before
  public void setUp() throws Exception
  {
    mObservations = File.createTempFile("observations", ".csv");
    // Near is about 2 km from the location set below and Far about 70 km, so the widget should
    // show Near's 11.6 °C.
    write("station,lat,lon,observed_utc,temp_c,condition,wind_kmh\n"
        + "Near,44.80,20.46,2026-05-02T08:00Z,11.6,rain,12\n"
        + "Far,45.27,19.83,2026-05-02T09:00Z,25.0,clear,5\n", StandardOpenOption.TRUNCATE_EXISTING);
    mService = WeatherService.start(0, mObservations);
    // commit writes synchronously, so the URL is stored before the controller is first asked for.
    mApp.getSharedPreferences(RouteWeatherController.PREFS, Context.MODE_PRIVATE).edit()
        .putString(RouteWeatherController.KEY_SERVICE_URL, "http://127.0.0.1:" + mService.getPort() + "/weather")
        .commit();
    final Location here = new Location("gps");
    here.setLatitude(44.8176);
    here.setLongitude(20.4633);
    // The location goes straight to the app's location helper, which the controller can read
    // without a real provider.
    MwmApplication.from(mApp).getLocationHelper().onLocationUpdated(here);
    mWidget = new TextView(mApp);
  }

  private void setMobileNetwork(boolean roaming)
  {
    final ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
    final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    // The transport is always cellular. Roaming means the NOT_ROAMING capability is simply absent.
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    if (!roaming)
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  @After
  public void tearDown()
  {
    mService.stop();
    mObservations.delete();
  }

  @Test
  public void widgetShowsTheNearestStationsLatestObservationAndTapRefreshesIt() throws Exception
  {
    setMobileNetwork(false);
    final RouteWeatherController controller = RouteWeatherController.getInstance(mApp);
    controller.attachWeatherWidget(mWidget);
    // 11.6 °C rounds to 12°, and the rain condition gives the rain icon.
    awaitText("12°");
    assertEquals(R.drawable.ic_weather_rain,
        shadowOf(mWidget.getCompoundDrawablesRelative()[0]).getCreatedFromResId());

    // Appends a later row for Near. The tap fetches again, so 16.2 rounds to 16° and the icon
    // changes to clear.
    write("Near,44.80,20.46,2026-05-02T11:00Z,16.2,clear,8\n", StandardOpenOption.APPEND);
    controller.onWeatherWidgetClicked();
    awaitText("16°");
    assertEquals(R.drawable.ic_weather_clear_day,
        shadowOf(mWidget.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
  }

  @Test
  public void nothingIsFetchedWhileRoamingUnlessRoamingIsAllowed() throws Exception
  {
    setMobileNetwork(true);
    final RouteWeatherController controller = RouteWeatherController.getInstance(mApp);
    controller.attachWeatherWidget(mWidget);
    controller.onWeatherWidgetClicked();
    // A fixed wait and one looper pass: nothing should appear, so there is no text to poll for.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    // Roaming blocks the fetch, leaving the widget empty and showing a toast instead.
    assertEquals("", mWidget.getText().toString());
    assertEquals(mApp.getString(R.string.route_weather_roaming_blocked), ShadowToast.getTextOfLatestToast());

    // Allowing roaming lets the very same tap fetch Near's 12°.
    mApp.getSharedPreferences(RouteWeatherController.PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean("route_weather_allow_roaming", true).commit();
    controller.onWeatherWidgetClicked();
    awaitText("12°");
  }

  private void write(String text, StandardOpenOption option) throws Exception
  {
    Files.write(mObservations.toPath(), text.getBytes(StandardCharsets.UTF_8), option);
  }

  private void awaitText(String expected) throws Exception
  {
    // Up to 200 rounds of 25 ms, about 5 s, then the assert reports whatever is shown.
    for (int i = 0; i < 200 && !expected.equals(mWidget.getText().toString()); i++)
    {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(expected, mWidget.getText().toString());
  }
}
