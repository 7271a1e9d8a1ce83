package app.quadetix.sdk.search;

// SKELETON
public enum SearchEngine {
  INSTANCE;
  public void addListener(app.quadetix.sdk.search.SearchListener p0) { }
  public void cancelInteractiveSearch() { }
  public void removeListener(app.quadetix.sdk.search.SearchListener p0) { }
  public void searchInteractive(String p0, boolean p1, String p2, long p3, boolean p4, boolean p5, double p6, double p7) { }
  public void setQuery(String p0) { }
}
