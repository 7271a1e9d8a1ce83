/*
 * Builds the list of map layer modes offered to the user. It holds seven fixed modes in a set
 * order, and satellite is appended only when the native framework reports a non-empty background
 * tiles URL.
 */
package app.quadetix.maplayer;

import androidx.annotation.NonNull;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.Mode;

import java.util.ArrayList;
import java.util.List;

public abstract class LayersUtils
{
  @NonNull
  public static List getAvailableLayers()
  {
    @NonNull List layers = new ArrayList<>();
    layers.add(Mode.OUTDOORS);
    layers.add(Mode.DRIVING);
    layers.add(Mode.SUNLIGHT);
    layers.add(Mode.ISOLINES);
    layers.add(Mode.HIKING);
    layers.add(Mode.CYCLING);
    layers.add(Mode.SUBWAY);

    if (!Framework.nativeGetBackgroundTilesUrl().isEmpty()) {
      layers.add(Mode.SATELLITE);
    }

    return layers;
  }
}
