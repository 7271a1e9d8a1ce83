package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingOptions;
import app.quadetix.sdk.settings.RoadType;
import app.quadetix.sdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
  /** Taps a row of the settings list, named by its key (a setting's key, or its title's resource name). */
  static void openRow(SettingsActivity settings, String key)
  {
    PreferenceFragmentCompat list = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
        .findFragmentById(R.id.fragment_container);
    list.findPreference(key).performClick();
    settings.getSupportFragmentManager().executePendingTransactions();
  }

  @Test
  public void settingsChangeTheOptionsAndLeavingRebuildsTheRoute()
  {
    MwmActivity map = MapScreen.start();
    // the route alone: the map screen's navigation display is not under test here
    RoutingController.get().removeListener(map);
    int[] builds = {0};
    RoutingController.get().addListener(new RoutingController.Listener()
    {
      @Override
      public void onRouteBuilt(@NonNull Router router)
      {
        builds[0]++;
      }
    });
    RoutingController.get().buildAndAutoStart(MapObject.createMapObject(MapObject.POI, "", "", 45.0, 7.0),
                                              MapObject.createMapObject(MapObject.POI, "", "", 45.1, 7.0), Router.Vehicle);
    MapScreen.idle(100);
    assertEquals(1, builds[0]);

    map.onSettingsOptionSelected();
    Intent intent = shadowOf(map).getNextStartedActivity();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    SettingsTest.openRow(settings.get(), "driving_options_title");
    // the driving options' own toolbar stands in for the list's
    assertFalse(settings.get().getToolbar().isShown());
    boolean seasonal = Config.isSeasonalPassWarningEnabled();
    // the motorcycle, the stored mode, edits the car's avoid options until it has its own
    settings.get().findViewById(R.id.avoid_tolls_btn).performClick();
    settings.get().findViewById(R.id.moto_seasonal_pass_switch).performClick();
    assertTrue(RoutingOptions.hasOption(Router.Vehicle, RoadType.Toll));
    assertEquals(!seasonal, Config.isSeasonalPassWarningEnabled());

    settings.pause().stop();
    MapScreen.idle(100);
    assertEquals(2, builds[0]);
    // a second leave without changes builds nothing
    settings.start().resume().pause().stop();
    MapScreen.idle(100);
    assertEquals(2, builds[0]);
    assertFalse(RoutingOptions.hasOption(Router.Motorcycle, RoadType.Toll));
  }
}
