package app.quadetix.sdk.location;

// SKELETON
public class LocationUtils {
  public static boolean areLocationServicesTurnedOn(android.content.Context p0) { return false; }
  public static boolean checkFineLocationPermission(android.content.Context p0) { return false; }
}
