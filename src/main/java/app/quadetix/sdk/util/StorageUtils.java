package app.quadetix.sdk.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public class StorageUtils
{
  /**
   * Folder of the app's bookmark files, where BookmarkManager keeps them: bookmarks in its internal files folder.
   */
  @NonNull
  public static String getSettingsPath(@NonNull Context context)
  {
    return new File(context.getFilesDir(), "bookmarks").getAbsolutePath();
  }
}
