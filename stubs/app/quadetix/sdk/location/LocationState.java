package app.quadetix.sdk.location;

// SKELETON
public class LocationState {
  public static void nativeSwitchToNextMode() { }
}
