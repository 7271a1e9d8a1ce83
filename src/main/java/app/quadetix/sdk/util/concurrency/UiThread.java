package app.quadetix.sdk.util.concurrency;

// SKELETON
public class UiThread {
  public static void cancelDelayedTasks(Runnable p0) { }
  public static void run(Runnable p0) { }
  public static void runLater(Runnable p0, long p1) { }
}
