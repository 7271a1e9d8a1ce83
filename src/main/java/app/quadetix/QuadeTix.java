package app.quadetix;

// SKELETON
public class QuadeTix {
  public boolean arePlatformAndCoreInitialized() { return false; }
}
