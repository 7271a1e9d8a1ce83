package app.quadetix.base;

// SKELETON
public class ToolbarController {
  public androidx.appcompat.widget.Toolbar getToolbar() { return null; }
  public void setTitle(int p0) { }
}
