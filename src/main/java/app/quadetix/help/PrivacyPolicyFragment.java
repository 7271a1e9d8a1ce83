package app.quadetix.help;

// SKELETON
public class PrivacyPolicyFragment extends androidx.fragment.app.Fragment {
}
