package app.quadetix.sdk.maplayer;

// SKELETON
public enum Mode {
  CYCLING, DRIVING, HIKING, ISOLINES, OUTDOORS, SATELLITE, SUBWAY, SUNLIGHT;
  public boolean isEnabled(android.content.Context p0) { return false; }
  public void setEnabled(android.content.Context p0, boolean p1) { }
}
