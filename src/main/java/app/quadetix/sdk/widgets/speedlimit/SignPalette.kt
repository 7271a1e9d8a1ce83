/*
 * Maps each Mode to the SignColors a sign uses. A palette is built from one shared color set, from
 * three per-mode sets, or from a style resource whose per-mode color styles fall back to defaults.
 */
package app.quadetix.sdk.widgets.speedlimit

import android.content.Context
import androidx.annotation.StyleRes

class SignPalette private constructor(
  private val colorsByMode: Map<Mode, SignColors>,
) {
  /**
   * getValue throws NoSuchElementException when the map has no entry for mode.
   */
  operator fun get(mode: Mode): SignColors = colorsByMode.getValue(mode)

  companion object {
    fun of(colors: SignColors): SignPalette =
      SignPalette(Mode.entries.associateWith { colors })

    fun of(
      normal: SignColors,
      warning: SignColors,
      alert: SignColors,
    ): SignPalette =
      SignPalette(
        mapOf(
          Mode.Normal to normal,
          Mode.Warning to warning,
          Mode.Alert to alert,
        ),
      )

    fun from(
      context: Context,
      @StyleRes paletteRef: Int,
      default: SignColors,
    ): SignPalette {
      // Zero means no palette style, so every mode shares the default.
      if (paletteRef == 0) return of(default)

      // Each mode's style reference is resolved through SignColors.from with the same default. The
      // array is recycled in finally.
      val arr = context.obtainStyledAttributes(paletteRef, R.styleable.OmWidgetSignPalette)
      return try {
        SignPalette(
          mapOf(
            Mode.Normal to
              SignColors.from(context, arr.getResourceId(R.styleable.OmWidgetSignPalette_om_widget_colors_normal, 0), default),
            Mode.Warning to
              SignColors.from(context, arr.getResourceId(R.styleable.OmWidgetSignPalette_om_widget_colors_warning, 0), default),
            Mode.Alert to
              SignColors.from(context, arr.getResourceId(R.styleable.OmWidgetSignPalette_om_widget_colors_alert, 0), default),
          ),
        )
      } finally {
        arr.recycle()
      }
    }
  }
}
