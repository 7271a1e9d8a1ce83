package app.quadetix.widget.menu;

// SKELETON
public class NavMenu {
  public NavMenu(androidx.appcompat.app.AppCompatActivity p0, app.quadetix.widget.menu.NavMenu.NavMenuListener p1, app.quadetix.widget.menu.NavMenu.OnMenuSizeChangedListener p2) {}
  public void refreshTts() { }
  public static interface NavMenuListener {
    void onSettingsClicked();
    void onStopClicked();
    void onTtsVoiceSettingsClicked();
  }
  public static interface OnMenuSizeChangedListener {
  }
}
