package app.quadetix.sdk.search;

/**
 * One search result: type 0 and 1 are query suggestions, 2 a place that can be shown on the map.
 */
public class SearchResult
{
  public static class Description
  {
    public String localizedFeatureType;
    public String region;
  }

  public final int type;
  public final String name;
  public final String suggestion;
  public final Description description;
  public final double lat;
  public final double lon;

  public SearchResult(int type, String name, String featureType, double lat, double lon)
  {
    this.type = type;
    this.name = name;
    this.suggestion = name;
    this.lat = lat;
    this.lon = lon;
    description = new Description();
    description.localizedFeatureType = featureType;
    description.region = "";
  }
}
