package app.quadetix.sdk.maplayer.isolines;

// SKELETON
public class IsolinesManager {
  public static boolean isEnabled() { return false; }
  public static void setEnabled(boolean p0) { }
  public boolean shouldShowNotification() { return false; }
}
