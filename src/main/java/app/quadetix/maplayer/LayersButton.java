/*
 * A frame holding the layers icon at full size and a small round dot in the base accent colour.
 * The dot starts hidden, and setHasActiveLayers is what shows or hides it.
 */
package app.quadetix.maplayer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.quadetix.R;

/**
 * The map layers button: a layers icon with an accent dot in its top end corner while any map layer
 * is on.
 */
public class LayersButton extends FrameLayout
{
  private final View mActiveDot;

  public LayersButton(@NonNull Context context, @Nullable AttributeSet attrs)
  {
    super(context, attrs);
    final ImageView icon = new ImageView(context);
    icon.setImageResource(R.drawable.ic_cockpit_layers);
    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    final GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(ContextCompat.getColor(context, R.color.base_accent));
    mActiveDot = new View(context);
    mActiveDot.setBackground(dot);
    mActiveDot.setVisibility(GONE);
    // The dot is 10 dp converted to pixels; for example, a density of 2.75 gives 27.5, rounded to
    // 28 px. It is pinned to the top end corner, which follows the layout direction.
    final int size = Math.round(10 * getResources().getDisplayMetrics().density);
    addView(mActiveDot, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
  }

  public void setHasActiveLayers(boolean hasActiveLayers)
  {
    // GONE rather than INVISIBLE; the dot is placed by gravity, so hiding it moves nothing else.
    mActiveDot.setVisibility(hasActiveLayers ? VISIBLE : GONE);
  }
}
