package app.quadetix.sdk.bookmarks.data;

// SKELETON
public class BookmarkManager {
  public static final app.quadetix.sdk.bookmarks.data.BookmarkManager INSTANCE = new BookmarkManager();
  public void addNewBookmark(double p0, double p1) { }
  public void loadBookmarksFile(String p0, Boolean p1) { }
  public static void loadBookmarksFile(String p0, boolean p1) { }
  public void setNotificationsEnabled(boolean p0) { }
}
