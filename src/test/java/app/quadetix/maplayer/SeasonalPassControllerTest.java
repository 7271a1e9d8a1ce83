/*
 * Checks the winter closure warning for a route that climbs over a mountain pass. The map data
 * holds two passes, and a route is built over both. The test fixes the controller's date through
 * reflection, then checks the snackbar text and the speech log. A separate test pins down the
 * calendar edges of the winter season.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The winter closure warning for a route over a high mountain pass. */
@RunWith(RobolectricTestRunner.class)
public class SeasonalPassControllerTest
{
  /**
   * Colle lies 0.18° north of the start, and 0.18 × 111.2 km ≈ 20 km, which matches "in 20 km".
   * Basso, at 1200 m, never appears in the expected output.
   */
  private static final String WARNING = "Colle (2100 m) in 20 km may be closed for the season";

  @Test
  public void routeOverAHighPassInWinterIsWarnedOfUnlessSwitchedOff() throws Exception
  {
    MapScreen.mapData("pass|Colle|2100|45.18|7.0", "pass|Basso|1200|45.1|7.0");
    MwmActivity activity = MapScreen.start();
    ShadowTextToSpeech voice = MapScreen.voice();
    // 21 May falls outside the season, so the first route must stay silent.
    today(activity, 5, 21);
    route();
    today(activity, 1, 15);
    route();
    assertEquals(WARNING, ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text))
        .getText().toString());
    // With the warning switched off, a third route adds no speech. The spoken list therefore holds
    // the January warning only once.
    Config.setSeasonalPassWarningEnabled(false);
    route();
    assertEquals(Arrays.asList(WARNING), voice.getSpokenTextList());
  }

  @Test
  public void winterRunsFromNovemberTo20May()
  {
    // The season runs from 1 November to 20 May inclusive. The cases here are 21 May and 31
    // October just outside it, and 1 November, 30 April and 20 May inside.
    assertTrue(SeasonalPassController.Companion.isWinterPassSeason(11, 1));
    assertTrue(SeasonalPassController.Companion.isWinterPassSeason(4, 30));
    assertTrue(SeasonalPassController.Companion.isWinterPassSeason(5, 20));
    assertFalse(SeasonalPassController.Companion.isWinterPassSeason(5, 21));
    assertFalse(SeasonalPassController.Companion.isWinterPassSeason(10, 31));
  }

  /** The day the map screen's pass warning takes for today. */
  private static void today(MwmActivity activity, int month, int day) throws Exception
  {
    // The controller instance lives in a private field of the activity. Its date source is swapped
    // for a lambda that returns a fixed month and day.
    Field controller = MwmActivity.class.getDeclaredField("mSeasonalPassController");
    Field date = SeasonalPassController.class.getDeclaredField("dateProvider");
    controller.setAccessible(true);
    date.setAccessible(true);
    date.set(controller.get(activity),
        (SeasonalPassController.DateProvider) () -> new SeasonalPassController.CalendarDate(month, day));
  }

  /** A route north from 45.0, 7.0 over both passes (at 20 km and 11 km), then east. */
  private static void route()
  {
    // The latitudes and longitudes are given as parallel arrays: north to 45.3, then 0.01° east.
    RoutingController.get().buildGpxRouteAndAutoStart(new double[] {45.0, 45.3, 45.3},
        new double[] {7.0, 7.0, 7.01}, false, false);
    // `idle(0)` runs the main-thread tasks already queued, and `settle` then lets any further work
    // finish.
    MapScreen.idle(0);
    MapScreen.settle();
  }
}
