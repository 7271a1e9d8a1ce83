/*
 * Converts a dimension resource to whole pixels using the given context's resources and display
 * density.
 */
package app.quadetix.sdk.util;

import android.content.Context;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;

public class Utils
{
  /**
   * A dimension resource in whole pixels.
   */
  public static int dimen(@NonNull Context context, @DimenRes int id)
  {
    return context.getResources().getDimensionPixelSize(id);
  }
}
