package app.quadetix.sdk.widgets.speedlimit
// SKELETON
import android.content.Context
import android.util.AttributeSet
import android.view.View
enum class Mode { Normal, Warning, Alert }
enum class Shape(val cornerRadiusRatio: Float) { Circle(0.5f), Square(0.2f) }
data class SignColors(val background: Int, val border: Int, val text: Int, val units: Int) {
  companion object {
    val DEFAULT = SignColors(0, 0, 0, 0)
    fun from(context: Context, resId: Int, default: SignColors): SignColors = default
  }
}
abstract class SignView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : View(context, attrs, defStyleAttr, defStyleRes) {
  var mode: Mode = Mode.Normal
  fun containsPoint(x: Float, y: Float): Boolean = false
}
class CurrentSpeedView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : SignView(context, attrs, defStyleAttr, defStyleRes) {
  var speed: Int = 0
  var units: String = ""
  fun setSquarePalette(palette: SignPalette) {}
}
class SpeedLimitView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : SignView(context, attrs, defStyleAttr, defStyleRes) {
  var shape: Shape = Shape.Circle
  fun setSpeedLimit(speedLimit: Int?) {}
}
