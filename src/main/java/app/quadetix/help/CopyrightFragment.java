package app.quadetix.help;

// SKELETON
public class CopyrightFragment extends androidx.fragment.app.Fragment {
}
