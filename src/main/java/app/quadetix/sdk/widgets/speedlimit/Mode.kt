package app.quadetix.sdk.widgets.speedlimit

/** How urgently a sign is drawn. The order matches the om_widget_mode attribute values. */
enum class Mode {
  Normal,
  Warning,
  Alert,
}
