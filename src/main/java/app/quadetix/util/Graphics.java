package app.quadetix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

public final class Graphics
{
  private Graphics() {}

  /** A copy of the drawable tinted with the theme's primary text colour. */
  @NonNull
  public static Drawable tint(@NonNull Context context, @DrawableRes int resId)
  {
    final Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, resId).mutate());
    final TypedArray arr = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    try
    {
      DrawableCompat.setTintList(drawable, arr.getColorStateList(0));
    }
    finally
    {
      arr.recycle();
    }
    return drawable;
  }

  /** Tints the text view's compound drawables (its icons) with its own text colours. */
  public static void tint(@NonNull TextView view)
  {
    TextViewCompat.setCompoundDrawableTintList(view, view.getTextColors());
  }
}
