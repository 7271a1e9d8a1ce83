/*
 * Robolectric test of the rain lock on a hand-built layout. A full-size map view sits under three
 * 100×100 views at top margins 0, 120 and 240. While locked, only touches on the lock button and
 * on attached whitelisted views are accepted. A click on the lock button locks, a further click
 * keeps the lock, detaching removes a view from the whitelist, and a long click on the banner
 * unlocks.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RainLockControllerTest
{
  @Test
  public void lockedScreenTakesTouchesOnlyOnWhitelistedViewsUntilHeld()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    ImageButton lockButton = new ImageButton(activity);
    TextView banner = new TextView(activity);
    View hamburger = new View(activity);
    View map = new View(activity);
    root.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    addAt(root, lockButton, 0);
    addAt(root, banner, 120);
    addAt(root, hamburger, 240);
    activity.setContentView(root);
    // Runs the main looper so the views are laid out and getLocationOnScreen returns their real
    // positions.
    shadowOf(Looper.getMainLooper()).idle();

    RainLockController controller = new RainLockController();
    controller.attachViews(lockButton, banner);
    controller.attachWhitelistedViews(hamburger);
    assertFalse(controller.isLocked());
    // Before any click the controller is unlocked and the banner is GONE.
    assertEquals(View.GONE, banner.getVisibility());

    lockButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.isLocked());
    assertEquals(View.VISIBLE, banner.getVisibility());
    // The lock button counts as a target although only the hamburger was passed to
    // attachWhitelistedViews.
    assertTrue(touches(controller, hamburger));
    assertTrue(touches(controller, lockButton));
    int[] mapSpot = new int[2];
    map.getLocationOnScreen(mapSpot);
    // The offset (300, 500) from the map's origin lies outside all three small views, which span x
    // 0 to 100 and y 0 to 340. Only the map is under it, so the touch is refused.
    assertFalse(controller.isTouchOnWhitelistedView(mapSpot[0] + 300, mapSpot[1] + 500));

    // A tap on the locked button keeps the lock; the whitelist shrinks on detach.
    lockButton.performClick();
    assertTrue(controller.isLocked());
    controller.detachWhitelistedViews(hamburger);
    assertFalse(touches(controller, hamburger));

    // A long click on the banner is what ends the lock and hides the banner again.
    banner.performLongClick();
    assertFalse(controller.isLocked());
    assertEquals(View.GONE, banner.getVisibility());
  }

  /**
   * Gives each view 100×100 px at the given top margin, so views at 0, 120 and 240 do not overlap.
   */
  private static void addAt(FrameLayout root, View view, int top)
  {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
    params.topMargin = top;
    root.addView(view, params);
  }

  private static boolean touches(RainLockController controller, View view)
  {
    // Tests the view's centre, 50 px in on each side of a 100×100 view.
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    return controller.isTouchOnWhitelistedView(loc[0] + 50, loc[1] + 50);
  }
}
