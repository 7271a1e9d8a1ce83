/*
 * Opens SettingsActivity the way the map screen does and checks its rows through the shared
 * helpers in MapScreen and SettingsTest. The title and a section heading must be readable on the
 * window colour, and switches and a list dialog must set Config values. Two rows must open their
 * dialogs, and one must reset the trip statistics.
 */
package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings list's rows reach the cockpit's dialogs and actions that have no other way in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest
{
  private static SettingsActivity open()
  {
    // The map screen starts settings through an intent, which is captured and used to build and
    // set up the real activity.
    MwmActivity map = MapScreen.start();
    map.onSettingsOptionSelected();
    return Robolectric.buildActivity(SettingsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
  }

  @Test
  public void listIsReadableUnderItsTitleAndSetsTheRidingSwitches()
  {
    SettingsActivity settings = open();
    View screen = settings.getWindow().getDecorView();
    // The window background colour that the headings' text is checked against.
    int window = settings.getColor(R.color.bg_window);
    assertTrue(MapScreen.readable(MapScreen.find(screen, settings.getString(R.string.settings)), window));
    assertTrue(MapScreen.readable(MapScreen.find(screen, settings.getString(R.string.driving_options_title)), window));

    // After the switch row is opened, Config reads the option as on.
    SettingsTest.openRow(settings, "speed_adaptive_volume");
    assertTrue(Config.isSpeedAdaptiveVolumeEnabled());
    // This row opens a list dialog, and clicking item 2 then idling stores 2.
    SettingsTest.openRow(settings, "sunlight_mono_mode");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
    MapScreen.idle(0);
    assertEquals(2, Config.getSunlightMonochromeMode());
    SettingsTest.openRow(settings, "route_weather_allow_roaming");
    assertTrue(Config.isRouteWeatherRoamingAllowed());
  }

  @Test
  public void rowsOpenTheirDialogsAndTheTripReset()
  {
    SettingsActivity settings = open();

    // The cockpit layout dialog is recognised by its RESET text and the backup dialog by its
    // restore action.
    SettingsTest.openRow(settings, "pref_customize_cockpit_layout_title");
    assertNotNull(MapScreen.find(MapScreen.dialog(), "RESET"));
    SettingsTest.openRow(settings, "pref_full_cockpit_backup_title");
    assertNotNull(MapScreen.find(MapScreen.dialog(), settings.getString(R.string.backup_action_restore)));

    // Non-zero stats are saved first so that the reset shows as zero distance and zero drive time.
    Config.saveTripStats(12_000, 60_000, 30_000, System.currentTimeMillis());
    SettingsTest.openRow(settings, "pref_trip_reset_now");
    assertEquals(0.0, Config.getTripDistanceMeters(), 0);
    assertEquals(0L, Config.getTripDriveDurationMs());
  }
}
