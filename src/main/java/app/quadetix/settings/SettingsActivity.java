package app.quadetix.settings;

import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;

/** The settings screen: the settings list, and the driving options it opens (they bring their own toolbar). */
public class SettingsActivity extends BaseToolbarActivity
{
  @Override
  public int getContentLayoutResId()
  {
    return R.layout.activity_settings;
  }

  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return SettingsFragment.class;
  }
}
