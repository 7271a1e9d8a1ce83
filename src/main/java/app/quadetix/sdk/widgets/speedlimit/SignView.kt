package app.quadetix.sdk.widgets.speedlimit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A square sign drawn in the colours that its palette gives the current [mode]. The palette comes
 * from the style's om_widget_palette (an OmWidgetSignPalette style); without one every mode uses
 * [SignColors.DEFAULT].
 */
abstract class SignView(
  context: Context,
  attrs: AttributeSet?,
  defStyleAttr: Int,
  defStyleRes: Int,
) : View(context, attrs, defStyleAttr, defStyleRes) {
  protected var palette: SignPalette

  var mode: Mode = Mode.Normal
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  /** Corner radius as a fraction of the sign's size. */
  protected abstract val cornerRadiusRatio: Float

  protected val bounds = RectF()
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  protected val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val textPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      textAlign = Paint.Align.CENTER
      typeface = Typeface.DEFAULT_BOLD
    }

  init {
    val arr = context.obtainStyledAttributes(attrs, R.styleable.OmWidgetSignView, defStyleAttr, defStyleRes)
    palette =
      try {
        SignPalette.from(context, arr.getResourceId(R.styleable.OmWidgetSignView_om_widget_palette, 0), SignColors.DEFAULT)
      } finally {
        arr.recycle()
      }
  }

  protected val colors: SignColors
    get() = palette[mode]

  /** Whether the point, in this view's coordinates, lies on the sign's rounded outline or inside it. */
  fun containsPoint(
    x: Float,
    y: Float,
  ): Boolean {
    if (x < 0 || y < 0 || x > width || y > height) return false
    val radius = cornerRadiusRatio * min(width, height)
    // Distance to the nearest point of the inner rectangle whose corners are the arc centres.
    val dx = x - x.coerceIn(radius, width - radius)
    val dy = y - y.coerceIn(radius, height - radius)
    return dx * dx + dy * dy <= radius * radius
  }

  /** Fills the sign's shape, inset by [inset] px, and strokes its 1dp border. */
  protected fun drawFace(
    canvas: Canvas,
    colors: SignColors,
    inset: Float,
  ) {
    bounds.set(inset, inset, width - inset, height - inset)
    val radius = cornerRadiusRatio * bounds.width()
    fillPaint.color = colors.background
    canvas.drawRoundRect(bounds, radius, radius, fillPaint)
    strokePaint.color = colors.border
    strokePaint.strokeWidth = resources.displayMetrics.density
    canvas.drawRoundRect(bounds, radius, radius, strokePaint)
  }

  /** Draws [text] centred horizontally on [baseline], shrunk to fit [widthRatio] of the width. */
  protected fun drawText(
    canvas: Canvas,
    text: String,
    baseline: Float,
    textSize: Float,
    color: Int,
    widthRatio: Float = 0.8f,
  ) {
    textPaint.color = color
    textPaint.textSize = textSize
    val maxWidth = width * widthRatio
    val textWidth = textPaint.measureText(text)
    if (textWidth > maxWidth) textPaint.textSize = textSize * maxWidth / textWidth
    canvas.drawText(text, width / 2f, baseline, textPaint)
  }
}
