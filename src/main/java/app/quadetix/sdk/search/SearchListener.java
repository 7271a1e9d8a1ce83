package app.quadetix.sdk.search;

import androidx.annotation.NonNull;

/**
 * Hears the results of an interactive search; the timestamp tells which search they belong to.
 */
public interface SearchListener
{
  void onResultsUpdate(@NonNull SearchResult[] results, long timestamp);

  void onResultsEnd(long timestamp);
}
