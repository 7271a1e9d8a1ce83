package app.quadetix.sdk.settings;

// SKELETON
public enum RoadType {
  DifficultTrail, Dirty, Ferry, Motorway, Steps, Toll;
  public int nativeValue;
  public static app.quadetix.sdk.settings.RoadType fromNativeValue(int p0) { return null; }
}
