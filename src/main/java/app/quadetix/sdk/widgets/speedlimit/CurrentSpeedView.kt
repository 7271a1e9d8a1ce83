package app.quadetix.sdk.widgets.speedlimit

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/** The current speed as a number with its units below, on a rounded square. */
class CurrentSpeedView(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0,
) : SignView(context, attrs, defStyleAttr, defStyleRes) {
  var speed: Int = 0
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  var units: String = ""
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  override val cornerRadiusRatio: Float
    get() = Shape.Square.cornerRadiusRatio

  /** This sign is always a square; sets its colours per mode. */
  fun setSquarePalette(palette: SignPalette) {
    this.palette = palette
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val colors = colors
    val size = width.toFloat()
    drawFace(canvas, colors, 0f)
    drawText(canvas, speed.toString(), size * 0.58f, size * 0.44f, colors.text)
    drawText(canvas, units, size * 0.82f, size * 0.17f, colors.text)
  }
}
