/*
 * Keeps the group ride on/off choice in a private preferences file and offers it as a two-item
 * cockpit menu. showGroupRideDialog reads the current value and marks the matching item with a
 * check and the highlighted colour pair. Tapping an item writes that item's value.
 */
package app.quadetix.maplayer

import android.content.Context
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog

/**
 * Group ride mode: an on/off choice kept in the cockpit prefs, lit on the STAR bar while on.
 */
object GroupRideSafetyController {
  private const val PREFS = "srpro_cockpit_prefs"
  private const val KEY_ENABLED = "group_ride_enabled"

  fun isGroupRideEnabled(context: Context): Boolean =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

  fun showGroupRideDialog(context: Context) {
    // Without an activity behind the context no dialog can be shown, so the call does nothing.
    val activity = context.findActivity() ?: return
    val enabled = isGroupRideEnabled(activity)
    val items = listOf(true to R.string.on, false to R.string.off).map { (value, labelRes) ->
      val isActive = value == enabled
      val label = activity.getString(labelRes)
      CockpitActionDialog.ActionItem(
        if (isActive) "\u2713 $label" else label,
        R.drawable.ic_xmb_group_ride,
        if (isActive) 0xFFFF6D00.toInt() else 0xFF9CA3AF.toInt(),
        if (isActive) 0xFFFF6D00.toInt() else 0xFFF3F4F6.toInt(),
      ) {
        // The write is asynchronous through apply, so a later isGroupRideEnabled in the same
        // process already reads the new value from memory.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, value).apply()
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.cockpit_group_ride), items)
  }
}
