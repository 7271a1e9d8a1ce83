package app.quadetix.sdk;

// SKELETON
public enum MapStyle {
  Clear, Dark, OutdoorsClear, OutdoorsDark, VehicleClear, VehicleDark;
  public static app.quadetix.sdk.MapStyle get() { return null; }
  public static void set(app.quadetix.sdk.MapStyle p0) { }
}
