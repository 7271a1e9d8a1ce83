/*
 * Draws CombinedSpeedView into a bitmap and checks its mode, measured width and pixel colours as
 * the controller feeds it speed, limit and a forced alert. GraphicsMode NATIVE makes Robolectric
 * paint real pixels that getPixel can read. render measures the view, lays it out and draws it
 * into a bitmap of the measured width.
 */
package app.quadetix.sdk.widgets.speedlimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombinedSpeedViewTest
{
  @Test
  public void showsSpeedAndLimitAndWarnsWhenSpeeding()
  {
    CombinedSpeedView view = new CombinedSpeedView(RuntimeEnvironment.getApplication());
    CombinedSpeedViewController controller = new CombinedSpeedViewController(view);
    controller.setUnits("km/h");
    controller.setSpeed(50);
    controller.setSpeedLimit(60);
    // A speed of 50 under a 60 limit is Normal.
    assertEquals(Mode.Normal, view.getMode());
    // Two 100 px signs side by side; the limit sign's red ring crosses x = 111 on its middle line.
    Bitmap shot = render(view);
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(0xFFE53935, shot.getPixel(111, 50));

    // 62 over a 60 limit gives Warning, and 66 gives Alert.
    controller.setSpeed(62);
    assertEquals(Mode.Warning, view.getMode());
    controller.setSpeed(66);
    assertEquals(Mode.Alert, view.getMode());
    // The shared background turns red in the current-speed half.
    assertTrue(Color.red(render(view).getPixel(10, 50)) > 200);

    controller.setSpeed(40);
    // A forced alert shows Alert even at 40, under the limit.
    controller.setAlertForced(true);
    assertEquals(Mode.Alert, view.getMode());
    controller.setAlertForced(false);
    // Without a limit, even 120 is Normal, and only the current-speed sign is drawn, halving the
    // width to 100.
    controller.setSpeedLimit(null);
    controller.setSpeed(120);
    assertEquals(Mode.Normal, view.getMode());
    render(view);
    assertEquals(100, view.getMeasuredWidth());
  }

  @Test
  public void aBackgroundSetInTheLayoutIsShown()
  {
    // A background colour set as a layout attribute is drawn at the same pixel even in Alert mode.
    CombinedSpeedView view = new CombinedSpeedView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.om_widget_background_color, "#FF00FF00").build());
    view.setMode(Mode.Alert);
    assertEquals(0xFF00FF00, render(view).getPixel(10, 50));
  }

  private static Bitmap render(CombinedSpeedView view)
  {
    // The width is left to the view up to 400 px, and the height is fixed at 100 px to match the
    // bitmap below.
    view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    Bitmap shot = Bitmap.createBitmap(view.getMeasuredWidth(), 100, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(shot));
    return shot;
  }
}
