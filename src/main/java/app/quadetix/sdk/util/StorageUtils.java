package app.quadetix.sdk.util;

import android.content.Context;

import androidx.annotation.NonNull;

public class StorageUtils
{
  /**
   * Folder of the app's settings and bookmark files: its internal files folder.
   */
  @NonNull
  public static String getSettingsPath(@NonNull Context context)
  {
    return context.getFilesDir().getAbsolutePath();
  }
}
