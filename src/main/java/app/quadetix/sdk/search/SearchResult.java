package app.quadetix.sdk.search;

// SKELETON
public class SearchResult {
  public app.quadetix.sdk.search.SearchResult.Description description;
  public double lat;
  public double lon;
  public String name;
  public String suggestion;
  public int type;
  public static class Description {
    public String localizedFeatureType;
    public String region;
  }
}
