package app.quadetix.help;

// SKELETON
public class FaqFragment extends androidx.fragment.app.Fragment {
}
