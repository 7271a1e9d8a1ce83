package app.quadetix;

import android.content.Context;

import androidx.annotation.NonNull;

import app.quadetix.maplayer.PoiLayerController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.routing.RoutingController;

import java.io.File;
import java.io.IOException;

/**
 * The platform and the map engine's core: started once per process, on the app's files folder.
 */
public class QuadeTix
{
  private boolean mInitialized;

  public boolean arePlatformAndCoreInitialized()
  {
    return mInitialized;
  }

  void initialize(@NonNull Context context) throws IOException
  {
    File files = context.getFilesDir();
    if (files == null || !(files.isDirectory() || files.mkdirs()))
      throw new IOException("No files folder for the map engine");
    Framework.nativeInit(files.getAbsolutePath());
    BookmarkManager.INSTANCE.loadBookmarks(context);
    RoutingController.get().initialize(context);
    // The POI layer starts from the engine's empty overlay, in the background until a screen resumes.
    PoiLayerController.INSTANCE.clearOverlay();
    PoiLayerController.onPause();
    mInitialized = true;
  }
}
