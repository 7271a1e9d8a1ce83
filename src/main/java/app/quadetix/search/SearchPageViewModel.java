package app.quadetix.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Search sheet state that the map buttons follow: search off, and no sheet size until a sheet
 * reports one.
 */
public class SearchPageViewModel extends ViewModel
{
  private final MutableLiveData<Boolean> mSearchEnabled = new MutableLiveData<>(false);
  private final MutableLiveData<Float> mSearchPageDistanceToTop = new MutableLiveData<>();
  private final MutableLiveData<Integer> mSearchPageWidth = new MutableLiveData<>();

  public LiveData<Boolean> getSearchEnabled()
  {
    return mSearchEnabled;
  }

  public LiveData<Float> getSearchPageDistanceToTop()
  {
    return mSearchPageDistanceToTop;
  }

  public LiveData<Integer> getSearchPageWidth()
  {
    return mSearchPageWidth;
  }
}
