package app.quadetix.routing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.quadetix.MapScreen
import app.quadetix.R
import org.robolectric.shadows.ShadowDialog

/** Taps through the cockpit bar and the dialogs in the GPX tests, as a rider would. */
internal object GpxUi {
  fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean): T? = when {
    type.isInstance(view) && match(type.cast(view)!!) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, match) }
    else -> null
  }

  private fun top(): View = ShadowDialog.getLatestDialog().window!!.decorView

  fun dialogTexts(): List<String> = texts(top())

  /** Taps the row or button whose text is [label] (a track row reads "label (km …)"). */
  fun tap(label: String, root: View = top()) {
    var v: View = find(root, TextView::class.java) { it.text.toString() == label || it.text.startsWith("$label (") }
      ?: throw AssertionError("no '$label' in ${texts(root)}")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    settle()
  }

  /** Types [text] into the input dialog on top and confirms with [confirm]. */
  fun enter(text: String, confirm: String) {
    find(top(), EditText::class.java) { true }!!.setText(text)
    tap(confirm)
  }

  /** An item of the cockpit's STAR bar. */
  fun star(activity: Activity, label: Int) {
    activity.findViewById<View>(R.id.cockpit_btn_hamburger)!!.performClick()
    activity.findViewById<View>(R.id.cockpit_btn_star)!!.performClick()
    tap(activity.getString(label), activity.findViewById<View>(R.id.cockpit_horizontal_items)!!)
  }

  /** Lets the GPX file work and what it posts to the main thread finish. */
  fun settle() = repeat(2) {
    GpxRouteController.ioExecutor.submit {}.get()
    MapScreen.idle(0)
  }

  fun gpx(name: String, vararg points: Pair<Double, Double>) =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\"><trk><name>$name</name><trkseg>" +
      points.joinToString("") { "<trkpt lat=\"${it.first}\" lon=\"${it.second}\"/>" } + "</trkseg></trk></gpx>"
}
