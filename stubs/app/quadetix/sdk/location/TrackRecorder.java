package app.quadetix.sdk.location;

// SKELETON
public class TrackRecorder {
  public static boolean nativeIsTrackRecordingEnabled() { return false; }
}
