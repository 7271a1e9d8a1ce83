package app.quadetix.maplayer;

// SKELETON
public class LiveCrowdHazardController {
  public static app.quadetix.maplayer.LiveCrowdHazardController.UpcomingHazard findUpcomingHazard(android.location.Location p0) { return null; }
  public static boolean isEnabled(android.content.Context p0) { return false; }
  public static Object onHazardAction(Runnable p0, kotlin.jvm.internal.Ref.ObjectRef<?> p1, android.app.Activity p2, app.quadetix.maplayer.LiveCrowdHazardController.LiveHazard p3, double p4) { return null; }
  public static void onLocationUpdated(android.location.Location p0, android.content.Context p1) { }
  public static void onMasterProfileChanged(android.content.Context p0) { }
  public static void onReportButtonClicked(app.quadetix.MwmActivity p0) { }
  public static void openTimeAnchorReportMenu(androidx.fragment.app.FragmentActivity p0) { }
  public static void setHazardPinScalePct(android.app.Activity p0, int p1) { }
  public static void showOnlineLayersDialog(android.content.Context p0, Runnable p1) { }
  public static void showUnifiedHazardsDialog(android.content.Context p0, Runnable p1) { }
  public static enum CrowdHazardType {
    ACCIDENT, POLICE_RADAR, ROADWORKS, ROAD_CLOSED, ROAD_OBSTACLE, SEVERE_WIND_MOTO_BAN, TRAFFIC_JAM, WILDFIRE_SMOKE;
    public app.quadetix.routing.NavigationController.HazardType navHazardType;
    public int ttsRes;
  }
  public static class LiveHazard {
    public long id;
    public double lat;
    public double lon;
    public app.quadetix.maplayer.LiveCrowdHazardController.CrowdHazardType type;
  }
  public static class UpcomingHazard {
    public int distanceMeters;
    public app.quadetix.maplayer.LiveCrowdHazardController.LiveHazard hazard;
  }
}
