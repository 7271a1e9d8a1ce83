package app.quadetix.sdk.widget.roadshield;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class RoadShieldUtils
{
  private static final int SHIELD_BACKGROUND = 0xFF1565C0;

  private RoadShieldUtils() {}

  /**
   * The street followed by each shield as a small bold white-on-blue badge, e.g. "Main St  A7 ".
   * textSize is the text's size in px; the badges take 80% of it.
   */
  @NonNull
  public static CharSequence createStreetTextWithShields(@NonNull String street, @Nullable RoadShield[] shields,
                                                         float textSize)
  {
    final SpannableStringBuilder text = new SpannableStringBuilder(street);
    if (shields == null)
      return text;
    for (RoadShield shield : shields)
    {
      text.append(' ');
      final int start = text.length();
      // Non-breaking spaces pad the badge and keep it on one line.
      text.append('\u00A0').append(shield.text).append('\u00A0');
      final int end = text.length();
      text.setSpan(new BackgroundColorSpan(SHIELD_BACKGROUND), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new AbsoluteSizeSpan(Math.round(textSize * 0.8f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return text;
  }
}
