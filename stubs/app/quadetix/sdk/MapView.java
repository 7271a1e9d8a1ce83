/*
 * Stand-in for the native engine's map surface (the renderer can't be had): a plain view that fills the
 * screen with the map's background colour where the engine would draw the map.
 */
package app.quadetix.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View
{
  public MapView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
  }
}
