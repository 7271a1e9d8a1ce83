/*
 * Combines a current-speed sign and an optional speed-limit sign into one view, either side by
 * side or stacked, and draws a single pill-shaped background behind both. Init reads the
 * attributes twice, once without default styles, to decide which style each child gets. It then
 * applies shape, mode and position and adds the two children. The property setters pass changes on
 * to the children and then request a relayout or a redraw. onMeasure gives every visible sign the
 * same square size, and onLayout places the signs in order and rebuilds the connector and pill
 * shapes that onDraw paints and containsPoint tests touches against.
 */
package app.quadetix.sdk.widgets.speedlimit

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.min

class CombinedSpeedView
@JvmOverloads
constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = R.attr.om_widget_combined_speed_view_style,
  defStyleRes: Int = R.style.OmWidget_CombinedSpeedView,
) : ViewGroup(context, attrs, defStyleAttr, defStyleRes) {
  // Top and Bottom stack the signs vertically; Start and End are resolved against the layout
  // direction in isCurrentSpeedFirst. Init picks an entry by the ordinal read from an integer
  // attribute, so the order of the entries matters.
  enum class CurrentSpeedPosition {
    Top,
    Bottom,
    Left,
    Right,
    Start,
    End
  }

  private companion object {
    const val NO_STYLE = 0
    const val ANTHRACITE_BG_COLOR = 0xD922262E.toInt()
    const val ANTHRACITE_BORDER_COLOR = 0x33FFFFFF
    const val ALERT_BG_COLOR = 0xE6F54137.toInt()
    const val WARNING_TEXT_COLOR = 0xFFFFB300.toInt()
    /**
     * Stands for a dimension whose measure spec is UNSPECIFIED.
     */
    const val UNBOUNDED = Int.MAX_VALUE

    // A style set directly on the view wins; otherwise the theme attribute is used with a fallback style.
    fun signStyle(
      base: TypedArray,
      styleable: TypedArray,
      styleableRef: Int,
      themeRef: Int,
      styleRef: Int,
    ): SignStyle {
      // The base array was read without defStyleAttr or defStyleRes, so a nonzero id here did not
      // come through the default style chain.
      val directStyleRes = base.getResourceId(styleableRef, NO_STYLE)
      if (directStyleRes != NO_STYLE) {
        // With defStyleAttr set to NO_STYLE, the child resolves only this style resource and
        // ignores its theme attribute.
        return SignStyle(defStyleAttr = NO_STYLE, defStyleRes = directStyleRes)
      }

      val configuredStyleRes = styleable.getResourceId(styleableRef, NO_STYLE)
      // The child looks up themeRef first. Failing that, it uses the style named in this view's
      // default style, or styleRef when that is unset.
      return SignStyle(defStyleAttr = themeRef, defStyleRes = if (configuredStyleRes != NO_STYLE) configuredStyleRes else styleRef)
    }
  }

  private val fillPaint: Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.FILL
      color = ANTHRACITE_BG_COLOR
    }
  private val borderPaint: Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      color = ANTHRACITE_BORDER_COLOR
      // The stroke is one density-independent pixel wide, since density is pixels per dp.
      strokeWidth = context.resources.displayMetrics.density
    }

  // Covers the span between the two sign centers. containsPoint uses it so the gap between two
  // rounded signs still counts as a hit.
  private val connectorBounds = RectF()
  // Stays empty until a layout gives the current-speed sign a width; onDraw skips drawing while it
  // is empty.
  private val pillBounds = RectF()
  private val pillPath = Path()
  private val currentSpeedView: CurrentSpeedView
  private val speedLimitView: SpeedLimitView
  private var backgroundPalette: SignPalette = SignPalette.of(SignColors.DEFAULT)

  // The setter only requests a relayout, because onLayout rebuilds the connector and pill path
  // after it repositions the signs.
  var currentSpeedPosition: CurrentSpeedPosition = CurrentSpeedPosition.Left
    set(value) {
      if (field == value) return
      field = value
      requestLayout()
      invalidate()
    }
  // Only the speed-limit sign takes the shape. The path is rebuilt right away because the sign
  // positions do not change.
  var shape: Shape = Shape.Circle
    set(value) {
      if (field == value) return
      field = value
      speedLimitView.shape = value
      updatePillPath()
      invalidate()
    }
  // The mode is passed to both signs and also selects the fill color from backgroundPalette.
  var mode: Mode = Mode.Normal
    set(value) {
      if (field == value) return
      field = value
      currentSpeedView.mode = value
      speedLimitView.mode = value
      applyBackgroundColor()
      invalidate()
    }

  init {
    // A ViewGroup skips onDraw by default, and the pill background would otherwise never be
    // painted.
    setWillNotDraw(false)

    val baseTypedArray =
      context.theme.obtainStyledAttributes(
        attrs,
        R.styleable.OmWidgetCombinedSpeedView,
        NO_STYLE,
        NO_STYLE,
      )
    val styleableTypedArray =
      context.theme.obtainStyledAttributes(
        attrs,
        R.styleable.OmWidgetCombinedSpeedView,
        defStyleAttr,
        defStyleRes,
      )
    // This is checked before any palette is built. It decides whether the anthracite palette below
    // replaces the one read from attributes.
    val backgroundConfigured =
      styleableTypedArray.hasValue(R.styleable.OmWidgetCombinedSpeedView_om_widget_background_color) ||
        styleableTypedArray.hasValue(R.styleable.OmWidgetCombinedSpeedView_om_widget_background_palette)

    try {
      val currentSpeedViewStyle =
        signStyle(
          base = baseTypedArray,
          styleable = styleableTypedArray,
          styleableRef = R.styleable.OmWidgetCombinedSpeedView_om_widget_current_speed_view_style,
          themeRef = R.attr.om_widget_current_speed_view_style,
          styleRef = R.style.OmWidget_CurrentSpeedView_Combined,
        )
      // Both children must be assigned before the shape and mode setters below run, because those
      // setters dereference them.
      currentSpeedView =
        CurrentSpeedView(context, defStyleAttr = currentSpeedViewStyle.defStyleAttr, defStyleRes = currentSpeedViewStyle.defStyleRes)

      val speedLimitViewStyle =
        signStyle(
          base = baseTypedArray,
          styleable = styleableTypedArray,
          styleableRef = R.styleable.OmWidgetCombinedSpeedView_om_widget_speed_limit_view_style,
          themeRef = R.attr.om_widget_speed_limit_view_style,
          styleRef = R.style.OmWidget_SpeedLimitView_Combined,
        )
      speedLimitView =
        SpeedLimitView(context, defStyleAttr = speedLimitViewStyle.defStyleAttr, defStyleRes = speedLimitViewStyle.defStyleRes)

      val backgroundColor =
        styleableTypedArray.getColor(
          R.styleable.OmWidgetCombinedSpeedView_om_widget_background_color,
          SignColors.DEFAULT.background,
        )
      // A zero palette reference gives every mode the default colors, with the background color
      // resolved above.
      backgroundPalette =
        SignPalette.from(
          context = context,
          paletteRef = styleableTypedArray.getResourceId(R.styleable.OmWidgetCombinedSpeedView_om_widget_background_palette, NO_STYLE),
          default = SignColors.DEFAULT.copy(background = backgroundColor),
        )
      shape =
        Shape.entries[
          styleableTypedArray.getInt(
            R.styleable.OmWidgetCombinedSpeedView_om_widget_shape,
            shape.ordinal,
          )
        ]
      mode =
        Mode.entries[
          styleableTypedArray.getInt(
            R.styleable.OmWidgetCombinedSpeedView_om_widget_mode,
            mode.ordinal,
          )
        ]
      currentSpeedPosition =
        CurrentSpeedPosition.entries[
          styleableTypedArray.getInt(
            R.styleable.OmWidgetCombinedSpeedView_om_widget_current_speed_position,
            currentSpeedPosition.ordinal,
          )
        ]

      // The layout editor preview shows sample values. At runtime the view starts with the limit
      // sign hidden.
      if (isInEditMode) {
        currentSpeedView.speed = 60
        setSpeedLimit(90)
      } else {
        setSpeedLimit(null)
      }
    } finally {
      // Both arrays are recycled even if child construction or palette loading throws.
      styleableTypedArray.recycle()
      baseTypedArray.recycle()
    }

    // The modes differ only in the third color. Normal and alert use white, and warning uses
    // WARNING_TEXT_COLOR.
    currentSpeedView.setSquarePalette(
      SignPalette.of(
        normal = SignColors(0, 0, Color.WHITE, 0),
        warning = SignColors(0, 0, WARNING_TEXT_COLOR, 0),
        alert = SignColors(0, 0, Color.WHITE, 0),
      ),
    )

    // Unless a layout or style sets a background, alert gets its own and normal and warning share one.
    if (!backgroundConfigured) backgroundPalette =
      SignPalette.of(
        normal = SignColors.DEFAULT.copy(background = ANTHRACITE_BG_COLOR),
        warning = SignColors.DEFAULT.copy(background = ANTHRACITE_BG_COLOR),
        alert = SignColors.DEFAULT.copy(background = ALERT_BG_COLOR),
      )

    // These calls repeat the propagation on purpose. The setters in the try block return early
    // when an attribute equals the current default, which would leave the children unsynced.
    speedLimitView.shape = shape
    currentSpeedView.mode = mode
    speedLimitView.mode = mode
    applyBackgroundColor()
    // The children are made non-clickable because all touches are intercepted and handled by this
    // view.
    currentSpeedView.isClickable = false
    speedLimitView.isClickable = false

    addView(currentSpeedView)
    addView(speedLimitView)
  }

  var speed: Int
    get() = currentSpeedView.speed
    set(value) {
      currentSpeedView.speed = value
    }

  var units: String
    get() = currentSpeedView.units
    set(value) {
      currentSpeedView.units = value
    }

  // GONE, unlike INVISIBLE, makes onMeasure and onLayout drop to a single sign, and the pill then
  // shrinks to the current-speed sign.
  fun setSpeedLimit(@Suppress("SpellCheckingInspection") speedlimit: Int?) {
    if (speedlimit == null) {
      speedLimitView.visibility = GONE
    } else {
      speedLimitView.setSpeedLimit(speedlimit)
      speedLimitView.visibility = VISIBLE
    }
  }

  // The fill is drawn before the border so the stroke stays visible on top.
  override fun onDraw(canvas: Canvas) {
    if (currentSpeedView.visibility != VISIBLE || pillBounds.isEmpty) return

    canvas.drawPath(pillPath, fillPaint)
    canvas.drawPath(pillPath, borderPaint)
  }

  // Every gesture is routed to onTouchEvent here, so the children never receive touches.
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

  // A down outside both signs and the connector returns false, so the gesture goes to views
  // underneath, for example through the transparent corners. Any other event is consumed, and
  // click handling runs only when this view is clickable.
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN && !containsPoint(event.x, event.y)) {
      return false
    }
    if (isClickable || isLongClickable) {
      super.onTouchEvent(event)
    }
    return true
  }

  // x and y are in this view's coordinates. Each child's left and top are subtracted to test in
  // that child's own space.
  private fun containsPoint(
    x: Float,
    y: Float,
  ): Boolean {
    if (currentSpeedView.visibility == VISIBLE &&
      currentSpeedView.containsPoint(x - currentSpeedView.left, y - currentSpeedView.top)
    ) {
      return true
    }
    if (speedLimitView.visibility == VISIBLE && speedLimitView.containsPoint(x - speedLimitView.left, y - speedLimitView.top)) {
      return true
    }
    return currentSpeedView.visibility == VISIBLE &&
      speedLimitView.visibility == VISIBLE &&
      connectorBounds.contains(x, y)
  }

  // Example: horizontal layout with both signs, exact 300×100 specs and no padding. sizeByWidth is
  // 150 and sizeByHeight is 100, so signSize is 100. resolveSize keeps the exact 300×100, and
  // onLayout then centers the 200-wide row.
  override fun onMeasure(
    widthMeasureSpec: Int,
    heightMeasureSpec: Int,
  ) {
    val sideCount = if (speedLimitView.visibility == GONE) 1 else 2
    val spanX = if (isVertical) 1 else sideCount
    val spanY = if (isVertical) sideCount else 1

    val horizontalPadding = paddingLeft + paddingRight
    val verticalPadding = paddingTop + paddingBottom
    val availableWidth = availableSize(widthMeasureSpec, horizontalPadding)
    val availableHeight = availableSize(heightMeasureSpec, verticalPadding)

    // When neither axis is bounded, the size falls back to a suggested minimum. Otherwise the sign
    // size is the largest square that fits on every bounded axis.
    val signSize =
      if (availableWidth == UNBOUNDED && availableHeight == UNBOUNDED) {
        if (isVertical) suggestedMinimumWidth else suggestedMinimumHeight
      } else {
        val sizeByWidth = if (availableWidth == UNBOUNDED) UNBOUNDED else availableWidth / spanX
        val sizeByHeight = if (availableHeight == UNBOUNDED) UNBOUNDED else availableHeight / spanY
        sizeByWidth.coerceAtMost(sizeByHeight)
      }.coerceAtLeast(0)

    // Every visible sign is forced to the same exact square.
    val signMeasureSpec = MeasureSpec.makeMeasureSpec(signSize, MeasureSpec.EXACTLY)
    forEachVisibleSign { it.measure(signMeasureSpec, signMeasureSpec) }

    setMeasuredDimension(
      resolveSize(horizontalPadding + signSize * spanX, widthMeasureSpec),
      resolveSize(verticalPadding + signSize * spanY, heightMeasureSpec),
    )
  }

  // Start and End depend on the layout direction, so order and pill corners must be recomputed.
  override fun onRtlPropertiesChanged(layoutDirection: Int) {
    super.onRtlPropertiesChanged(layoutDirection)
    requestLayout()
    invalidate()
  }

  override fun onLayout(
    changed: Boolean,
    l: Int,
    t: Int,
    r: Int,
    b: Int,
  ) {
    val sideCount = if (speedLimitView.visibility == GONE) 1 else 2
    // Every visible sign was measured to this same square size.
    val signSize = currentSpeedView.measuredWidth
    val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
    val contentHeight = (height - paddingTop - paddingBottom).coerceAtLeast(0)
    val spanX = if (isVertical) 1 else sideCount
    val spanY = if (isVertical) sideCount else 1
    // Centers the row or column inside the padded content area; the leftover space is split in
    // half.
    var x = paddingLeft + (contentWidth - signSize * spanX) / 2
    var y = paddingTop + (contentHeight - signSize * spanY) / 2

    val sequence =
      if (isCurrentSpeedFirst) {
        listOf<SignView>(currentSpeedView, speedLimitView)
      } else {
        listOf<SignView>(speedLimitView, currentSpeedView)
      }

    sequence.forEach { sign ->
      if (sign.visibility == GONE) return@forEach

      val childRight = x + signSize
      val childBottom = y + signSize
      sign.layout(x, y, childRight, childBottom)

      if (isVertical) {
        y = childBottom
      } else {
        x = childRight
      }
    }

    // Example: signs at x 50 and 150 with size 100 give a connector from 100 to 200, spanning the
    // full sign height.
    if (currentSpeedView.visibility == VISIBLE && speedLimitView.visibility == VISIBLE) {
      if (isVertical) {
        val fromY = currentSpeedView.top + signSize * 0.5f
        val toY = speedLimitView.top + signSize * 0.5f
        connectorBounds.set(currentSpeedView.left.toFloat(), min(fromY, toY), currentSpeedView.right.toFloat(), max(fromY, toY))
      } else {
        val fromX = currentSpeedView.left + signSize * 0.5f
        val toX = speedLimitView.left + signSize * 0.5f
        connectorBounds.set(min(fromX, toX), currentSpeedView.top.toFloat(), max(fromX, toX), currentSpeedView.bottom.toFloat())
      }
    } else {
      connectorBounds.setEmpty()
    }

    updatePillPath()
  }

  // rewind clears the path but keeps its storage, since the path is rebuilt after every layout.
  private fun updatePillPath() {
    pillPath.rewind()

    if (currentSpeedView.visibility != VISIBLE || currentSpeedView.width <= 0) {
      pillBounds.setEmpty()
      return
    }

    val signSize = currentSpeedView.width.toFloat()
    // Half the stroke width is inset so the border falls entirely inside the signs' bounds.
    val inset = borderPaint.strokeWidth * 0.5f
    // The current-speed end always uses the Square corner ratio; the limit end follows the shape
    // of the speed-limit sign.
    val squareRadius = Shape.Square.cornerRadiusRatio * signSize
    val roundRadius = speedLimitView.shape.cornerRadiusRatio * signSize

    if (speedLimitView.visibility != VISIBLE || speedLimitView.width <= 0) {
      pillBounds.set(
        currentSpeedView.left.toFloat(),
        currentSpeedView.top.toFloat(),
        currentSpeedView.right.toFloat(),
        currentSpeedView.bottom.toFloat(),
      )
      pillBounds.inset(inset, inset)
      pillPath.addRoundRect(pillBounds, squareRadius, squareRadius, Path.Direction.CW)
      return
    }

    // The union of both sign rectangles forms the pill.
    pillBounds.set(
      min(currentSpeedView.left, speedLimitView.left).toFloat(),
      min(currentSpeedView.top, speedLimitView.top).toFloat(),
      max(currentSpeedView.right, speedLimitView.right).toFloat(),
      max(currentSpeedView.bottom, speedLimitView.bottom).toFloat(),
    )
    pillBounds.inset(inset, inset)

    // addRoundRect takes x and y radius pairs in the order top-left, top-right, bottom-right,
    // bottom-left. Each end therefore fills the two corners on its side.
    val radii =
      if (isVertical) {
        val topRadius = if (isCurrentSpeedFirst) squareRadius else roundRadius
        val bottomRadius = if (isCurrentSpeedFirst) roundRadius else squareRadius
        floatArrayOf(
          topRadius,
          topRadius,
          topRadius,
          topRadius,
          bottomRadius,
          bottomRadius,
          bottomRadius,
          bottomRadius,
        )
      } else {
        val leftRadius = if (isCurrentSpeedFirst) squareRadius else roundRadius
        val rightRadius = if (isCurrentSpeedFirst) roundRadius else squareRadius
        floatArrayOf(
          leftRadius,
          leftRadius,
          rightRadius,
          rightRadius,
          rightRadius,
          rightRadius,
          leftRadius,
          leftRadius,
        )
      }
    pillPath.addRoundRect(pillBounds, radii, Path.Direction.CW)
  }

  private val isVertical: Boolean
    get() = currentSpeedPosition == CurrentSpeedPosition.Top || currentSpeedPosition == CurrentSpeedPosition.Bottom

  // With Start, the current speed comes first in LTR and second in RTL; End is the reverse.
  private val isCurrentSpeedFirst: Boolean
    get() =
      when (currentSpeedPosition) {
        CurrentSpeedPosition.Top, CurrentSpeedPosition.Left -> true
        CurrentSpeedPosition.Bottom, CurrentSpeedPosition.Right -> false
        CurrentSpeedPosition.Start -> layoutDirection != LAYOUT_DIRECTION_RTL
        CurrentSpeedPosition.End -> layoutDirection == LAYOUT_DIRECTION_RTL
      }

  private fun applyBackgroundColor() {
    // Called on init and on each mode change. Assigning backgroundPalette alone does not recolor
    // the fill.
    fillPaint.color = backgroundPalette[mode].background
  }

  // Skips only GONE signs, so an INVISIBLE sign is still measured.
  private inline fun forEachVisibleSign(action: (SignView) -> Unit) {
    listOf<SignView>(currentSpeedView, speedLimitView).forEach { sign ->
      if (sign.visibility != GONE) action(sign)
    }
  }

  // AT_MOST and EXACTLY are both treated as a limit after padding, clamped at zero. UNSPECIFIED
  // becomes UNBOUNDED.
  private fun availableSize(
    spec: Int,
    padding: Int,
  ): Int =
    when (MeasureSpec.getMode(spec)) {
      MeasureSpec.UNSPECIFIED -> UNBOUNDED
      else -> (MeasureSpec.getSize(spec) - padding).coerceAtLeast(0)
    }

  // The resolved style pair passed to a child sign's constructor.
  data class SignStyle(
    val defStyleAttr: Int,
    val defStyleRes: Int,
  )
}
