/*
 * Checks that LanesView is visible only while it holds at least one lane.
 */
package app.quadetix.sdk.widgets.lanes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanesViewTest
{
  @Test
  public void showsOnlyWhileThereAreLanes()
  {
    LanesView view = new LanesView(RuntimeEnvironment.getApplication(), null);
    view.setLanes(new LaneInfo[] {new LaneInfo(new LaneInfo.LaneWay[] {LaneInfo.LaneWay.Left}, true)});
    assertEquals(View.VISIBLE, view.getVisibility());
    view.setLanes(new LaneInfo[0]);
    assertEquals(View.GONE, view.getVisibility());
    // A null array after a non-empty one hides the view, as an empty array does.
    view.setLanes(new LaneInfo[] {new LaneInfo(new LaneInfo.LaneWay[] {LaneInfo.LaneWay.Through}, false)});
    view.setLanes(null);
    assertEquals(View.GONE, view.getVisibility());
  }
}
