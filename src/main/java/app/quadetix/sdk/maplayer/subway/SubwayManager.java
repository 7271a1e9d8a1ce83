/*
 * Reads and switches the engine layer named subway, the same name Mode.SUBWAY carries.
 */
package app.quadetix.sdk.maplayer.subway;

import app.quadetix.sdk.Framework;

/**
 * The engine's subway (transit scheme) layer.
 */
public class SubwayManager
{
  public static boolean isEnabled()
  {
    return Framework.nativeIsLayerEnabled("subway");
  }

  public static void setEnabled(boolean enabled)
  {
    Framework.nativeSetLayerEnabled("subway", enabled);
  }
}
