package app.quadetix.base;

// SKELETON
public class BaseMwmToolbarFragment extends app.quadetix.base.BaseMwmFragment {
  public BaseMwmToolbarFragment() {}
  public app.quadetix.base.ToolbarController getToolbarController() { return null; }
}
