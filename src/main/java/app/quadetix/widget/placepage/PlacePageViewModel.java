package app.quadetix.widget.placepage;

// SKELETON
public class PlacePageViewModel extends androidx.lifecycle.ViewModel {
  public androidx.lifecycle.LiveData<app.quadetix.sdk.bookmarks.data.MapObject> getMapObject() { return null; }
  public androidx.lifecycle.LiveData<Integer> getPlacePageDistanceToTop() { return null; }
}
