/*
 * Checks that the excludeBottom baseline-padding listener adds system-bar insets to the view's
 * original padding. A later dispatch replaces the earlier insets rather than stacking on them, and
 * the bottom padding is never touched.
 */
package app.quadetix.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowInsetUtilsTest
{
  @Test
  public void baselinePaddingAddsInsetsOnceAndKeepsTheBottom()
  {
    View view = new View(RuntimeEnvironment.getApplication());
    view.setPadding(5, 6, 7, 8);
    WindowInsetUtils.BaselinePaddingInsetsListener listener = WindowInsetUtils.BaselinePaddingInsetsListener.excludeBottom();
    listener.onApplyWindowInsets(view, insets(Insets.of(10, 20, 30, 40)));
    // A second dispatch replaces the first insets rather than adding to them.
    listener.onApplyWindowInsets(view, insets(Insets.of(1, 2, 3, 4)));
    // Padding 5,6,7,8 plus the second insets 1,2,3 gives left 6, top 8, right 10; bottom stays 8
    // despite an inset of 4.
    assertEquals(Insets.of(6, 8, 10, 8),
                 Insets.of(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
  }

  private static WindowInsetsCompat insets(Insets bars)
  {
    // Only the system-bar inset type is set.
    return new WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), bars).build();
  }
}
