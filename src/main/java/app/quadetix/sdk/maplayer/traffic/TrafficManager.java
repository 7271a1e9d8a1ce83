package app.quadetix.sdk.maplayer.traffic;

import app.quadetix.sdk.Framework;

/**
 * The engine's traffic layer.
 */
public class TrafficManager
{
  public static final TrafficManager INSTANCE = new TrafficManager();

  /** What the traffic layer reports to a screen that shows its state. */
  public interface TrafficCallback
  {
    void onEnabled();
    void onDisabled();
    void onOutdated();
    void onExpiredApp();
    void onExpiredData();
    void onNoData();
    void onWaitingData();
    void onNetworkError();
  }

  private TrafficManager() {}

  public boolean isEnabled()
  {
    return Framework.nativeIsLayerEnabled("traffic");
  }

  public void setEnabled(boolean enabled)
  {
    Framework.nativeSetLayerEnabled("traffic", enabled);
  }
}
