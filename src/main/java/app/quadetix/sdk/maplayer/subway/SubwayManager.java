package app.quadetix.sdk.maplayer.subway;

// SKELETON
public class SubwayManager {
  public static boolean isEnabled() { return false; }
  public static void setEnabled(boolean p0) { }
}
