package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings list's rows reach the cockpit's dialogs and actions that have no other way in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest
{
  @Test
  public void rowsOpenTheirDialogsAndTheTripReset()
  {
    MwmActivity map = MapScreen.start();
    map.onSettingsOptionSelected();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(map).getNextStartedActivity())
        .setup().get();

    SettingsTest.openRow(settings, "pref_customize_cockpit_layout_title");
    assertNotNull(MapScreen.find(MapScreen.dialog(), "RESET"));
    SettingsTest.openRow(settings, "pref_full_cockpit_backup_title");
    assertNotNull(MapScreen.find(MapScreen.dialog(), settings.getString(R.string.backup_action_restore)));

    Config.saveTripStats(12_000, 60_000, 30_000, System.currentTimeMillis());
    SettingsTest.openRow(settings, "pref_trip_reset_now");
    assertEquals(0.0, Config.getTripDistanceMeters(), 0);
    assertEquals(0L, Config.getTripDriveDurationMs());
  }
}
