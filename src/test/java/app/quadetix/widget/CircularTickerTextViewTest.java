package app.quadetix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.routing.NavigationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The navigation bar's street line: a ticker for a text too long for it. */
@RunWith(RobolectricTestRunner.class)
public class CircularTickerTextViewTest
{
  @Test
  public void streetLineScrollsOnlyATextTooLongForIt()
  {
    MwmActivity activity = MapScreen.start();
    CircularTickerTextView street = activity.findViewById(R.id.street);
    Canvas canvas = new Canvas(Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888));
    NavigationController.showTemporaryNowMessage("Via Roma", 5000);
    assertEquals("Via Roma", street.getText().toString());
    street.draw(canvas);
    MapScreen.idle(1000);
    street.draw(canvas);
    assertEquals(0f, street.mScrollOffsetPx, 0f);

    // Robolectric's graphics measure a character as one pixel: this text is wider than the line
    String longText = "Strada Provinciale" + " della Valle".repeat(25);
    NavigationController.showTemporaryNowMessage(longText, 5000);
    assertEquals(longText, street.getText().toString());
    street.draw(canvas);
    MapScreen.idle(1000);
    street.draw(canvas);
    assertTrue(street.mScrollOffsetPx > 0);
  }
}
