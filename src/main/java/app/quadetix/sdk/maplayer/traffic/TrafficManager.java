package app.quadetix.sdk.maplayer.traffic;

// SKELETON
public class TrafficManager {
  public static final app.quadetix.sdk.maplayer.traffic.TrafficManager INSTANCE = new TrafficManager();
  public boolean isEnabled() { return false; }
  public static interface TrafficCallback {
    void onDisabled();
    void onEnabled();
    void onExpiredApp();
    void onExpiredData();
    void onNetworkError();
    void onNoData();
    void onOutdated();
    void onWaitingData();
  }
}
