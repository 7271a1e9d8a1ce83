/*
 * Shared base for bookmark screens that turns BookmarkManager notifications off while the screen
 * is resumed, turns them back on at pause, and supplies a default content layout.
 */
package app.quadetix.bookmarks;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;

public abstract class BaseBookmarksActivity extends BaseToolbarActivity {
    @Override
    public void onResume() {
        super.onResume();
        BookmarkManager.INSTANCE.setNotificationsEnabled(false);
    }

    @Override
    public void onPause() {
        // Notifications are switched back on before the base pause runs, mirroring onResume, which
        // switches them off only after the base resume.
        BookmarkManager.INSTANCE.setNotificationsEnabled(true);
        super.onPause();
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.bookmarks_activity;
    }
}
