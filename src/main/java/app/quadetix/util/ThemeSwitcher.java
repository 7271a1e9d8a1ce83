package app.quadetix.util;

// SKELETON
public class ThemeSwitcher {
  public static final app.quadetix.util.ThemeSwitcher INSTANCE = new ThemeSwitcher();
  public void synchronizeMapStyle(android.content.Context p0, boolean p1) { }
}
