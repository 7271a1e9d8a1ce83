package app.quadetix.util;

// SKELETON
public class WindowInsetUtils {
  public static int TYPE_SAFE_DRAWING;
  public static class BaselinePaddingInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public static app.quadetix.util.WindowInsetUtils.BaselinePaddingInsetsListener excludeBottom() { return null; }
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(android.view.View p0, androidx.core.view.WindowInsetsCompat p1) { return null; }
  }
  public static class PaddingInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public PaddingInsetsListener(boolean p0, boolean p1, boolean p2, boolean p3) {}
    public static app.quadetix.util.WindowInsetUtils.PaddingInsetsListener allSides(int p0) { return null; }
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(android.view.View p0, androidx.core.view.WindowInsetsCompat p1) { return null; }
  }
  public static class ScrollableContentInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public ScrollableContentInsetsListener(android.view.View p0) {}
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(android.view.View p0, androidx.core.view.WindowInsetsCompat p1) { return null; }
  }
}
