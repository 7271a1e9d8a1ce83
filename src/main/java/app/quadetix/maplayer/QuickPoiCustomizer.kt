/*
 * Stores and resolves the target of each Quick POI wheel slot, and drives the menus that change
 * it. Each slot's settings are separate keys of the form slot_N_field in a private preferences
 * file; getSlotConfig reads them with defaults, and the resolve functions turn a config into the
 * icon and label shown for that slot. showCustomizerDialog opens a chain of menus (slot list,
 * target kind, then a category, place or route list), and every pick ends in applySlot. applySlot
 * writes all fields of the slot, tells SearchWheel the slots changed, then runs the caller's
 * callback.
 */
package app.quadetix.maplayer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.annotation.DrawableRes
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.sdk.bookmarks.data.BookmarkManager
import app.quadetix.sdk.search.DisplayedCategories
import java.io.File
import java.util.Locale

/**
 * What each Quick POI wheel slot (SearchWheel.SLOT_VIEW_IDS index) targets: the nearest POI of a
 * category (the default, SearchWheel.DEFAULT_SLOT_CATEGORIES), a saved place, or a saved GPX route.
 */
object QuickPoiCustomizer {
  private const val PREFS = "quick_poi_slots"

  enum class SlotType { CATEGORY, BOOKMARK, GPX_ROUTE }

  /** lat/lon are set for BOOKMARK, filePath for GPX_ROUTE; trackId is -1 (no bookmark track). */
  class SlotConfig(
    val type: SlotType,
    val categoryKey: String,
    val label: String,
    val lat: Double = Double.NaN,
    val lon: Double = Double.NaN,
    val trackId: Long = -1L,
    val filePath: String = "",
  )

  @JvmStatic
  fun getSlotConfig(context: Context, slot: Int): SlotConfig {
    val prefs = prefs(context)
    /**
     * A missing or unknown stored type name falls back to CATEGORY, so a slot never customised
     * behaves as a category slot.
     */
    val type = SlotType.values().firstOrNull { it.name == prefs.getString("slot_${slot}_type", null) }
      ?: SlotType.CATEGORY
    /**
     * A slot index past the end of the default list takes the first default category.
     */
    val defaultCategory = SearchWheel.DEFAULT_SLOT_CATEGORIES.getOrElse(slot) { SearchWheel.DEFAULT_SLOT_CATEGORIES[0] }
    /**
     * Doubles are stored as their raw long bits because preferences have no double type; the NaN
     * default means no coordinates were saved. The category is normalised on read, so a stored
     * "Category_Fuel" still matches "fuel".
     */
    return SlotConfig(
      type,
      normalizeCategoryKey(prefs.getString("slot_${slot}_category", null) ?: defaultCategory),
      prefs.getString("slot_${slot}_label", null).orEmpty(),
      Double.fromBits(prefs.getLong("slot_${slot}_lat", Double.NaN.toRawBits())),
      Double.fromBits(prefs.getLong("slot_${slot}_lon", Double.NaN.toRawBits())),
      prefs.getLong("slot_${slot}_track_id", -1L),
      prefs.getString("slot_${slot}_file", null).orEmpty(),
    )
  }

  @JvmStatic
  @DrawableRes
  fun resolveSlotIconRes(context: Context, slot: Int): Int {
    val config = getSlotConfig(context, slot)
    return when (config.type) {
      SlotType.BOOKMARK -> R.drawable.ic_bookmarks_and_tracks
      SlotType.GPX_ROUTE -> R.drawable.ic_file_gpx
      SlotType.CATEGORY -> categoryIconRes(context, config.categoryKey)
    }
  }

  @JvmStatic
  fun resolveSlotLabel(context: Context, slot: Int): CharSequence {
    val config = getSlotConfig(context, slot)
    return when (config.type) {
      // An empty stored label falls back to the generic name of the target kind.
      SlotType.BOOKMARK -> config.label.ifEmpty { context.getString(R.string.quick_poi_target_bookmark) }
      SlotType.GPX_ROUTE -> config.label.ifEmpty { context.getString(R.string.quick_poi_target_route) }
      SlotType.CATEGORY -> resolveCategoryLabel(context, config.categoryKey)
    }
  }

  /** Plain lower-case keys as SearchWheel uses them: " Category_Fuel" becomes "fuel". */
  @JvmStatic
  fun normalizeCategoryKey(categoryKey: String?): String =
    categoryKey.orEmpty().trim().lowercase(Locale.ROOT).removePrefix("category_")

  @JvmStatic
  fun resolveCategoryLabel(context: Context, categoryKey: String?): String {
    val category = normalizeCategoryKey(categoryKey)
    // Lookup order: a SearchWheel option with the same key gives its query string; otherwise a
    // string resource named category_<key>; otherwise the key itself with its first letter
    // upper-cased, e.g. "charging" becomes "Charging".
    SearchWheel.SearchOption.values().firstOrNull { it.mCategoryKey == category }?.let {
      return context.getString(it.mQueryId)
    }
    // getIdentifier returns 0 when no such resource exists.
    val labelRes = context.resources.getIdentifier("category_$category", "string", context.packageName)
    return if (labelRes != 0) context.getString(labelRes)
    else category.replaceFirstChar { it.titlecase(Locale.getDefault()) }
  }

  @JvmStatic
  fun getQuickPoiSummary(context: Context): String =
    SearchWheel.SLOT_VIEW_IDS.indices.joinToString(", ") { resolveSlotLabel(context, it) }

  /** Slot list, then per slot: category, saved place or GPX route. onApplied runs after a slot changes. */
  @JvmStatic
  fun showCustomizerDialog(context: Context, onApplied: Runnable?) {
    // Without an activity behind the context, nothing is shown.
    val activity = context.findActivity() ?: return
    // Titles and icons are resolved when the menu opens, so they show each slot's config at that
    // moment.
    val items = SearchWheel.SLOT_VIEW_IDS.indices.map { slot ->
      CockpitActionDialog.ActionItem(slotTitle(activity, slot), resolveSlotIconRes(activity, slot)) {
        showSlotTargetMenu(activity, slot, onApplied)
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.pref_customize_quick_poi_drop_title), items)
  }

  private fun showSlotTargetMenu(activity: Activity, slot: Int, onApplied: Runnable?) {
    val items = listOf(
      CockpitActionDialog.ActionItem(activity.getString(R.string.quick_poi_target_poi), R.drawable.ic_quick_poi_drop) {
        showCategoryMenu(activity, slot, onApplied)
      },
      CockpitActionDialog.ActionItem(activity.getString(R.string.quick_poi_target_bookmark), R.drawable.ic_bookmarks_and_tracks) {
        showBookmarkMenu(activity, slot, onApplied)
      },
      CockpitActionDialog.ActionItem(activity.getString(R.string.quick_poi_target_route), R.drawable.ic_file_gpx) {
        showRouteMenu(activity, slot, onApplied)
      },
    )
    CockpitActionDialog.showMenu(activity, slotTitle(activity, slot), items)
  }

  /** The engine's displayed categories, or SearchWheel.FALLBACK_OFFICIAL_CATEGORIES when it has none. */
  private fun showCategoryMenu(activity: Activity, slot: Int, onApplied: Runnable?) {
    // A throwing native call, a null result, or a list left empty after normalising, dropping
    // blank keys and removing duplicates all fall back to the fixed list.
    val keys = runCatching { DisplayedCategories.nativeGetKeys() }.getOrNull()
      ?.map { normalizeCategoryKey(it) }?.filter { it.isNotEmpty() }?.distinct()
      ?.takeIf { it.isNotEmpty() }
      ?: SearchWheel.FALLBACK_OFFICIAL_CATEGORIES.toList()
    val items = keys.map { key ->
      val label = "${SearchWheel.resolveCategoryEmoji(key)} ${resolveCategoryLabel(activity, key)}"
      CockpitActionDialog.ActionItem(label, categoryIconRes(activity, key)) {
        // The label stays empty and the coordinates and file path keep their defaults, so
        // applySlot clears whatever an earlier bookmark or route target stored.
        applySlot(activity, slot, SlotConfig(SlotType.CATEGORY, key, ""), onApplied)
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.quick_poi_pick_category_title), items)
  }

  /** The saved places of the bookmarks screens, by name. */
  private fun showBookmarkMenu(activity: Activity, slot: Int, onApplied: Runnable?) {
    // Bookmarks of all categories form one flat list; places with the same title appear as
    // separate items.
    val places = BookmarkManager.INSTANCE.categories.flatMap { it.bookmarks }
    if (places.isEmpty()) {
      Toast.makeText(activity, R.string.quick_poi_no_bookmarks, Toast.LENGTH_SHORT).show()
      return
    }
    val items = places.map { place ->
      CockpitActionDialog.ActionItem(place.title, R.drawable.ic_bookmarks_and_tracks) {
        // The slot keeps the place's title and coordinates as they are at pick time; trackId stays
        // -1.
        applySlot(activity, slot, SlotConfig(SlotType.BOOKMARK, "", place.title, place.lat, place.lon), onApplied)
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.quick_poi_target_bookmark), items)
  }

  /** The .gpx files of the gpx_routes folder GpxRouteController saves to, newest first. */
  private fun showRouteMenu(activity: Activity, slot: Int, onApplied: Runnable?) {
    // listFiles gives null when the folder is missing or unreadable, and orEmpty turns that into
    // the no-routes toast. The suffix check ignores case.
    val files = File(activity.filesDir, "gpx_routes").listFiles()
      ?.filter { it.isFile && it.name.lowercase(Locale.US).endsWith(".gpx") }
      ?.sortedByDescending { it.lastModified() }
      .orEmpty()
    if (files.isEmpty()) {
      Toast.makeText(activity, R.string.quick_poi_no_routes, Toast.LENGTH_SHORT).show()
      return
    }
    val items = files.map { file ->
      val name = file.name.dropLast(4)
      CockpitActionDialog.ActionItem(name, R.drawable.ic_file_gpx) {
        applySlot(activity, slot, SlotConfig(SlotType.GPX_ROUTE, "", name, filePath = file.absolutePath), onApplied)
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.quick_poi_target_route), items)
  }

  private fun applySlot(context: Context, slot: Int, config: SlotConfig, onApplied: Runnable?) {
    // Every field is written on each change so no value from a previous target type survives.
    // apply updates the in-memory values at once, so the resolve functions see the new config
    // right away.
    prefs(context).edit()
      .putString("slot_${slot}_type", config.type.name)
      .putString("slot_${slot}_category", config.categoryKey)
      .putString("slot_${slot}_label", config.label)
      .putLong("slot_${slot}_lat", config.lat.toRawBits())
      .putLong("slot_${slot}_lon", config.lon.toRawBits())
      .putLong("slot_${slot}_track_id", config.trackId)
      .putString("slot_${slot}_file", config.filePath)
      .apply()
    // SearchWheel is told first, so the callback runs after the wheel has been notified.
    SearchWheel.notifyQuickPoiSlotsChanged()
    onApplied?.run()
  }

  private fun slotTitle(context: Context, slot: Int): String =
    context.getString(R.string.quick_poi_slot_label, slot + 1, resolveSlotLabel(context, slot))

  @DrawableRes
  private fun categoryIconRes(context: Context, key: String): Int = when (key) {
    "fuel" -> R.drawable.ic_routing_fuel_on
    "parking" -> R.drawable.ic_routing_parking_on
    "eat" -> R.drawable.ic_routing_eat_on
    "food" -> R.drawable.ic_routing_food_on
    "atm" -> R.drawable.ic_routing_atm_on
    else -> context.resources.getIdentifier("ic_category_$key", "drawable", context.packageName)
      .takeIf { it != 0 } ?: R.drawable.ic_quick_poi_drop
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
