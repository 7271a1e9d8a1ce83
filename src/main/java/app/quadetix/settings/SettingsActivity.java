package app.quadetix.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;
import app.quadetix.util.UiUtils;

/**
 * The settings screen: the settings list under its toolbar, and the driving options it opens (they bring their own
 * toolbar, so the list's hides while they show).
 */
public class SettingsActivity extends BaseToolbarActivity
{
  @Override
  public int getContentLayoutResId()
  {
    return R.layout.fragment_container_layout;
  }

  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return SettingsFragment.class;
  }

  @Override
  public void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    final FragmentManager fm = getSupportFragmentManager();
    fm.addOnBackStackChangedListener(() -> UiUtils.showIf(fm.getBackStackEntryCount() == 0, getToolbar()));
  }
}
