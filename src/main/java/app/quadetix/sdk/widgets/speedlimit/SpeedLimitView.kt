package app.quadetix.sdk.widgets.speedlimit

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/** A speed-limit sign: the limit inside a ring, round or square by [shape]; empty while there is no limit. */
class SpeedLimitView(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0,
) : SignView(context, attrs, defStyleAttr, defStyleRes) {
  private companion object {
    // Fractions of the sign's size: the gap around the face and the ring's width.
    const val MARGIN_RATIO = 0.06f
    const val RING_RATIO = 0.1f
  }

  private var speedLimit: Int? = null

  var shape: Shape = Shape.Circle
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  override val cornerRadiusRatio: Float
    get() = shape.cornerRadiusRatio

  fun setSpeedLimit(speedLimit: Int?) {
    if (this.speedLimit == speedLimit) return
    this.speedLimit = speedLimit
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val limit = speedLimit ?: return
    val colors = colors
    val size = width.toFloat()
    drawFace(canvas, colors, size * MARGIN_RATIO)

    // The ring lies just inside the face's edge.
    val ringWidth = size * RING_RATIO
    bounds.inset(ringWidth / 2, ringWidth / 2)
    val radius = cornerRadiusRatio * bounds.width()
    strokePaint.color = colors.ring
    strokePaint.strokeWidth = ringWidth
    canvas.drawRoundRect(bounds, radius, radius, strokePaint)

    drawText(canvas, limit.toString(), size * 0.64f, size * 0.4f, colors.text, widthRatio = 0.6f)
  }
}
