package app.quadetix.sdk.maplayer.isolines;

import app.quadetix.sdk.Framework;

/**
 * The engine's contour-line layer.
 */
public class IsolinesManager
{
  /** Contour lines are drawn from zoom 11 on. */
  private static final int MIN_ZOOM = 11;

  public static boolean isEnabled()
  {
    return Framework.nativeIsLayerEnabled("isolines");
  }

  public static void setEnabled(boolean enabled)
  {
    Framework.nativeSetIsolinesLayerEnabled(enabled);
  }

  /** The layer is on but the map is zoomed out too far to show it. */
  public boolean shouldShowNotification()
  {
    return isEnabled() && Framework.nativeGetDrawScale() < MIN_ZOOM;
  }
}
