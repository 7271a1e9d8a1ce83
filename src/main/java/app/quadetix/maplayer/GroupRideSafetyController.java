package app.quadetix.maplayer;

// SKELETON
public class GroupRideSafetyController {
  public static final app.quadetix.maplayer.GroupRideSafetyController INSTANCE = new GroupRideSafetyController();
  public boolean isGroupRideEnabled(android.content.Context p0) { return false; }
  public void showGroupRideDialog(android.content.Context p0) { }
}
