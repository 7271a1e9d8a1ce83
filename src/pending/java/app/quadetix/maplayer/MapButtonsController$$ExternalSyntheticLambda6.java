/*
 * Observer that unboxes each value to int and passes it, with the MapButtonsController given at
 * construction, to a static method of that controller. A null value throws on unboxing.
 */
package app.quadetix.maplayer;

import androidx.lifecycle.Observer;

public final class MapButtonsController$$ExternalSyntheticLambda6 implements Observer {
    public final MapButtonsController f$0;

    public MapButtonsController$$ExternalSyntheticLambda6(MapButtonsController mapButtonsController) {
        this.f$0 = mapButtonsController;
    }

    @Override
    public final void onChanged(Object obj) {
        MapButtonsController.$r8$lambda$0Wpgg50HpIAsceKsCYAImU2icS4(this.f$0, ((Integer) obj).intValue());
    }
}
