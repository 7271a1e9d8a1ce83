package app.quadetix.widget.placepage;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quadetix.sdk.bookmarks.data.MapObject;

/**
 * Place page state that the map buttons follow: the selected map object (none by default) and the
 * page's distance from the top of the screen once it reports one.
 */
public class PlacePageViewModel extends ViewModel
{
  private final MutableLiveData<MapObject> mMapObject = new MutableLiveData<>();
  private final MutableLiveData<Integer> mPlacePageDistanceToTop = new MutableLiveData<>();

  public LiveData<MapObject> getMapObject()
  {
    return mMapObject;
  }

  public LiveData<Integer> getPlacePageDistanceToTop()
  {
    return mPlacePageDistanceToTop;
  }
}
