/*
 * Walks MyPositionButton through its five location modes on a bare ImageView. For each mode it
 * checks the drawable's resource and records the tint. It then compares tints between neighbouring
 * modes and checks that an unknown mode leaves the icon unchanged.
 */
package app.quadetix.widget.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.R;

@RunWith(RobolectricTestRunner.class)
public class MyPositionButtonTest
{
  @Test
  public void iconAndTintFollowTheLocationMode()
  {
    final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    // The click handler does nothing; only update() is exercised.
    final MyPositionButton button = new MyPositionButton(view, v -> {});
    final int[] modes = {MyPositionButton.PENDING_POSITION, MyPositionButton.NOT_FOLLOW_NO_POSITION,
        MyPositionButton.NOT_FOLLOW, MyPositionButton.FOLLOW, MyPositionButton.FOLLOW_AND_ROTATE};
    // Parallel arrays: modes[i] must show icons[i].
    final int[] icons = {R.drawable.ic_menu_location_pending, R.drawable.ic_location_off,
        R.drawable.ic_not_follow, R.drawable.ic_follow, R.drawable.ic_follow_and_rotate};
    final int[] tints = new int[modes.length];
    for (int i = 0; i < modes.length; i++)
    {
      button.update(modes[i]);
      assertEquals(icons[i], shadowOf(view.getDrawable()).getCreatedFromResId());
      // The tint list's default color is what the comparisons below use.
      tints[i] = ImageViewCompat.getImageTintList(view).getDefaultColor();
    }
    // Waiting, no position and idle look different; both following modes share the accent tint.
    assertNotEquals(tints[0], tints[1]);
    assertNotEquals(tints[1], tints[2]);
    assertNotEquals(tints[2], tints[3]);
    // FOLLOW and FOLLOW_AND_ROTATE share a tint; every other neighbouring pair differs.
    assertEquals(tints[3], tints[4]);

    // An unknown mode keeps the last icon.
    button.update(99);
    // 99 matches no mode, so the FOLLOW_AND_ROTATE icon set in the loop's last pass stays.
    assertEquals(R.drawable.ic_follow_and_rotate, shadowOf(view.getDrawable()).getCreatedFromResId());
  }
}
