package app.quadetix.sdk;

// SKELETON
public class Map {
  public static double getMapAngle() { return 0; }
  public static boolean isEngineCreated() { return false; }
  public static void onTouch(int p0, android.view.MotionEvent p1, int p2) { }
  public static void setMapAngleListener(app.quadetix.sdk.Map.MapAngleListener p0) { }
  public static void zoomIn() { }
  public static void zoomOut() { }
  public static interface MapAngleListener {
  }
}
