/*
 * Starts track recording from the GEAR bar on the map dock and checks that the recording indicator
 * blinks. It then feeds three location fixes, reads the running statistics, stops recording from
 * the indicator and expects one saved track. TrackRecordingService is taken from
 * MapScreen.startedService after the click and is destroyed by the test once the stop request is
 * seen.
 */
package app.quadetix.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.TrackStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** Track recording from the map screen: the GEAR bar's Record item, the recording indicator, the saved track. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingServiceTest
{
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void gearBarRecordsATrackUntilTheIndicatorStopsIt()
  {
    MwmActivity activity = MapScreen.start();
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    activity.findViewById(R.id.cockpit_btn_gear).performClick();
    // The Record item is matched by its content description rather than by visible text.
    View record = findByDescription(activity.findViewById(R.id.cockpit_horizontal_items),
                                    activity.getString(R.string.start_track_recording));
    // Frames come only with the clock while the indicator's blink is watched; then they run ahead again.
    ShadowChoreographer.setPaused(true);
    record.performClick();
    // The click asks for the service; MapScreen.startedService returns a controller for it so the
    // test can destroy it later.
    ServiceController<TrackRecordingService> service = MapScreen.startedService(TrackRecordingService.class);
    MapScreen.idle(100);
    View indicator = activity.findViewById(R.id.track_recording_status);
    assertEquals(View.VISIBLE, indicator.getVisibility());
    // Two drawings one second apart must differ, which shows the indicator blinking rather than
    // lit steadily.
    Bitmap shown = MapScreen.drawn(indicator);
    MapScreen.idle(1000);
    assertFalse(shown.sameAs(MapScreen.drawn(indicator)));
    ShadowChoreographer.setPaused(false);
    MapScreen.idle(100);

    // Fixes 0.001 degrees of latitude apart with a second between them add up to 2 × 111.2 m ≈
    // 222.4 m over 2 s, checked within 1 m and 0.1 s.
    MapScreen.fix(45.0, 7.0, 10, 0);
    MapScreen.idle(1000);
    MapScreen.fix(45.001, 7.0, 10, 0);
    MapScreen.idle(1000);
    MapScreen.fix(45.002, 7.0, 10, 0);
    TrackStatistics statistics = TrackRecordingService.getStatistics().getValue();
    assertEquals(222.4, statistics.getLength(), 1.0);
    assertEquals(2.0, statistics.getDuration(), 0.1);

    // Tapping the indicator asks the service to stop; the test then destroys it itself so its
    // shutdown runs and the track is saved.
    indicator.performClick();
    Application app = RuntimeEnvironment.getApplication();
    assertEquals(TrackRecordingService.class.getName(),
                 shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    MapScreen.idle(100);
    assertTrue(indicator.getVisibility() != View.VISIBLE);
    String[] tracks = Framework.nativeGetAllSavedTracksInfo();
    // Exactly one saved track; the second '|'-separated field must read 3, and three fixes were
    // fed.
    assertEquals(1, tracks.length);
    assertEquals("3", tracks[0].split("\\|")[1]);
  }

  private static View findByDescription(View view, String description)
  {
    // Pre-order depth-first search that returns the first match; String.valueOf turns a missing
    // description into the text null.
    if (description.contentEquals(String.valueOf(view.getContentDescription())))
      return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
        if (found != null)
          return found;
      }
    return null;
  }
}
