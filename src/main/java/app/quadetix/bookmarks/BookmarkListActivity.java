/*
 * Hosts BookmarksListFragment with a transparent dark status bar and light bar icons, and paints
 * the window, toolbar and fragment container in fixed dark colours. startForResult opens it
 * through the caller's ActivityResultLauncher, so any result returns to that launcher's callback.
 */
package app.quadetix.bookmarks;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;

public class BookmarkListActivity extends BaseBookmarksActivity
{
  @Override
  public SystemBarStyle getStatusBarStyle()
  {
    return SystemBarStyle.dark(Color.TRANSPARENT);
  }

  @Override
  public void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);

    // Keep status/nav bar icons light and give the toolbar the dark cockpit palette.
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);

    // Cockpit background color.
    getWindow().getDecorView().setBackgroundColor(Color.parseColor("#1B1E24"));

    // Falls back to a layout lookup when the base class has no toolbar; the view must be a Toolbar.
    final Toolbar toolbar = getToolbar() != null ? getToolbar() : findViewById(R.id.toolbar);
    if (toolbar != null)
    {
      toolbar.setBackgroundColor(Color.parseColor("#22262E"));
      toolbar.setTitleTextColor(Color.WHITE);
      toolbar.setSubtitleTextColor(Color.parseColor("#9CA3AF"));
    }

    // The container gets the same colour as the window, and the step is skipped if the layout has
    // no such view.
    final View fragmentContainer = findViewById(R.id.fragment_container);
    if (fragmentContainer != null)
      fragmentContainer.setBackgroundColor(Color.parseColor("#1B1E24"));
  }

  @Override
  public Class getFragmentClass()
  {
    return BookmarksListFragment.class;
  }

  public static void startForResult(Fragment fragment, ActivityResultLauncher<Intent> resultLauncher, BookmarkCategory category)
  {
    Intent intent = new Intent(fragment.requireActivity(), BookmarkListActivity.class);
    // The category travels under the "bookmark_category" extra, the same key
    // BookmarkCategoriesActivity.start uses.
    intent.putExtra("bookmark_category", category);
    resultLauncher.launch(intent);
  }
}
