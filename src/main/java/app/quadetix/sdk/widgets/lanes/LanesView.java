package app.quadetix.sdk.widgets.lanes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The lanes before a manoeuvre, side by side: one arrow per lane with a branch for each way it
 * leads; the lanes the route takes are drawn bright, the others dim. Gone while there are no lanes.
 */
public class LanesView extends View
{
  private static final int RECOMMENDED_COLOR = Color.WHITE;
  private static final int OTHER_COLOR = 0x66FFFFFF;

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  @Nullable
  private LaneInfo[] mLanes;

  public LanesView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    setVisibility(GONE);
  }

  /** Null or empty hides the view. */
  public void setLanes(@Nullable LaneInfo[] lanes)
  {
    mLanes = lanes;
    setVisibility(lanes == null || lanes.length == 0 ? GONE : VISIBLE);
    invalidate();
  }

  @Override
  protected void onDraw(@NonNull Canvas canvas)
  {
    if (mLanes == null || mLanes.length == 0)
      return;
    // Each lane gets an equal slot; the stem rises from the bottom to the middle, and each way
    // branches off its top at the way's angle.
    final float slot = (float) getWidth() / mLanes.length;
    final float h = getHeight();
    final float branch = Math.min(slot, h) * 0.35f;
    mPaint.setStrokeWidth(Math.max(2f, slot * 0.08f));
    for (int i = 0; i < mLanes.length; i++)
    {
      final LaneInfo lane = mLanes[i];
      final float x = slot * (i + 0.5f);
      final float top = h * 0.5f;
      mPaint.setColor(lane.isRecommended ? RECOMMENDED_COLOR : OTHER_COLOR);
      canvas.drawLine(x, h * 0.9f, x, top, mPaint);
      for (LaneInfo.LaneWay way : lane.ways)
      {
        final double a = Math.toRadians(way.angle);
        final float endX = x + (float) Math.sin(a) * branch;
        final float endY = top - (float) Math.cos(a) * branch;
        canvas.drawLine(x, top, endX, endY, mPaint);
        // Arrow head: two short strokes back from the tip, 30 degrees either side.
        for (int side = -1; side <= 1; side += 2)
        {
          final double back = a + Math.PI + side * Math.PI / 6;
          canvas.drawLine(endX, endY, endX + (float) Math.sin(back) * branch * 0.4f,
                          endY - (float) Math.cos(back) * branch * 0.4f, mPaint);
        }
      }
    }
  }
}
