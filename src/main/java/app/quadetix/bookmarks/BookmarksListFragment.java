package app.quadetix.bookmarks;

// SKELETON
public class BookmarksListFragment extends androidx.fragment.app.Fragment {
}
