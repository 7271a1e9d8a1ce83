package app.quadetix.help;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;

/**
 * Help and about: HelpFragment under the toolbar, and the pages it stacks over it; back returns to the page
 * below. The toolbar shows the top page's title.
 */
public class HelpActivity extends BaseToolbarActivity
{
  @Override
  public int getContentLayoutResId()
  {
    return R.layout.fragment_container_layout;
  }

  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return HelpFragment.class;
  }

  @Override
  public void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    getSupportFragmentManager().addOnBackStackChangedListener(this::showTopTitle);
    showTopTitle();
  }

  /** Shows the fragment over the current page under the title; the back stack entry carries the title. */
  public void stackFragment(@NonNull Class<? extends Fragment> fragmentClass, @NonNull String title,
                            @Nullable Bundle args)
  {
    getSupportFragmentManager().beginTransaction()
                               .replace(getFragmentContentResId(), fragmentClass, args)
                               .addToBackStack(title)
                               .commit();
  }

  private void showTopTitle()
  {
    final FragmentManager fm = getSupportFragmentManager();
    final int count = fm.getBackStackEntryCount();
    setTitle(count == 0 ? getString(R.string.help) : fm.getBackStackEntryAt(count - 1).getName());
  }

  /** A help page: the text, scrolling. */
  @NonNull
  static View textPage(@NonNull Context context, @StringRes int text)
  {
    final TextView view = new TextView(context);
    final int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
    view.setPadding(pad, pad, pad, pad);
    view.setText(text);
    final ScrollView page = new ScrollView(context);
    page.addView(view);
    return page;
  }
}
