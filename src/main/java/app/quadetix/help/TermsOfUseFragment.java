package app.quadetix.help;

// SKELETON
public class TermsOfUseFragment extends androidx.fragment.app.Fragment {
}
