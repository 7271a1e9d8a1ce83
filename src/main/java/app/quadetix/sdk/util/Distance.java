package app.quadetix.sdk.util;

// SKELETON
public class Distance {
  public double mDistance;
  public String mDistanceStr;
  public app.quadetix.sdk.util.Distance.Units mUnits;
  public boolean isValid() { return false; }
  public String toString(android.content.Context p0) { return null; }
  public static enum Units {
    Feet, Kilometers, Meters, Miles;
  }
}
