package app.quadetix.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import androidx.annotation.NonNull;

public final class ThemeUtils
{
  private ThemeUtils() {}

  /** Whether the context's theme is a dark one (isLightTheme false); without that attribute, the night mode decides. */
  public static boolean isDarkTheme(@NonNull Context context)
  {
    final TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true))
      return value.data == 0;
    return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }
}
