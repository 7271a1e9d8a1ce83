package app.quadetix.sdk.util;

import androidx.annotation.NonNull;

import app.quadetix.sdk.maplayer.Mode;

public class SharedPropertiesUtils
{
  /**
   * Records that the user has seen (used) the layer, so its "new" marker is not shown again.
   */
  public static void setLayerMarkerShownForLayerMode(@NonNull Mode mode)
  {
    Config.prefs().edit().putBoolean("layer_marker_shown_" + mode.name(), true).apply();
  }
}
