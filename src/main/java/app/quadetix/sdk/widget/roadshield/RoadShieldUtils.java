package app.quadetix.sdk.widget.roadshield;

// SKELETON
public class RoadShieldUtils {
  public static CharSequence createStreetTextWithShields(String p0, app.quadetix.sdk.widget.roadshield.RoadShield[] p1, float p2) { return null; }
}
