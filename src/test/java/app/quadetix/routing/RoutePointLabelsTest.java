/*
 * Plain JUnit checks of RoutePointLabels' two lookups, each mapping route data to a string
 * resource id. pickTitle chooses "choose" or "change" wording by whether the point is already set.
 * trackDestination lets the gap flag pick between section and whole track, then the reversed flag
 * picks start or finish. Track values are built through FollowedTrackInfo's private constructor.
 */
package app.quadetix.routing;

import static org.junit.Assert.assertEquals;

import app.quadetix.R;
import app.quadetix.sdk.routing.FollowedTrackInfo;
import app.quadetix.sdk.routing.RouteMarkType;

import java.lang.reflect.Constructor;

import org.junit.Test;

public class RoutePointLabelsTest
{
  @Test
  public void pointTitlesSayChangeOnceThePointIsSet()
  {
    assertEquals(R.string.choose_start_location, RoutePointLabels.pickTitle(RouteMarkType.Start, false));
    assertEquals(R.string.change_start_location, RoutePointLabels.pickTitle(RouteMarkType.Start, true));
    assertEquals(R.string.route_add_destination, RoutePointLabels.pickTitle(RouteMarkType.Intermediate, false));
    assertEquals(R.string.change_destination, RoutePointLabels.pickTitle(RouteMarkType.Finish, true));
  }

  @Test
  public void trackDestinationPrefersTheGapThenTheDirection() throws Exception
  {
    // With endsAtGap set, reversed picks section start and forward picks section finish. Without
    // it, the same choice is between the track's start and finish.
    assertEquals(R.string.navigate_track_section_start, RoutePointLabels.trackDestination(track(true, true)));
    assertEquals(R.string.navigate_track_section_finish, RoutePointLabels.trackDestination(track(false, true)));
    assertEquals(R.string.navigate_track_start, RoutePointLabels.trackDestination(track(true, false)));
    assertEquals(R.string.navigate_track_finish, RoutePointLabels.trackDestination(track(false, false)));
  }

  /** The engine makes these (the constructor is private to it). */
  private static FollowedTrackInfo track(boolean reversed, boolean endsAtGap) throws Exception
  {
    // The parameter types must match the constructor's exact order, or getDeclaredConstructor
    // throws NoSuchMethodException.
    Constructor<FollowedTrackInfo> c = FollowedTrackInfo.class.getDeclaredConstructor(
        long.class, String.class, double.class, boolean.class, boolean.class, boolean.class);
    c.setAccessible(true);
    // The middle boolean is fixed at true. Only reversed and endsAtGap vary between calls.
    return c.newInstance(1L, "Track", 0.0, reversed, true, endsAtGap);
  }
}
