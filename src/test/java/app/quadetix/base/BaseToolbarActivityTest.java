/*
 * Starts BookmarkListActivity with a null category extra. It checks that getToolbar returns the
 * R.id.toolbar view, that an action bar is set, and that the fragment container holds a
 * BookmarksListFragment whose arguments carry the intent's extras.
 */
package app.quadetix.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.bookmarks.BookmarkListActivity;
import app.quadetix.bookmarks.BookmarksListFragment;

@RunWith(RobolectricTestRunner.class)
public class BaseToolbarActivityTest
{
  @Test
  public void bookmarkListHostsItsFragmentUnderTheToolbar()
  {
    // The cast selects the Parcelable overload of putExtra. The key is then present with a null
    // value, which is what containsKey checks.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkListActivity.class)
        .putExtra("bookmark_category", (Parcelable) null);
    BookmarkListActivity activity = Robolectric.buildActivity(BookmarkListActivity.class, intent).setup().get();

    assertNotNull(activity.getToolbar());
    assertSame(activity.getToolbar(), activity.findViewById(app.quadetix.R.id.toolbar));
    assertNotNull(activity.getSupportActionBar());
    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(activity.getFragmentContentResId());
    assertTrue(fragment instanceof BookmarksListFragment);
    // The intent's extras reach the fragment as its arguments.
    assertTrue(fragment.requireArguments().containsKey("bookmark_category"));
  }
}
