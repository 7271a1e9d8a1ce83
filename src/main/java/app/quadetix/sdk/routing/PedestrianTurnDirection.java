package app.quadetix.sdk.routing;

// SKELETON
public enum PedestrianTurnDirection {
  ;
  public int getTurnRes() { return 0; }
}
