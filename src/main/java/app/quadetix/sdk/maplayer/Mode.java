/*
 * Each constant carries an engine layer name, and isEnabled and setEnabled dispatch by constant:
 * traffic, isolines and subway go through their managers, sunlight reads and writes the monochrome
 * preference, and the rest toggle the engine layer by its name.
 */
package app.quadetix.sdk.maplayer;

import android.content.Context;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.isolines.IsolinesManager;
import app.quadetix.sdk.maplayer.subway.SubwayManager;
import app.quadetix.sdk.maplayer.traffic.TrafficManager;
import app.quadetix.sdk.util.Config;

/**
 * The map layers the layer menu switches. Most are engine layers; sunlight is the monochrome display mode that
 * Config keeps.
 */
public enum Mode
{
  CYCLING("cycling"),
  DRIVING("traffic"),
  HIKING("hiking"),
  ISOLINES("isolines"),
  OUTDOORS("outdoors"),
  SATELLITE("background"),
  SUBWAY("subway"),
  /**
   * The empty name never reaches the engine, since both switches handle SUNLIGHT first.
   */
  SUNLIGHT("");


  private final String mLayer;

  Mode(String layer)
  {
    mLayer = layer;
  }

  public boolean isEnabled(@NonNull Context context)
  {
    switch (this)
    {
    case DRIVING: return TrafficManager.INSTANCE.isEnabled();
    case ISOLINES: return IsolinesManager.isEnabled();
    case SUBWAY: return SubwayManager.isEnabled();
    case SUNLIGHT: return Config.getSunlightMonochromeMode() != 0;
    default: return Framework.nativeIsLayerEnabled(mLayer);
    }
  }

  public void setEnabled(@NonNull Context context, boolean enabled)
  {
    switch (this)
    {
    case DRIVING: TrafficManager.INSTANCE.setEnabled(enabled); break;
    case ISOLINES: IsolinesManager.setEnabled(enabled); break;
    case SUBWAY: SubwayManager.setEnabled(enabled); break;
    // Stored as 1 or 0; isEnabled counts any nonzero mode as on.
    case SUNLIGHT: MwmApplication.prefs(context).edit().putInt(Config.KEY_SUNLIGHT_MONOCHROME_MODE, enabled ? 1 : 0).apply(); break;
    default: Framework.nativeSetLayerEnabled(mLayer, enabled);
    }
  }
}
