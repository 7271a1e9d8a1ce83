package app.quadetix.maplayer;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quadetix.widget.menu.MyPositionButton;

/**
 * Map-button state shared through the activity: what the host and the navigation bar set, and what
 * MapButtonsController observes. The defaults show every button in the regular layout.
 */
public class MapButtonsViewModel extends ViewModel
{
  private final MutableLiveData<Boolean> mButtonsHidden = new MutableLiveData<>(false);
  private final MutableLiveData<Boolean> mBottomButtonsHidden = new MutableLiveData<>(false);
  private final MutableLiveData<MapButtonsController.LayoutMode> mLayoutMode =
      new MutableLiveData<>(MapButtonsController.LayoutMode.regular);
  private final MutableLiveData<Integer> mMyPositionMode =
      new MutableLiveData<>(MyPositionButton.PENDING_POSITION);
  // No value until one is posted: only a null option has an effect (it resets the search wheel).
  private final MutableLiveData<SearchWheel.SearchOption> mSearchOption = new MutableLiveData<>();
  private final MutableLiveData<Integer> mTopButtonsMarginTop = new MutableLiveData<>();
  private final MutableLiveData<Boolean> mTrackRecorderState = new MutableLiveData<>(false);
  // Published for the bottom sheets and the host; nothing in the app reads them yet.
  private float mBottomButtonsHeight;
  private boolean mMotionLocked;
  private int mTopHeaderHeight;

  public LiveData<Boolean> getButtonsHidden()
  {
    return mButtonsHidden;
  }

  public LiveData<Boolean> getBottomButtonsHidden()
  {
    return mBottomButtonsHidden;
  }

  public LiveData<MapButtonsController.LayoutMode> getLayoutMode()
  {
    return mLayoutMode;
  }

  /**
   * MapButtonsController picks its layout once, when its view is created, so set this before
   * adding it (and re-create it after a change).
   */
  public void setLayoutMode(@NonNull MapButtonsController.LayoutMode mode)
  {
    mLayoutMode.setValue(mode);
  }

  public LiveData<Integer> getMyPositionMode()
  {
    return mMyPositionMode;
  }

  /**
   * @param mode one of the MyPositionButton mode constants; the button hears only a change (the map screen
   *             reports the mode on every fix).
   */
  public void setMyPositionMode(int mode)
  {
    Integer current = mMyPositionMode.getValue();
    if (current == null || current != mode)
      mMyPositionMode.setValue(mode);
  }

  public LiveData<SearchWheel.SearchOption> getSearchOption()
  {
    return mSearchOption;
  }

  public LiveData<Integer> getTopButtonsMarginTop()
  {
    return mTopButtonsMarginTop;
  }

  public void setTopButtonsMarginTop(int margin)
  {
    mTopButtonsMarginTop.setValue(margin);
  }

  public LiveData<Boolean> getTrackRecorderState()
  {
    return mTrackRecorderState;
  }

  public void setTrackRecorderState(boolean recording)
  {
    mTrackRecorderState.setValue(recording);
  }

  public void setBottomButtonsHeight(float height)
  {
    mBottomButtonsHeight = height;
  }

  public void setMotionLocked(boolean locked)
  {
    mMotionLocked = locked;
  }

  public void setTopHeaderHeight(int height)
  {
    mTopHeaderHeight = height;
  }
}
