package app.quadetix.bookmarks;

// SKELETON
public class BookmarkCategoriesFragment extends androidx.fragment.app.Fragment {
  public static void handleFileTypeSelection1(app.quadetix.bookmarks.BookmarkCategoriesFragment p0, app.quadetix.sdk.bookmarks.data.BookmarkCategory p1, app.quadetix.sdk.bookmarks.data.FileType p2) { }
  public static void handleFileTypeSelection2(app.quadetix.bookmarks.BookmarkCategoriesFragment p0, app.quadetix.sdk.bookmarks.data.BookmarkCategory p1, app.quadetix.sdk.bookmarks.data.FileType p2) { }
  public void handleItemClick(app.quadetix.bookmarks.BookmarkCategoriesFragment.CockpitItem p0) { }
  public void handleItemMenuClick(app.quadetix.bookmarks.BookmarkCategoriesFragment.CockpitItem p0) { }
  public void notifyActionBarState() { }
  public void onCockpitExportClicked() { }
  public void onCockpitImportClicked() { }
  public void setActiveSection(int p0) { }
  public static class CockpitItem {
  }
}
