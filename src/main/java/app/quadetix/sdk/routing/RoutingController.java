package app.quadetix.sdk.routing;

// SKELETON
public class RoutingController {
  public void buildAndAutoStart(app.quadetix.sdk.bookmarks.data.MapObject p0, app.quadetix.sdk.bookmarks.data.MapObject p1, app.quadetix.sdk.Router p2) { }
  public boolean buildGpxRouteAndAutoStart(double[] p0, double[] p1, boolean p2, boolean p3) { return false; }
  public void cancel() { }
  public static app.quadetix.sdk.routing.RoutingController get() { return null; }
  public app.quadetix.sdk.routing.RoutingInfo getCachedRoutingInfo() { return null; }
  public app.quadetix.sdk.Router getLastRouterType() { return null; }
  public app.quadetix.sdk.bookmarks.data.MapObject getStartPoint() { return null; }
  public boolean isAutoStartNavigationPending() { return false; }
  public boolean isBuilding() { return false; }
  public boolean isBuilt() { return false; }
  public boolean isErrorEncountered() { return false; }
  public boolean isFollowingTrack() { return false; }
  public boolean isNavigating() { return false; }
  public boolean isPlanning() { return false; }
  public boolean isWaitingPoiPick() { return false; }
  public void onRoutingOptionsChanged() { }
  public boolean optimizeRoutePoints() { return false; }
  public String routeToClosestPoiCategory(String p0, double p1, double p2) { return null; }
  public void setRouterType(app.quadetix.sdk.Router p0) { }
  public static void setSimulationStopHook(Runnable p0) { }
  public void start() { }
}
