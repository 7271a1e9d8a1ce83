package app.quadetix.search;

// SKELETON
public class SearchPageViewModel extends androidx.lifecycle.ViewModel {
  public androidx.lifecycle.LiveData<Boolean> getSearchEnabled() { return null; }
  public androidx.lifecycle.LiveData<Float> getSearchPageDistanceToTop() { return null; }
  public androidx.lifecycle.LiveData<Integer> getSearchPageWidth() { return null; }
}
