package app.quadetix.util;

// SKELETON
public class UiUtils {
  public static void hide(android.view.View p0) { }
  public static void invisible(android.view.View p0) { }
  public static boolean isVisible(android.view.View p0) { return false; }
  public static void show(android.view.View p0) { }
  public static void showIf(boolean p0, android.view.View... p1) { }
  public static void visibleIf(boolean p0, android.view.View... p1) { }
  public static void waitLayout(android.view.View p0, Runnable p1) { }
  public static abstract class SimpleAnimatorListener implements android.animation.Animator.AnimatorListener {
    public SimpleAnimatorListener() {}
    public void onAnimationCancel(android.animation.Animator p0) { }
    public void onAnimationEnd(android.animation.Animator p0) { }
    public void onAnimationRepeat(android.animation.Animator p0) { }
    public void onAnimationStart(android.animation.Animator p0) { }
  }
}
