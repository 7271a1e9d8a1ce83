package app.quadetix.sdk.settings;

// SKELETON
public class UnitLocale {
  public static int getUnits() { return 0; }
}
