package app.quadetix.base;

// SKELETON
public class BaseToolbarActivity extends androidx.appcompat.app.AppCompatActivity {
  public BaseToolbarActivity() {}
  public int getContentLayoutResId() { return 0; }
  public Class<? extends androidx.fragment.app.Fragment> getFragmentClass() { return null; }
  public int getFragmentContentResId() { return 0; }
  public androidx.activity.SystemBarStyle getStatusBarStyle() { return null; }
  public androidx.appcompat.widget.Toolbar getToolbar() { return null; }
  public void onSafeCreate(android.os.Bundle p0) { }
}
