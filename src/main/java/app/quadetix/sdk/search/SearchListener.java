package app.quadetix.sdk.search;

// SKELETON
public interface SearchListener {
  void onResultsEnd(long p0);
  void onResultsUpdate(app.quadetix.sdk.search.SearchResult[] p0, long p1);
}
