package app.quadetix.sdk.routing;

// SKELETON
public enum CarDirection {
  GoStraight;
  public int getTurnRes() { return 0; }
  public int getTurnRes(int p0) { return 0; }
  public static boolean isRoundAbout(app.quadetix.sdk.routing.CarDirection p0) { return false; }
}
