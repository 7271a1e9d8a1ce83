package app.quadetix.routing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Route-planning sheet state that the map buttons follow. No planning sheet runs on this screen,
 * so the place page and the point chooser stay inactive and the sheet reports no distance.
 */
public class RoutingPlanViewModel extends ViewModel
{
  private final MutableLiveData<Boolean> mIsPlacePageActive = new MutableLiveData<>(false);
  private final MutableLiveData<Boolean> mIsPointChooserActive = new MutableLiveData<>(false);
  private final MutableLiveData<Integer> mRoutingBottomDistanceToTop = new MutableLiveData<>();

  public LiveData<Boolean> getIsPlacePageActive()
  {
    return mIsPlacePageActive;
  }

  public LiveData<Boolean> getIsPointChooserActive()
  {
    return mIsPointChooserActive;
  }

  public LiveData<Integer> getRoutingBottomDistanceToTop()
  {
    return mRoutingBottomDistanceToTop;
  }
}
