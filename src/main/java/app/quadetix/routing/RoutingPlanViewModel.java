package app.quadetix.routing;

// SKELETON
public class RoutingPlanViewModel extends androidx.lifecycle.ViewModel {
  public androidx.lifecycle.LiveData<Boolean> getIsPlacePageActive() { return null; }
  public androidx.lifecycle.LiveData<Boolean> getIsPointChooserActive() { return null; }
  public androidx.lifecycle.LiveData<Integer> getRoutingBottomDistanceToTop() { return null; }
}
