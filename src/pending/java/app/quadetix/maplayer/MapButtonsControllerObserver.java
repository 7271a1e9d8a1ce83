/*
 * Adapts a lifecycle Observer callback to MapButtonsController. Each changed value is cast to
 * Integer and passed, together with the stored controller, to a static method on that class.
 */
package app.quadetix.maplayer;

import androidx.lifecycle.Observer;

/* Forwards observed integer values to the MapButtonsController. */
public final class MapButtonsControllerObserver implements Observer {
  public final MapButtonsController mController;

  public MapButtonsControllerObserver(MapButtonsController mapButtonsController) {
    this.mController = mapButtonsController;
  }

  @Override // androidx.lifecycle.Observer
  public final void onChanged(Object obj) {
    MapButtonsController.$r8$lambda$0Wpgg50HpIAsceKsCYAImU2icS4(this.mController, ((Integer) obj).intValue());
  }
}
