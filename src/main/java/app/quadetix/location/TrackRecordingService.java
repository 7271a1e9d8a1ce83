package app.quadetix.location;

// SKELETON
public class TrackRecordingService {
  public static android.app.PendingIntent createContentPendingIntent(android.content.Context p0) { return null; }
  public static androidx.lifecycle.LiveData<app.quadetix.sdk.bookmarks.data.TrackStatistics> getStatistics() { return null; }
  public static androidx.lifecycle.LiveData<Boolean> isRecording() { return null; }
  public static void startForegroundService(android.content.Context p0) { }
}
