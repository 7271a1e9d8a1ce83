package app.quadetix.sdk.widgets.speedlimit

/**
 * Outline of a sign: its corner radius as a fraction of its size. The order matches the
 * om_widget_shape attribute values.
 */
enum class Shape(val cornerRadiusRatio: Float) {
  Circle(0.5f),
  Square(0.2f),
}
