package app.quadetix.widget.menu;

// SKELETON
public class MyPositionButton {
  public MyPositionButton(android.view.View p0, android.view.View.OnClickListener p1) {}
  public void showButton(boolean p0) { }
  public void update(int p0) { }
}
