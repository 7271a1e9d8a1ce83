package app.quadetix.sdk.routing;

// SKELETON
public class RoutingOptions {
  public static void addOption(app.quadetix.sdk.Router p0, app.quadetix.sdk.settings.RoadType p1) { }
  public static java.util.Set<app.quadetix.sdk.settings.RoadType> getActiveRoadTypes(app.quadetix.sdk.Router p0) { return null; }
  public static boolean hasOption(app.quadetix.sdk.Router p0, app.quadetix.sdk.settings.RoadType p1) { return false; }
  public static boolean hasSettings(app.quadetix.sdk.Router p0) { return false; }
  public static boolean isRouteOptimizationEnabled() { return false; }
  public static void removeOption(app.quadetix.sdk.Router p0, app.quadetix.sdk.settings.RoadType p1) { }
  public static void setRouteOptimizationEnabled(boolean p0) { }
  public static boolean supportsOption(app.quadetix.sdk.Router p0, app.quadetix.sdk.settings.RoadType p1) { return false; }
}
