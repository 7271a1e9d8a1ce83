package app.quadetix.help;

// SKELETON
public class HelpActivity extends androidx.fragment.app.FragmentActivity {
  public void stackFragment(Class<? extends androidx.fragment.app.Fragment> p0, String p1, android.os.Bundle p2) { }
}
