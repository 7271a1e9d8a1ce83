package app.quadetix.sdk;

// SKELETON
public enum Router {
  Bicycle, Motorcycle, Pedestrian, Transit, Vehicle;
  public static app.quadetix.sdk.Router.MotorcycleProfile getMotorcycleProfile() { return null; }
  public static app.quadetix.sdk.Router getRender() { return null; }
  public static void set(app.quadetix.sdk.Router p0) { }
  public static void setMotorcycleProfile(app.quadetix.sdk.Router.MotorcycleProfile p0) { }
  public static app.quadetix.sdk.Router valueOf(int p0) { return null; }
  public static enum MotorcycleProfile {
    Curvy, Fast, HardEnduro, Offroad, Short, Touring;
    public int getType() { return 0; }
    public static app.quadetix.sdk.Router.MotorcycleProfile valueOf(int p0) { return null; }
  }
}
