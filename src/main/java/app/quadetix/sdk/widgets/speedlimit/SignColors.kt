package app.quadetix.sdk.widgets.speedlimit

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes

/** Colours of one sign in one mode. A transparent (0) colour leaves that part undrawn. */
data class SignColors(
  @ColorInt val background: Int,
  @ColorInt val ring: Int,
  @ColorInt val text: Int,
  @ColorInt val border: Int,
) {
  companion object {
    /** A plain speed-limit sign: white face, red ring, black figures, no border. */
    val DEFAULT = SignColors(Color.WHITE, 0xFFE53935.toInt(), Color.BLACK, 0)

    /** Reads a colours style (styleable OmWidgetSignColors); a colour it leaves out comes from [default]. */
    fun from(
      context: Context,
      @StyleRes resId: Int,
      default: SignColors,
    ): SignColors {
      if (resId == 0) return default
      val arr = context.obtainStyledAttributes(resId, R.styleable.OmWidgetSignColors)
      return try {
        SignColors(
          background = arr.getColor(R.styleable.OmWidgetSignColors_om_widget_background_color, default.background),
          ring = arr.getColor(R.styleable.OmWidgetSignColors_om_widget_ring_color, default.ring),
          text = arr.getColor(R.styleable.OmWidgetSignColors_om_widget_text_color, default.text),
          border = arr.getColor(R.styleable.OmWidgetSignColors_om_widget_border_color, default.border),
        )
      } finally {
        arr.recycle()
      }
    }
  }
}
