/*
 * Writes an error-level entry, with an optional throwable, to the Android log under a tag.
 */
package app.quadetix.sdk.util.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Logger
{
  public static void e(@NonNull String tag, @Nullable String message, @Nullable Throwable error)
  {
    Log.e(tag, message, error);
  }
}
