package app.quadetix.maplayer;

// SKELETON
public class ParkedMotorcycleController {
  public ParkedMotorcycleController(android.content.Context p0) {}
  public void navigateToParkedLocation() { }
  public void saveParkedLocation() { }
}
