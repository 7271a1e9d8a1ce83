package app.quadetix.sdk.routing;

// SKELETON
public class RoutingInfo {
  public app.quadetix.sdk.routing.CarDirection carDirection;
  public String currentStreet;
  public app.quadetix.sdk.util.Distance distToTarget;
  public app.quadetix.sdk.util.Distance distToTurn;
  public int exitNum;
  public app.quadetix.sdk.widgets.lanes.LaneInfo[] lanes;
  public app.quadetix.sdk.routing.CarDirection nextCarDirection;
  public String nextStreet;
  public app.quadetix.sdk.widget.roadshield.RoadShield[] nextStreetRoadShields;
  public app.quadetix.sdk.routing.PedestrianTurnDirection pedestrianDirection;
  public double speedLimitMps;
  public int totalTimeInSeconds;
  public boolean hasNextNextTurn() { return false; }
  public boolean isSpeedCamLimitExceeded() { return false; }
  public boolean shouldPlayWarningSignal() { return false; }
}
