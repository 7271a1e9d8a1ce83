package app.quadetix.maplayer;

// SKELETON
public class MapButtonsViewModel extends androidx.lifecycle.ViewModel {
  public androidx.lifecycle.LiveData<Boolean> getBottomButtonsHidden() { return null; }
  public androidx.lifecycle.LiveData<Boolean> getButtonsHidden() { return null; }
  public androidx.lifecycle.LiveData<app.quadetix.maplayer.MapButtonsController.LayoutMode> getLayoutMode() { return null; }
  public androidx.lifecycle.LiveData<Integer> getMyPositionMode() { return null; }
  public androidx.lifecycle.LiveData<app.quadetix.maplayer.SearchWheel.SearchOption> getSearchOption() { return null; }
  public androidx.lifecycle.LiveData<Integer> getTopButtonsMarginTop() { return null; }
  public androidx.lifecycle.LiveData<Boolean> getTrackRecorderState() { return null; }
  public void setBottomButtonsHeight(float p0) { }
  public void setMotionLocked(boolean p0) { }
  public void setTopButtonsMarginTop(int p0) { }
  public void setTopHeaderHeight(int p0) { }
}
