package app.quadetix.maplayer;

// SKELETON
public class RainLockController {
  public void attachViews(android.widget.ImageButton p0, android.widget.TextView p1) { }
  public void attachWhitelistedViews(android.view.View... p0) { }
  public void detachViews(android.widget.ImageButton p0, android.widget.TextView p1) { }
  public void detachWhitelistedViews(android.view.View... p0) { }
  public boolean isLocked() { return false; }
  public boolean isTouchOnWhitelistedView(float p0, float p1) { return false; }
}
