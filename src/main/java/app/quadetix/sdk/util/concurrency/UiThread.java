package app.quadetix.sdk.util.concurrency;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Runs tasks on the main thread.
 */
public class UiThread
{
  private static final Handler sHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs the task now when called on the main thread, otherwise posts it there.
   */
  public static void run(@NonNull Runnable task)
  {
    if (Looper.myLooper() == Looper.getMainLooper())
      task.run();
    else
      sHandler.post(task);
  }

  public static void runLater(@NonNull Runnable task, long delayMs)
  {
    sHandler.postDelayed(task, delayMs);
  }

  /**
   * Drops the task's pending posts.
   */
  public static void cancelDelayedTasks(@NonNull Runnable task)
  {
    sHandler.removeCallbacks(task);
  }
}
