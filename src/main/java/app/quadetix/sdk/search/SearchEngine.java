package app.quadetix.sdk.search;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.quadetix.sdk.Framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interactive search by name over the engine's map data; results reach the listeners on the main thread, first as
 * an update, then as the end of that search. A newer search or a cancel drops the results of an older one.
 */
public enum SearchEngine
{
  INSTANCE;

  private final List<SearchListener> mListeners = new CopyOnWriteArrayList<>();
  private volatile long mCurrentTimestamp;
  private volatile boolean mCancelled;
  private String mQuery = "";

  public void addListener(@NonNull SearchListener listener)
  {
    if (!mListeners.contains(listener))
      mListeners.add(listener);
  }

  public void removeListener(@NonNull SearchListener listener)
  {
    mListeners.remove(listener);
  }

  public void setQuery(@NonNull String query)
  {
    mQuery = query;
  }

  public void searchInteractive(@NonNull String query, boolean isMapAndTable, String locale, long timestamp,
                                boolean inViewport, boolean hasLocation, double lat, double lon)
  {
    mCurrentTimestamp = timestamp;
    mCancelled = false;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (mCancelled || mCurrentTimestamp != timestamp)
        return;
      SearchResult[] results = Framework.nativeSearch(query, hasLocation, lat, lon);
      for (SearchListener listener : mListeners)
        listener.onResultsUpdate(results, timestamp);
      for (SearchListener listener : mListeners)
        listener.onResultsEnd(timestamp);
    });
  }

  public void cancelInteractiveSearch()
  {
    mCancelled = true;
  }
}
