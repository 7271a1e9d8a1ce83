package app.quadetix.base;

import androidx.fragment.app.Fragment;

/** Base of the app's fragments. */
public class BaseMwmFragment extends Fragment
{
}
