/*
 * Static helpers for views: setting or reading visibility, running a task once after layout, and
 * an animator listener base whose callbacks are empty.
 */
package app.quadetix.util;

import android.animation.Animator;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

public final class UiUtils
{
  private UiUtils() {}

  public static void show(@NonNull View view)
  {
    view.setVisibility(View.VISIBLE);
  }

  public static void hide(@NonNull View view)
  {
    view.setVisibility(View.GONE);
  }

  /**
   * INVISIBLE keeps the view's space in layout, unlike hide, which uses GONE.
   */
  public static void invisible(@NonNull View view)
  {
    view.setVisibility(View.INVISIBLE);
  }

  /**
   * INVISIBLE and GONE both count as not visible, and the parents' visibility is not checked.
   */
  public static boolean isVisible(@NonNull View view)
  {
    return view.getVisibility() == View.VISIBLE;
  }

  /** VISIBLE when condition holds, otherwise GONE. */
  public static void showIf(boolean condition, @NonNull View... views)
  {
    // With no views passed, the loop does nothing.
    for (View view : views)
      view.setVisibility(condition ? View.VISIBLE : View.GONE);
  }

  /** VISIBLE when condition holds, otherwise INVISIBLE (keeps its space). */
  public static void visibleIf(boolean condition, @NonNull View... views)
  {
    for (View view : views)
      view.setVisibility(condition ? View.VISIBLE : View.INVISIBLE);
  }

  /** Runs task once, after the view's next layout pass. */
  public static void waitLayout(@NonNull View view, @NonNull Runnable task)
  {
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        // The listener removes itself before running the task, so the task runs once even if it
        // causes another layout pass.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        task.run();
      }
    });
  }

  /** An AnimatorListener whose callbacks do nothing; override the ones needed. */
  public static abstract class SimpleAnimatorListener implements Animator.AnimatorListener
  {
    @Override
    public void onAnimationStart(@NonNull Animator animation) {}

    @Override
    public void onAnimationEnd(@NonNull Animator animation) {}

    @Override
    public void onAnimationCancel(@NonNull Animator animation) {}

    @Override
    public void onAnimationRepeat(@NonNull Animator animation) {}
  }
}
