package app.quadetix.util;

// SKELETON
public class Graphics {
  public static android.graphics.drawable.Drawable tint(android.content.Context p0, int p1) { return null; }
  public static void tint(android.widget.TextView p0) { }
}
