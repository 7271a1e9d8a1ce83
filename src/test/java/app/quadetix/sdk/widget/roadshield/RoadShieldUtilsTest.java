/*
 * Checks that the street text gets one background-coloured badge per road shield, each badge being
 * the shield's text padded by no-break spaces. It also checks the badge text size taken from the
 * given size, and that a null shield array leaves the plain street name.
 */
package app.quadetix.sdk.widget.roadshield;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadShieldUtilsTest
{
  @Test
  public void streetIsFollowedByOneBadgePerShield()
  {
    Spanned text = (Spanned) RoadShieldUtils.createStreetTextWithShields(
        "Main St", new RoadShield[] {new RoadShield("A7"), new RoadShield("E45")}, 40f);
    assertEquals("Main St \u00A0A7\u00A0 \u00A0E45\u00A0", text.toString());
    BackgroundColorSpan[] badges = text.getSpans(0, text.length(), BackgroundColorSpan.class);
    assertEquals(2, badges.length);
    // Each badge span covers its padding, so the second badge is E45 with its two no-break spaces.
    assertEquals("\u00A0E45\u00A0", text.subSequence(text.getSpanStart(badges[1]), text.getSpanEnd(badges[1])).toString());
    // The badge size is 32 for a text size of 40, which is 0.8 of it.
    assertEquals(32, text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0].getSize());
    // No shields: the plain street.
    assertEquals("Main St", RoadShieldUtils.createStreetTextWithShields("Main St", null, 40f).toString());
  }
}
