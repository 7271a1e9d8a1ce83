/*
 * Checks that choosing a motorcycle profile through the POI layer controller sets both the
 * router's profile and the active POI tab. It also checks that enum ordinals round-trip through
 * valueOf, and that the router set is the one rendered. Config is initialised before each test so
 * settings start from their defaults.
 */
package app.quadetix.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.maplayer.PoiLayerController;
import app.quadetix.sdk.util.Config;

@RunWith(RobolectricTestRunner.class)
public class RouterTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();

  @Before
  public void setUp()
  {
    Config.init(mContext);
  }

  @Test
  public void motorcycleProfileChoiceSetsTheRouterProfileAndItsPoiTab()
  {
    // With no choice made, the profile is Fast.
    assertEquals(Router.MotorcycleProfile.Fast, Router.getMotorcycleProfile());
    // Profile types are the POI tabs FAST, TOURING, CURVY, OFFROAD, ENDURO.
    final Router.MotorcycleProfile[] tabs = {Router.MotorcycleProfile.Fast, Router.MotorcycleProfile.Touring,
        Router.MotorcycleProfile.Curvy, Router.MotorcycleProfile.Offroad, Router.MotorcycleProfile.HardEnduro};
    // Each profile in tabs selects the POI tab at its index, from Fast at 0 to HardEnduro at 4.
    for (int tab = 0; tab < tabs.length; tab++)
    {
      PoiLayerController.applyMotorcycleProfileEnvironment(mContext, tabs[tab].getType());
      assertEquals(tabs[tab], Router.getMotorcycleProfile());
      assertEquals(tab, PoiLayerController.getActivePoiProfile(mContext));
    }
    // Short has no tab of its own and falls back to tab 0.
    PoiLayerController.applyMotorcycleProfileEnvironment(mContext, Router.MotorcycleProfile.Short.getType());
    assertEquals(Router.MotorcycleProfile.Short, Router.getMotorcycleProfile());
    assertEquals(0, PoiLayerController.getActivePoiProfile(mContext));
  }

  @Test
  public void ordinalsSavedByTheSettingsScreenReadBack()
  {
    // valueOf(ordinal) must return the same constant for every value, since stored ordinals are
    // read back this way.
    for (Router router : Router.values())
      assertEquals(router, Router.valueOf(router.ordinal()));
    for (Router.MotorcycleProfile profile : Router.MotorcycleProfile.values())
      assertEquals(profile, Router.MotorcycleProfile.valueOf(profile.ordinal()));
  }

  @Test
  public void routerSetIsTheOneRendered()
  {
    // Motorcycle is rendered until Router.set chooses another router.
    assertEquals(Router.Motorcycle, Router.getRender());
    Router.set(Router.Pedestrian);
    assertEquals(Router.Pedestrian, Router.getRender());
  }
}
