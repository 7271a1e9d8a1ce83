package app.quadetix.base;

// SKELETON
public class BaseMwmFragment extends androidx.fragment.app.Fragment {
  public BaseMwmFragment() {}
}
