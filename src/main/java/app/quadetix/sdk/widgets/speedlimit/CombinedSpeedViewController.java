package app.quadetix.sdk.widgets.speedlimit;

// SKELETON
public class CombinedSpeedViewController {
  public CombinedSpeedViewController(app.quadetix.sdk.widgets.speedlimit.CombinedSpeedView p0) {}
  public void setAlertForced(boolean p0) { }
  public void setShape(app.quadetix.sdk.widgets.speedlimit.Shape p0) { }
  public void setSpeed(int p0) { }
  public void setSpeedLimit(Integer p0) { }
  public void setUnits(String p0) { }
}
