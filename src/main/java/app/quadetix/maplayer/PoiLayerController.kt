/*
 * Manages a map overlay that shows chosen POI categories, and the routing profiles that pick which
 * categories are chosen. Category sets are stored in shared preferences, one per profile tab, and
 * sent to the native Framework together with a latitude and longitude. The overlay is cleared
 * whenever the draw scale drops below 15. While the app is in the foreground and a selection
 * exists, a main-looper runnable checks the zoom every 350 ms. The master router and its
 * sub-profiles set the RoutingOptions road types to avoid and the map style, and the motorcycle
 * sub-profile also swaps the active POI preset. A selector dialog edits per-tab drafts in memory
 * and writes them only when OK is pressed.
 */
package app.quadetix.maplayer

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.sdk.Framework
import app.quadetix.sdk.MapStyle
import app.quadetix.sdk.Router
import app.quadetix.sdk.maplayer.isolines.IsolinesManager
import app.quadetix.sdk.maplayer.subway.SubwayManager
import app.quadetix.sdk.routing.RoutingController
import app.quadetix.sdk.routing.RoutingOptions
import app.quadetix.sdk.search.DisplayedCategories
import app.quadetix.sdk.settings.RoadType
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.roundToInt

/**
 * All state below lives in this singleton for the whole process. The handler runs on the main
 * looper, so the monitor ticks run on the main thread.
 */
object PoiLayerController {
  /**
   * key is the category id sent to the native overlay. labelRes and iconRes are looked up by name
   * in loadOfficialCategories, and both are always nonzero there.
   */
  data class PoiCategory(
    val key: String,
    val labelRes: Int,
    val iconRes: Int,
  )

  /**
   * A tab's position is the profile index passed to getCategoriesForProfile and
   * getDefaultPresetForProfile. The last tab is CUSTOM_PROFILE_INDEX, whose default preset is
   * empty.
   */
  private val PROFILE_TAB_LABELS =
    arrayOf("FAST", "TOURING", "CURVY", "OFFROAD", "ENDURO", "CUSTOM")
  private const val CUSTOM_PROFILE_INDEX = 5
  /**
   * The order matches MOTO_SUB_LABELS position for position. It is not the tab order: SHORT at
   * chip 3 has no tab, so chips are turned into tabs through the profile type in
   * applyMotorcycleProfileEnvironment.
   */
  private val MOTO_CHIP_PROFILES = arrayOf(
    Router.MotorcycleProfile.Fast,
    Router.MotorcycleProfile.Touring,
    Router.MotorcycleProfile.Curvy,
    Router.MotorcycleProfile.Short,
    Router.MotorcycleProfile.Offroad,
    Router.MotorcycleProfile.HardEnduro,
  )

  private val MOTO_SUB_LABELS = arrayOf("FAST", "TOURING", "CURVY", "SHORT", "OFFROAD", "ENDURO")
  private val CAR_SUB_LABELS = arrayOf("FAST", "REGIONAL", "ECO", "SHORT", "4x4")
  private val BICYCLE_SUB_LABELS = arrayOf("ROAD", "TOURING", "GRAVEL", "MTB", "ENDURO")
  private val HIKING_SUB_LABELS = arrayOf("EASY", "TREKKING", "MOUNTAIN", "GOAT", "ALPINE")

  /**
   * Every key in this object lives in this file, except the master profile, which is stored in
   * "srpro_cockpit_prefs".
   */
  private const val PREFS_NAME = "poi_layer_prefs"
  /**
   * Holds the selection last confirmed in the dialog or set by a profile change. The CUSTOM tab
   * falls back to it when it has no preset of its own.
   */
  private const val PREF_SELECTED_CATEGORIES = "selected_poi_categories"

  /**
   * Stored as a float clamped to MIN_ICON_SCALE..MAX_ICON_SCALE; getIconScale defaults to 1.8.
   */
  private const val PREF_ICON_SCALE = "MapPoiIconScale"

  const val PREF_ACTIVE_PROFILE = "ActivePoiProfile"

  private const val MIN_ICON_SCALE = 1f
  private const val MAX_ICON_SCALE = 3f

  interface MasterProfileSelectionListener {
    fun onMasterProfileSelected(profile: Router)
  }

  /**
   * A location update only queries native again after moving at least this far from the last
   * applied point.
   */
  private const val REFRESH_THRESHOLD_METERS = 1000f

  /**
   * Together with lastRefreshLon this is the point of the last native update. NaN means the
   * overlay is cleared or was never applied, and many checks read NaN as "nothing drawn".
   */
  private var lastRefreshLat = Double.NaN

  private var lastRefreshLon = Double.NaN

  /**
   * Set only by onLocationUpdated. refreshWithCategories falls back to it when the location helper
   * has no saved location.
   */
  private var lastKnownLat = Double.NaN

  private var lastKnownLon = Double.NaN

  /**
   * True after the overlay was cleared because the zoom was too low, so the next allowed zoom
   * forces a redraw.
   */
  private var isHiddenByZoom = false

  /**
   * Set by onResume and onPause. The monitor never schedules a tick while this is false.
   */
  private var isForeground = true

  private val zoomMonitorHandler = Handler(Looper.getMainLooper())
  /**
   * Holds the application context, not the caller's, so the monitor can read preferences between
   * ticks.
   */
  private var monitorAppContext: Context? = null

  /**
   * Keeps startZoomMonitor from queuing a second chain of ticks.
   */
  private var isZoomMonitorRunning = false

  // Revisa el zoom periódicamente mientras la app está en primer plano.
  private val zoomMonitorRunnable = object : Runnable {
      // Each tick syncs once and then re-posts itself 350 ms later. Clearing either flag ends the
      // chain at the next tick. The check is repeated after the sync because checkZoomAndSync can
      // itself call stopZoomMonitor.
      override fun run() {
        if (!isZoomMonitorRunning || !isForeground) {
            isZoomMonitorRunning = false
            return
          }
          monitorAppContext?.let { checkZoomAndSync(it) }
          if (isZoomMonitorRunning && isForeground) {
            zoomMonitorHandler.postDelayed(this, 350L)
          }
      }
  }

  @JvmStatic
  fun getSelectedCategories(context: Context): Set<String> {
    // If the active-profile key was never written but a selection set exists, that set is returned
    // with its keys normalized. The literal "ActivePoiProfile" is the same string as
    // PREF_ACTIVE_PROFILE.
    val app = context.applicationContext
    val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    if (!prefs.contains("ActivePoiProfile") && prefs.contains(PREF_SELECTED_CATEGORIES)) {
      val legacy = prefs.getStringSet(PREF_SELECTED_CATEGORIES, null) ?: return emptySet()
      val result = LinkedHashSet<String>(legacy.size)
      for (key in legacy) result.add(normalizeCategoryKey(key))
      return result
    }
    // Otherwise the result is the active tab's stored preset, its default, or for CUSTOM the
    // stored selection.
    val profile = getActivePoiProfile(context)
    return getCategoriesForProfile(context, profile)
  }

  @JvmStatic
  fun getIconScale(context: Context): Float {
    // The stored value is clamped on every read. For example, 5.0 reads as 3.0 and 0.5 reads as
    // 1.0.
    return context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getFloat(PREF_ICON_SCALE, 1.8f)
      .coerceIn(MIN_ICON_SCALE, MAX_ICON_SCALE)
  }

  @JvmStatic
  fun getActivePoiProfile(context: Context): Int {
    // With nothing stored, the default is the current motorcycle profile's type, then clamped to
    // the tab range 0..5.
    return context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getInt(PREF_ACTIVE_PROFILE, currentMotoProfileIndex())
      .coerceIn(0, CUSTOM_PROFILE_INDEX)
  }

  @JvmStatic
  fun onMotorcycleProfileChanged(context: Context, profileIndex: Int) {
    // The preset is read before the write. Both keys are written together, so afterwards
    // getSelectedCategories always takes the per-profile path.
    val safeProfile = profileIndex.coerceIn(0, CUSTOM_PROFILE_INDEX)
    val preset = getCategoriesForProfile(context, safeProfile)
    context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putInt(PREF_ACTIVE_PROFILE, safeProfile)
      .putStringSet(PREF_SELECTED_CATEGORIES, LinkedHashSet(preset))
      .apply()
    // Pushes the new selection to the overlay right away, or clears it when the preset is empty.
    refreshMapPois(context)
  }

  @JvmStatic
  fun applyMotorcycleProfileEnvironment(context: Context, profileIndex: Int) {
    // Sets the router's motorcycle profile first. A failure is swallowed, and the preset and style
    // still change.
    val profile = Router.MotorcycleProfile.valueOf(profileIndex)
    try { Router.setMotorcycleProfile(profile) } catch (_: Throwable) {}

    val isOffroad = profile == Router.MotorcycleProfile.Offroad ||
      profile == Router.MotorcycleProfile.HardEnduro

    // OFFROAD: quitar "Sin asfaltar" de las avoid options de la moto.
    if (isOffroad) {
      // This only removes the Dirty avoid option. Non-offroad profiles do not add it back here.
      try { RoutingOptions.removeOption(Router.Motorcycle, RoadType.Dirty) } catch (_: Throwable) {}
    }

    // Cambiar el estilo de mapa según tipo de terreno.
    applyMapStyleForTerrain(offroad = isOffroad)

    // El tipo del perfil se usa como índice de tab; Short no tiene tab propio y usa el tab 0 (FAST).
    val presetIndex = if (profile == Router.MotorcycleProfile.Short) {
      0
    } else {
      profile.type
    }
    // Replaces the current POI selection with that tab's stored or default preset and refreshes
    // the overlay.
    onMotorcycleProfileChanged(context, presetIndex)
  }

  // hasSubProfiles: solo estos routers tienen sub-perfiles; Transit y el resto no.
  @JvmStatic
  fun hasSubProfiles(profile: Router?): Boolean = when (profile) {
    Router.Motorcycle, Router.Vehicle, Router.Bicycle, Router.Pedestrian -> true
    else -> false
  }

  // Etiquetas de los sub-perfiles por router.
  // El número de chips varía por modo: Moto=6, Car=5, Bike=5, Hike=5.
  // Un router sin sub-perfiles devuelve un array vacío.
  @JvmStatic
  fun getSubProfileLabels(profile: Router?): Array<String> = when (profile) {
    Router.Motorcycle -> MOTO_SUB_LABELS
    Router.Vehicle    -> CAR_SUB_LABELS
    Router.Bicycle    -> BICYCLE_SUB_LABELS
    Router.Pedestrian -> HIKING_SUB_LABELS
    else              -> emptyArray()
  }

  // Lee el sub-perfil persistido para el router dado.
  // Para Motorcycle delega en Router.getMotorcycleProfile() directamente.
  @JvmStatic
  fun getSelectedSubProfileIndex(context: Context, profile: Router?): Int {
    // Routers without sub-profiles, and null, always get index 0.
    if (profile == null || !hasSubProfiles(profile)) return 0
    if (profile == Router.Motorcycle) {
      // For the motorcycle, the index comes from the router's live profile, not from preferences.
      // A failure counts as Fast, and a profile missing from the chip list gives -1 and then 0.
      val mode = try { Router.getMotorcycleProfile() } catch (_: Throwable) { Router.MotorcycleProfile.Fast }
      val idx = MOTO_CHIP_PROFILES.indexOf(mode)
      return if (idx >= 0) idx else 0
    }
    // Other routers read "SubProfileIndex_<name>" and clamp it to their label count. For example,
    // Car has 5 labels, so a stored 7 reads as 4.
    val labels = getSubProfileLabels(profile).size
    return context.applicationContext
      .getSharedPreferences("poi_layer_prefs", Context.MODE_PRIVATE)
      .getInt("SubProfileIndex_${profile.name}", 0)
      .coerceIn(0, (labels - 1).coerceAtLeast(0))
  }

  /**
   * Stored as one of the names MOTORCYCLE, CAR, BICYCLE, PEDESTRIAN or TRANSIT.
   */
  private val MASTER_PROFILE_KEY = "active_master_profile"

  @JvmStatic
  fun getActiveMasterProfile(context: Context): Router {
    // A missing or unknown value resolves to Router.Motorcycle.
    val saved = context.applicationContext
      .getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
      .getString(MASTER_PROFILE_KEY, "MOTORCYCLE")
    return when (saved) {
      "CAR"        -> Router.Vehicle
      "BICYCLE"    -> Router.Bicycle
      "PEDESTRIAN" -> Router.Pedestrian
      "TRANSIT"    -> Router.Transit
      else         -> Router.Motorcycle
    }
  }

  @JvmStatic
  fun setActiveMasterProfile(context: Context, profile: Router) {
    // Any router outside these five returns here, so nothing is saved or changed.
    val key = when (profile) {
      Router.Motorcycle -> "MOTORCYCLE"
      Router.Vehicle    -> "CAR"
      Router.Bicycle    -> "BICYCLE"
      Router.Pedestrian -> "PEDESTRIAN"
      Router.Transit    -> "TRANSIT"
      else              -> return
    }
    context.applicationContext
      .getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
      .edit().putString(MASTER_PROFILE_KEY, key).apply()
    // Sin navegación ni seguimiento de track activos, el router se cambia vía
    // RoutingController; en otro caso solo con Router.set().
    try {
      val rc = RoutingController.get()
      if (!rc.isNavigating() && !rc.isFollowingTrack()) {
        rc.setRouterType(profile)
      } else {
        Router.set(profile)
      }
    } catch (_: Throwable) {
      // If RoutingController fails, Router.set is still tried, and a failure there is ignored too.
      try { Router.set(profile) } catch (_: Throwable) {}
    }
    // Transit: activar la capa de metro.
    if (profile === Router.Transit) {
      try {
        SubwayManager.setEnabled(true)
      } catch (_: Throwable) {}
    } else if (hasSubProfiles(profile)) {
      // Re-aplicar el sub-perfil persistido del perfil destino para que las
      // RoadType avoid options del router nuevo queden consistentes.
      val idx = getSelectedSubProfileIndex(context, profile)
      // For Motorcycle this also swaps the POI preset, through applyMotorcycleProfileEnvironment.
      applySubProfileEnvironment(context, profile, idx)
    }
  }

  @JvmStatic
  fun isMotorizedRouter(profile: Router?): Boolean =
    profile == Router.Motorcycle || profile == Router.Vehicle

  // Lee el perfil maestro activo y devuelve true solo si es motorizado (Moto/Auto).
  // Bike, Hike y Transit devuelven false.
  @JvmStatic
  fun isMotorizedMasterProfile(context: Context): Boolean =
    isMotorizedRouter(getActiveMasterProfile(context))

  @JvmStatic
  fun showMasterProfileDialog(activity: Activity, listener: MasterProfileSelectionListener?) {
    // Read once, so only the entry active when the dialog opens gets the check mark.
    val current = getActiveMasterProfile(activity)
    val entries = listOf(
      Triple(Router.Motorcycle, R.string.master_profile_motorcycle, R.drawable.ic_motorcycle),
      Triple(Router.Vehicle,    R.string.master_profile_car,        R.drawable.ic_car),
      Triple(Router.Bicycle,    R.string.master_profile_bicycle,    R.drawable.ic_bike),
      Triple(Router.Pedestrian, R.string.master_profile_pedestrian, R.drawable.ic_pedestrian),
      Triple(Router.Transit,    R.string.master_profile_transit,    R.drawable.ic_layers_subway),
    )
    val items = entries.map { (profile, labelRes, iconRes) ->
      val isActive = profile == current
      val label = activity.getString(labelRes)
      // El perfil maestro activo lleva el glyph ✓ delante del label y el color de acento.
      val displayLabel = if (isActive) "\u2713 $label" else label
      CockpitActionDialog.ActionItem(
        displayLabel,
        iconRes,
        if (isActive) 0xFFFF6D00.toInt() else 0xFF9CA3AF.toInt(),
        if (isActive) 0xFFFF6D00.toInt() else 0xFFF3F4F6.toInt(),
      ) {
        // The profile is saved and applied before the listener runs, so the listener already reads
        // the new master profile.
        setActiveMasterProfile(activity, profile)
        listener?.onMasterProfileSelected(profile)
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.master_profile_dialog_title), items)
  }

  // Label del sub-perfil activo del router dado.
  @JvmStatic
  fun getActiveSubProfileLabel(context: Context, profile: Router?): String {
    // Transit no tiene sub-perfiles: devuelve su propio label.
    if (profile === Router.Transit) return "TRANSIT"
    // Null, and any router without sub-profiles other than Transit, fall back to the motorcycle
    // labels.
    val p = if (profile != null && hasSubProfiles(profile)) profile else Router.Motorcycle
    val labels = getSubProfileLabels(p)
    if (labels.isEmpty()) return "FAST"
    // Clamped again so the array access stays in range even if the stored index disagrees with the
    // label count.
    val idx = getSelectedSubProfileIndex(context, p).coerceIn(0, labels.lastIndex)
    return labels[idx]
  }

  // isOffroadSubProfile: true si el sub-perfil seleccionado sugiere terreno sin asfaltar.
  @JvmStatic
  fun isOffroadSubProfile(profile: Router, index: Int): Boolean = when (profile) {
    // The indices follow the label arrays. For example, Bicycle 2 is GRAVEL and Pedestrian 1 is
    // TREKKING.
    Router.Motorcycle -> index == 4 || index == 5  // OFFROAD, ENDURO
    Router.Vehicle    -> index == 4                 // 4x4
    Router.Bicycle    -> index >= 2                 // GRAVEL, MTB, ENDURO
    Router.Pedestrian -> index >= 1                 // TREKKING, MOUNTAIN, GOAT, ALPINE
    else              -> false
  }

  // Aplica el sub-perfil: persiste el índice, ajusta RoadType avoid options del Router,
  // y cambia el estilo del mapa si el terreno requiere modo off-road.
  // Los índices y sus significados deben coincidir con getSubProfileLabels().
  @JvmStatic
  fun applySubProfileEnvironment(context: Context, profile: Router, index: Int) {
    if (!hasSubProfiles(profile)) return
    // The index is clamped to the router's labels. For example, 9 for Bicycle becomes 4.
    val safe = index.coerceIn(0, getSubProfileLabels(profile).lastIndex)

    if (profile == Router.Motorcycle) {
      // A chip index becomes a MotorcycleProfile, and its type then drives the router profile, map
      // style and POI tab. No motorcycle index is saved here, because getSelectedSubProfileIndex
      // reads the router directly.
      val motoProfile = MOTO_CHIP_PROFILES[safe]
      applyMotorcycleProfileEnvironment(context, motoProfile.type)
      return
    }

    // The index is saved before the options change, so it is kept even if a native call below
    // throws.
    context.applicationContext
      .getSharedPreferences("poi_layer_prefs", Context.MODE_PRIVATE)
      .edit()
      .putInt("SubProfileIndex_${profile.name}", safe)
      .apply()

    // Each case sets all three of its road types, so the result does not depend on the options set
    // before. A throw stops the rest of that case, but the map style is still applied.
    try {
      when (profile) {
        Router.Vehicle -> when (safe) {
          0 -> {  // FAST: autopista+peaje permitidos, sin asfaltar evitado
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Motorway)
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Toll)
            RoutingOptions.addOption(Router.Vehicle, RoadType.Dirty)
          }
          1 -> {  // REGIONAL: autopista, peaje y sin asfaltar evitados
            RoutingOptions.addOption(Router.Vehicle, RoadType.Motorway)
            RoutingOptions.addOption(Router.Vehicle, RoadType.Toll)
            RoutingOptions.addOption(Router.Vehicle, RoadType.Dirty)
          }
          2 -> {  // ECO: autopista permitida, peaje y sin asfaltar evitados
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Motorway)
            RoutingOptions.addOption(Router.Vehicle, RoadType.Toll)
            RoutingOptions.addOption(Router.Vehicle, RoadType.Dirty)
          }
          3 -> {  // SHORT: autopista y sin asfaltar evitados, peaje permitido
            RoutingOptions.addOption(Router.Vehicle, RoadType.Motorway)
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Toll)
            RoutingOptions.addOption(Router.Vehicle, RoadType.Dirty)
          }
          4 -> {  // 4x4: todo permitido
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Motorway)
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Toll)
            RoutingOptions.removeOption(Router.Vehicle, RoadType.Dirty)
          }
          else -> {}
        }
        Router.Bicycle -> when (safe) {
          0, 1 -> {  // ROAD, TOURING: sin asfaltar + escaleras + trail bloqueados
            RoutingOptions.addOption(Router.Bicycle, RoadType.Dirty)
            RoutingOptions.addOption(Router.Bicycle, RoadType.Steps)
            RoutingOptions.addOption(Router.Bicycle, RoadType.DifficultTrail)
          }
          2 -> {  // GRAVEL: sin asfaltar permitido, escaleras+trail bloqueados
            RoutingOptions.removeOption(Router.Bicycle, RoadType.Dirty)
            RoutingOptions.addOption(Router.Bicycle, RoadType.Steps)
            RoutingOptions.addOption(Router.Bicycle, RoadType.DifficultTrail)
          }
          3 -> {  // MTB: todo permitido excepto trail difícil
            RoutingOptions.removeOption(Router.Bicycle, RoadType.Dirty)
            RoutingOptions.removeOption(Router.Bicycle, RoadType.Steps)
            RoutingOptions.addOption(Router.Bicycle, RoadType.DifficultTrail)
          }
          4 -> {  // ENDURO: todo permitido
            RoutingOptions.removeOption(Router.Bicycle, RoadType.Dirty)
            RoutingOptions.removeOption(Router.Bicycle, RoadType.Steps)
            RoutingOptions.removeOption(Router.Bicycle, RoadType.DifficultTrail)
          }
          else -> {}
        }
        Router.Pedestrian -> when (safe) {
          0 -> {  // EASY: sin asfaltar + escaleras + trail bloqueados (solo caminos pavimentados)
            RoutingOptions.addOption(Router.Pedestrian, RoadType.Dirty)
            RoutingOptions.addOption(Router.Pedestrian, RoadType.Steps)
            RoutingOptions.addOption(Router.Pedestrian, RoadType.DifficultTrail)
          }
          1 -> {  // TREKKING: sin asfaltar + escaleras permitidos, solo trail bloqueado
            RoutingOptions.removeOption(Router.Pedestrian, RoadType.Dirty)
            RoutingOptions.removeOption(Router.Pedestrian, RoadType.Steps)
            RoutingOptions.addOption(Router.Pedestrian, RoadType.DifficultTrail)
          }
          else -> {  // MOUNTAIN, GOAT, ALPINE: todo permitido
            RoutingOptions.removeOption(Router.Pedestrian, RoadType.Dirty)
            RoutingOptions.removeOption(Router.Pedestrian, RoadType.Steps)
            RoutingOptions.removeOption(Router.Pedestrian, RoadType.DifficultTrail)
          }
        }
        else -> {}
      }
    } catch (_: Throwable) {}

    // Uses the same index-to-terrain mapping as isOffroadSubProfile. For example, Car index 4
    // switches to an Outdoors style.
    applyMapStyleForTerrain(isOffroadSubProfile(profile, safe))
  }

  // Avanza al siguiente sub-perfil (de forma cíclica) y devuelve el label aplicado.
  @JvmStatic
  fun cycleActiveSubProfile(context: Context, profile: Router?): String {
    // Each step goes through applySubProfileEnvironment. For example, Bicycle at 4 with 5 labels
    // gives (4+1)%5 = 0 (ROAD). Motorcycle at 5 (ENDURO) wraps to 0 (FAST).
    val p = if (profile != null && hasSubProfiles(profile)) profile else Router.Motorcycle
    val labels = getSubProfileLabels(p)
    if (labels.isEmpty()) return "FAST"
    val next = (getSelectedSubProfileIndex(context, p) + 1) % labels.size
    applySubProfileEnvironment(context, p, next)
    return labels[next]
  }
  /**
   * Keeps the current dark or light choice and switches only between the Outdoors and Vehicle
   * families. This method only ever enables isolines; it never turns them off. Any failure leaves
   * the style unchanged.
   */
  fun applyMapStyleForTerrain(offroad: Boolean) {
    try {
      val current = MapStyle.get()
      val isDark = current == MapStyle.Dark ||
        current == MapStyle.VehicleDark ||
        current == MapStyle.OutdoorsDark
      // For example, current Dark with offroad gives OutdoorsDark, and OutdoorsClear without
      // offroad gives VehicleClear.
      val target = if (offroad) {
        if (isDark) MapStyle.OutdoorsDark else MapStyle.OutdoorsClear
      } else {
        if (isDark) MapStyle.VehicleDark else MapStyle.VehicleClear
      }
      // Only calls set when the style actually changes, which avoids a redundant style reload.
      if (current != target) MapStyle.set(target)

      // En terreno off-road se activa el overlay de isolíneas topográficas.
      if (offroad) {
        try {
          IsolinesManager.setEnabled(true)
        } catch (_: Throwable) {
          // Fallback si IsolinesManager falla.
          Framework.nativeSetIsolinesLayerEnabled(true)
        }
      }
    } catch (_: Throwable) {
    }
  }

  @JvmStatic
  fun hasActiveCategories(context: Context): Boolean {
    // True whenever the resolved selection, whether per profile or older stored, has at least one
    // key.
    return getSelectedCategories(context).isNotEmpty()
  }

  @JvmStatic
  fun getSummary(context: Context): String {
    val selectedCategories = getSelectedCategories(context)
    if (selectedCategories.isEmpty()) {
      return context.getString(R.string.poi_layer_none)
    }

    // The labels follow native key order, not selection order. Selected keys that have no string
    // or drawable resource are dropped, and if all are dropped the "none" string is shown.
    val selectedLabels = loadOfficialCategories(context)
      .filter { category -> selectedCategories.contains(category.key) }
      .map { category -> context.getString(category.labelRes) }
    if (selectedLabels.isEmpty()) {
      return context.getString(R.string.poi_layer_none)
    }

    return selectedLabels.joinToString(", ")
  }

  @JvmStatic
  fun showSelectorDialog(context: Context, onChanged: Runnable?) {
    val categories = loadOfficialCategories(context)
    val allCategoryKeys = HashSet<String>()
    for (category in categories) {
      allCategoryKeys.add(category.key)
    }
    // Starts on the saved tab. Closures below change it as tabs are clicked.
    var activeTabIndex = getActivePoiProfile(context)
    val masterCategoryDrafts = HashMap<Int, LinkedHashSet<String>>()

    // Borradores de categorías por tab: al cambiar de tab se guardan en memoria sin escribir
    // a disco; al aceptar el diálogo se persisten.
    fun getDraft(profileIndex: Int): LinkedHashSet<String> {
      return masterCategoryDrafts.getOrPut(profileIndex) {
        LinkedHashSet(getCategoriesForProfile(context, profileIndex)).also { it.retainAll(allCategoryKeys) }
      }
    }

    // dirtyTabs are saved on OK and resetTabs lose their stored preset on OK. Every action moves a
    // tab into one set and out of the other, so the two never overlap.
    val dirtyTabs = HashSet<Int>()
    val resetTabs = HashSet<Int>()
    // The working copy for the visible tab. The adapter, the neutral button and the icon-scale
    // callback all read it.
    val selected = LinkedHashSet(getDraft(activeTabIndex))
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels. For example, at density 2.75, 16 dp gives round(44.0) = 44 px.
    val dp = { value: Int -> Math.round(value * density) }

    val container = LinearLayout(context)
    container.orientation = LinearLayout.VERTICAL
    container.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    val scaleContainer = LinearLayout(context)
    scaleContainer.orientation = LinearLayout.VERTICAL
    scaleContainer.setPadding(dp(20), dp(12), dp(20), dp(12))

    // Example: a scale of 1.8 gives 180 percent, which is seekbar progress (180-100)/10 = 8.
    val initialIconScalePercent = (getIconScale(context) * 100f).roundToInt().coerceIn(100, 300)

    val scaleValueLabel = TextView(context)
    scaleValueLabel.text = context.getString(R.string.poi_icon_size_format, initialIconScalePercent)
    scaleValueLabel.textSize = 15f
    val textColor = resolveThemeColor(context, android.R.attr.textColorPrimary)
    scaleValueLabel.setTextColor(textColor)
    scaleValueLabel.setPadding(0, 0, 0, dp(6))

    val scaleSeekBar = SeekBar(context)
    // 20 steps of 10 percent cover 100..300 percent, matching the scale range 1.0..3.0.
    scaleSeekBar.max = 20
    scaleSeekBar.progress = (initialIconScalePercent - 100) / 10
    scaleSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
          val percent = 100 + progress * 10
          val scale = percent / 100f
          scaleValueLabel.text = context.getString(R.string.poi_icon_size_format, percent)
          // The label follows every change, but saving and applying only happen for drags by the
          // user.
          if (!fromUser) return
          // Applied and saved at once, apart from OK or Cancel, so a new scale stays even if the
          // dialog is cancelled.
          saveIconScale(context, scale)
          applyIconScale(scale)
          // Redraws with the unsaved selection of the current tab if it has any, otherwise with
          // the stored one.
          val currentActive = if (selected.isNotEmpty()) selected else getSelectedCategories(context)
          if (currentActive.isNotEmpty()) {
            refreshWithCategories(context, currentActive)
          }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })

    scaleContainer.addView(scaleValueLabel)
    scaleContainer.addView(scaleSeekBar)
    container.addView(scaleContainer)

    val categoriesHeaderContainer = LinearLayout(context)
    categoriesHeaderContainer.orientation = LinearLayout.VERTICAL
    val horizontalPadding = dp(16)
    val verticalPadding = dp(10)
    // Keeps the RGB of the text color and replaces its alpha with 0x1A, giving a faint tint used
    // for unselected tabs.
    val dividerColor = (textColor and 0x00FFFFFF) or 0x1A000000
    val accentColor = 0xFF1E88E5.toInt()
    categoriesHeaderContainer.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding)

    // Cabecera: título del perfil a la izquierda y botón de reiniciar preset a la derecha.
    val primaryRowContainer = LinearLayout(context)
    primaryRowContainer.orientation = LinearLayout.HORIZONTAL
    primaryRowContainer.gravity = Gravity.CENTER_VERTICAL
    primaryRowContainer.setPadding(dp(4), 0, dp(4), dp(6))

    val tvSectionTitle = TextView(context)
    tvSectionTitle.text = context.getString(R.string.cockpit_profile_short)
    tvSectionTitle.textSize = 13f
    tvSectionTitle.setTypeface(null, android.graphics.Typeface.BOLD)
    tvSectionTitle.setTextColor(textColor)
    tvSectionTitle.alpha = 0.75f
    tvSectionTitle.layoutParams = LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
    )
    primaryRowContainer.addView(tvSectionTitle)

    val resetPresetButton = TextView(context)
    resetPresetButton.text = context.getString(R.string.poi_layer_reset_preset)
    resetPresetButton.textSize = 13f
    resetPresetButton.setTypeface(null, android.graphics.Typeface.BOLD)
    resetPresetButton.setTextColor(0xFF1E88E5.toInt())
    resetPresetButton.setPadding(dp(8), dp(4), dp(8), dp(4))
    resetPresetButton.isClickable = true
    resetPresetButton.isFocusable = true
    primaryRowContainer.addView(resetPresetButton)

    categoriesHeaderContainer.addView(primaryRowContainer)

    val tabsHorizontalContainer = LinearLayout(context)
    tabsHorizontalContainer.orientation = LinearLayout.HORIZONTAL
    tabsHorizontalContainer.gravity = Gravity.CENTER_VERTICAL

    // A tab's position here is its profile index. The click listeners are attached further down.
    val tabViews = ArrayList<TextView>(PROFILE_TAB_LABELS.size)
    for (i in PROFILE_TAB_LABELS.indices) {
      val tab = TextView(context)
      tab.text = PROFILE_TAB_LABELS[i]
      tab.textSize = 12f
      tab.setTypeface(null, android.graphics.Typeface.BOLD)
      tab.setPadding(dp(12), dp(6), dp(12), dp(6))
      val lp = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      )
      lp.marginEnd = dp(6)
      tab.layoutParams = lp
      tabViews.add(tab)
      tabsHorizontalContainer.addView(tab)
    }

    val hsv = HorizontalScrollView(context)
    hsv.isHorizontalScrollBarEnabled = false
    hsv.addView(tabsHorizontalContainer)
    categoriesHeaderContainer.addView(hsv)

    container.addView(categoriesHeaderContainer)

    val divider = View(context)
    divider.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(1),
    )
    divider.setBackgroundColor(textColor)
    divider.alpha = 0.15f
    container.addView(divider)

    val selectableBackground = resolveThemeResourceId(
      context,
      android.R.attr.selectableItemBackground,
    )
    // Every row is built from categories and selected, so a notifyDataSetChanged after any change
    // to selected redraws the check marks.
    val adapter = object : BaseAdapter() {
      override fun getCount(): Int = categories.size

      override fun getItem(position: Int): PoiCategory = categories[position]

      override fun getItemId(position: Int): Long = position.toLong()

      override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
          val row: LinearLayout
          val holder: RowHolder
          // A new row is built only when there is no recycled view. Recycled rows reuse the views
          // held in their RowHolder tag.
          if (convertView == null) {
            row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(20), dp(10), dp(16), dp(10))
            if (selectableBackground != 0) {
              row.setBackgroundResource(selectableBackground)
            }

            val iconView = ImageView(context)
            iconView.layoutParams = LinearLayout.LayoutParams(dp(36), dp(36))
            iconView.scaleType = ImageView.ScaleType.FIT_CENTER

            val labelView = TextView(context)
            val labelParams = LinearLayout.LayoutParams(
              0,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              1f,
            )
            labelParams.marginStart = dp(16)
            labelParams.marginEnd = dp(12)
            labelView.layoutParams = labelParams
            labelView.textSize = 16f
            labelView.setTextColor(textColor)

            val checkBox = CheckBox(context)
            // The checkbox does not take focus or clicks, so a tap reaches the list's item click
            // listener, which does the toggle.
            checkBox.isFocusable = false
            checkBox.isClickable = false

            row.addView(iconView)
            row.addView(labelView)
            row.addView(checkBox)
            holder = RowHolder(iconView, labelView, checkBox)
            row.tag = holder
          } else {
            row = convertView as LinearLayout
            holder = row.tag as RowHolder
          }

          val category = categories[position]
          holder.iconView.setImageResource(category.iconRes)
          holder.titleView.setText(category.labelRes)
          holder.checkBox.isChecked = selected.contains(category.key)
          return row
      }
    }

    val listView = ListView(context)
    listView.adapter = adapter
    // A height of 0 with weight 1 lets the list take the space left in the vertical container.
    listView.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      0,
      1f,
    )
    // Removes the list's dividers by setting none and a height of 0.
    removeListDividers(listView)
    container.addView(listView)

    // The neutral label is worked out once for the first tab. Later changes update it on the
    // button itself.
    val selectToggleTextRes = if (categories.isNotEmpty() && selected.size == categories.size) {
      R.string.poi_layer_clear_all
    } else {
      R.string.poi_layer_select_all
    }

    val dialog = MaterialAlertDialogBuilder(context, R.style.MwmTheme_AlertDialog)
      .setTitle(R.string.cockpit_show_pois)
      .setView(container)
      .setPositiveButton(R.string.ok) { _, _ ->
        masterCategoryDrafts[activeTabIndex] = LinkedHashSet(selected)
        // Resets run first. They remove the stored preset so getCategoriesForProfile falls back to
        // the defaults; tabs in both sets never occur.
        for (tabIdx in resetTabs) {
          resetProfilePreset(context, tabIdx)
        }
        for (tabIdx in dirtyTabs) {
          val tabCategories = masterCategoryDrafts[tabIdx]
          if (tabCategories != null) {
            saveCategoriesForProfile(context, tabIdx, tabCategories)
          }
        }
        // The visible tab becomes the active profile and its selection the stored selection.
        context.applicationContext
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit()
          .putInt(PREF_ACTIVE_PROFILE, activeTabIndex)
          .putStringSet(PREF_SELECTED_CATEGORIES, LinkedHashSet(selected))
          .apply()
        refreshMapPois(context)
        onChanged?.run()
      }
      .setNeutralButton(selectToggleTextRes, null)
      .setNegativeButton(R.string.cancel, null)
      .create()

    // Redraws chip colors for the active tab, hides reset on CUSTOM, and relabels the neutral
    // button. Before the dialog is shown getButton can return null, hence the safe call.
    fun updateProfileChipsUi() {
      for (j in tabViews.indices) {
        val tab = tabViews[j]
        val isActiveTab = (j == activeTabIndex)
        val bg = GradientDrawable()
        bg.cornerRadius = dp(16).toFloat()
        bg.setColor(if (isActiveTab) accentColor else dividerColor)
        tab.background = bg
        tab.setTextColor(if (isActiveTab) Color.WHITE else textColor)
      }
      resetPresetButton.visibility =
        if (activeTabIndex == CUSTOM_PROFILE_INDEX) View.INVISIBLE else View.VISIBLE
      val neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
      neutral?.setText(
        if (categories.isNotEmpty() && selected.size == categories.size) {
          R.string.poi_layer_clear_all
        } else {
          R.string.poi_layer_select_all
        }
      )
    }

    for (i in tabViews.indices) {
      val tab = tabViews[i]
      tab.setOnClickListener {
        // Saves the old tab's draft, then loads the new tab's draft into selected. Switching tabs
        // marks nothing dirty.
        if (i == activeTabIndex) return@setOnClickListener
        masterCategoryDrafts[activeTabIndex] = LinkedHashSet(selected)
        activeTabIndex = i
        selected.clear()
        selected.addAll(getDraft(activeTabIndex))
        updateProfileChipsUi()
        adapter.notifyDataSetChanged()
      }
    }

    // Loads the tab's default preset, limited to known categories. The stored preset is only
    // removed on OK, through resetTabs.
    resetPresetButton.setOnClickListener {
      if (activeTabIndex == CUSTOM_PROFILE_INDEX) return@setOnClickListener
      val defaults = LinkedHashSet(getDefaultPresetForProfile(activeTabIndex))
      defaults.retainAll(allCategoryKeys)
      selected.clear()
      selected.addAll(defaults)
      masterCategoryDrafts[activeTabIndex] = LinkedHashSet(defaults)
      dirtyTabs.remove(activeTabIndex)
      resetTabs.add(activeTabIndex)
      updateProfileChipsUi()
      adapter.notifyDataSetChanged()
    }

    updateProfileChipsUi()

    listView.setOnItemClickListener { _, _, position, _ ->
      val item = categories[position]
      // add returns false when the key is already there, so a second tap removes it.
      if (selected.add(item.key).not()) {
        selected.remove(item.key)
      }
      // Any toggle makes the tab dirty and undoes a pending reset.
      masterCategoryDrafts[activeTabIndex] = LinkedHashSet(selected)
      dirtyTabs.add(activeTabIndex)
      resetTabs.remove(activeTabIndex)
      adapter.notifyDataSetChanged()
      val neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
      neutral?.setText(
        if (categories.isNotEmpty() && selected.size == categories.size) {
          R.string.poi_layer_clear_all
        } else {
          R.string.poi_layer_select_all
        }
      )
    }

    dialog.setOnShowListener {
      val neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
      neutral?.setOnClickListener {
        // Fewer than all selected means select all, otherwise clear. For example, 3 of 10 selected
        // gives all 10, and 10 of 10 gives none.
        val selectAll = selected.size < categories.size
        selected.clear()
        if (selectAll) {
          for (category in categories) {
            selected.add(category.key)
          }
        }
        masterCategoryDrafts[activeTabIndex] = LinkedHashSet(selected)
        dirtyTabs.add(activeTabIndex)
        resetTabs.remove(activeTabIndex)
        adapter.notifyDataSetChanged()
        neutral.setText(
          if (selectAll) {
            R.string.poi_layer_clear_all
          } else {
            R.string.poi_layer_select_all
          }
        )
      }
    }

    dialog.show()
  }

  @JvmStatic
  fun onResume(context: Context) {
    // Does a sync straight away so the overlay matches the zoom before the first tick 350 ms
    // later.
    isForeground = true
    val appContext = context.applicationContext
    if (hasActiveCategories(appContext)) {
      checkZoomAndSync(appContext)
      startZoomMonitor(appContext)
    } else {
      stopZoomMonitor()
    }
  }

  @JvmStatic
  fun onPause() {
    isForeground = false
    stopZoomMonitor()
  }

  @JvmStatic
  fun onLocationUpdated(context: Context, location: Location) {
    // Updates from the "tunnel_dr" provider are skipped entirely, including the last known
    // position.
    if (location.provider == "tunnel_dr") return
    lastKnownLat = location.latitude
    lastKnownLon = location.longitude

    val selectedCategories = getSelectedCategories(context)
    if (selectedCategories.isEmpty()) {
      stopZoomMonitor()
      return
    }

    // A location update can restart the monitor when it was stopped but the app is in the
    // foreground.
    startZoomMonitor(context)

    if (isZoomScaleAllowed().not()) {
      hideForZoomOut()
      return
    }

    // Only while visible and already placed. For example, a move of 800 m from the last applied
    // point returns early, while 1200 m re-queries.
    if (isHiddenByZoom.not() && lastRefreshLat.isNaN().not() && lastRefreshLon.isNaN().not()) {
      val moved = FloatArray(1)
      Location.distanceBetween(
        lastRefreshLat,
        lastRefreshLon,
        location.latitude,
        location.longitude,
        moved,
      )
      if (moved[0] < REFRESH_THRESHOLD_METERS) {
        return
      }
    }

    // Reached when the overlay was hidden by zoom, was never placed, or has moved past the
    // threshold.
    isHiddenByZoom = false
    applyIconScale(getIconScale(context))
    applyCategories(location.latitude, location.longitude, selectedCategories)
  }

  @JvmStatic
  fun refreshMapPois(context: Context) {
    refreshNow(context)
  }

  @JvmStatic
  fun refreshNow(context: Context) {
    val selectedCategories = getSelectedCategories(context)
    if (selectedCategories.isEmpty()) {
      stopZoomMonitor()
      isHiddenByZoom = false
      clearOverlay()
      return
    }

    startZoomMonitor(context)

    if (isZoomScaleAllowed().not()) {
      hideForZoomOut()
      return
    }

    isHiddenByZoom = false
    applyIconScale(getIconScale(context))
    refreshWithCategories(context, selectedCategories)
  }

  /**
   * Records the point before the native call, so a failing call still counts as applied for the
   * distance check.
   */
  fun applyCategories(latitude: Double, longitude: Double, categories: Set<String>) {
    if (isZoomScaleAllowed().not()) {
      hideForZoomOut()
      return
    }

    lastRefreshLat = latitude
    lastRefreshLon = longitude
    try {
      Framework.nativeUpdateVisiblePoiCategories(latitude, longitude, categories.toTypedArray())
    } catch (_: Throwable) {}
  }

  fun refreshWithCategories(context: Context, selectedCategories: Set<String>) {
    if (selectedCategories.isEmpty()) {
      isHiddenByZoom = false
      clearOverlay()
      return
    }

    if (isZoomScaleAllowed().not()) {
      hideForZoomOut()
      return
    }

    isHiddenByZoom = false
    // Prefers the location helper's saved location and falls back to the last position from
    // onLocationUpdated.
    val currentLocation = MwmApplication.from(context.applicationContext)
      .locationHelper
      .savedLocation
    if (currentLocation != null) {
      applyCategories(currentLocation.latitude, currentLocation.longitude, selectedCategories)
      return
    }

    if (lastKnownLat.isNaN().not() && lastKnownLon.isNaN().not()) {
      applyCategories(lastKnownLat, lastKnownLon, selectedCategories)
      return
    }

    // With no position at all, nothing is drawn and the refresh point stays NaN, so every monitor
    // tick tries again.
    lastRefreshLat = Double.NaN
    lastRefreshLon = Double.NaN
  }

  /**
   * The context is updated even when the monitor is already running. The flags then decide whether
   * to schedule.
   */
  fun startZoomMonitor(context: Context) {
    monitorAppContext = context.applicationContext
    if (!isForeground || isZoomMonitorRunning) return
    isZoomMonitorRunning = true
    // Removes any pending tick before posting, so there is never more than one queued.
    zoomMonitorHandler.removeCallbacks(zoomMonitorRunnable)
    zoomMonitorHandler.postDelayed(zoomMonitorRunnable, 350L)
  }

  fun stopZoomMonitor() {
    isZoomMonitorRunning = false
    zoomMonitorHandler.removeCallbacks(zoomMonitorRunnable)
  }

  /**
   * Called on each tick. It clears and stops when the selection is empty, hides below the zoom
   * limit, and redraws only when the overlay is hidden or was never placed.
   */
  fun checkZoomAndSync(context: Context) {
    val selectedCategories = getSelectedCategories(context)
    if (selectedCategories.isEmpty()) {
      // Clears only if something might be drawn, so an empty selection does not call native on
      // every pass.
      if (lastRefreshLat.isNaN().not() || isHiddenByZoom) {
        isHiddenByZoom = false
        clearOverlay()
      }
      stopZoomMonitor()
      return
    }

    if (isZoomScaleAllowed().not()) {
      hideForZoomOut()
      return
    }

    // Already drawn and not hidden, so nothing is done here; moves are handled by
    // onLocationUpdated.
    if (isHiddenByZoom.not() && lastRefreshLat.isNaN().not()) return
    isHiddenByZoom = false
    applyIconScale(getIconScale(context))
    refreshWithCategories(context, selectedCategories)
  }

  fun hideForZoomOut() {
    // The first hide clears. After that, isHiddenByZoom is true and the refresh point is NaN, so
    // later calls at low zoom make no native call.
    val needsClear = isHiddenByZoom.not() || lastRefreshLat.isNaN().not()
    isHiddenByZoom = true
    if (needsClear) {
      clearOverlay()
    }
  }

  fun isZoomScaleAllowed(): Boolean {
    // A native failure counts as too far out, so the overlay stays hidden.
    return runCatching { Framework.nativeGetDrawScale() >= 15 }.getOrDefault(false)
  }

  /**
   * Keys have the form "PoiCategoriesProfile_<index>", for example "PoiCategoriesProfile_2".
   */
  fun saveCategoriesForProfile(context: Context, profileIndex: Int, categories: Set<String>) {
    context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putStringSet("PoiCategoriesProfile_$profileIndex", LinkedHashSet(categories))
      .apply()
  }

  /**
   * Once removed, getCategoriesForProfile returns the defaults again, or the stored selection for
   * CUSTOM.
   */
  fun resetProfilePreset(context: Context, profileIndex: Int) {
    context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove("PoiCategoriesProfile_$profileIndex")
      .apply()
  }

  /**
   * Clamped on write as well as on read.
   */
  fun saveIconScale(context: Context, scale: Float) {
    context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putFloat(PREF_ICON_SCALE, scale.coerceIn(MIN_ICON_SCALE, MAX_ICON_SCALE))
      .apply()
  }

  fun applyIconScale(scale: Float) {
    // Clamped again because the seekbar callback passes its own value, and a native failure is
    // ignored.
    runCatching { Framework.nativeSetMapPoiIconScale(scale.coerceIn(MIN_ICON_SCALE, MAX_ICON_SCALE)) }
  }

  fun clearOverlay() {
    // NaN marks the overlay as not placed, which hideForZoomOut and checkZoomAndSync rely on.
    lastRefreshLat = Double.NaN
    lastRefreshLon = Double.NaN
    runCatching { Framework.nativeClearVisiblePoiCategories() }
  }

  fun loadOfficialCategories(context: Context): List<PoiCategory> {
    // A native failure or null result gives an empty list, which leaves the dialog empty and the
    // summary at "none".
    val keys = runCatching { DisplayedCategories.nativeGetKeys() }.getOrNull() ?: return emptyList()
    val resources = context.resources
    val packageName = context.packageName
    return keys.mapNotNull { key ->
      val labelRes = resources.getIdentifier(key, "string", packageName)
      val iconRes = resources.getIdentifier("ic_$key", "drawable", packageName)
      if (labelRes == 0 || iconRes == 0) return@mapNotNull null
      PoiCategory(key, labelRes, iconRes)
    }
  }

  fun normalizeCategoryKey(key: String): String {
    // Examples: "shop" becomes "category_shopping", "fuel" becomes "category_fuel", and
    // "category_eat" stays as it is.
    return when (key) {
      "shop" -> "category_shopping"
      "groceries" -> "category_food"
      else -> if (key.startsWith("category_")) key else "category_$key"
    }
  }

  @JvmStatic
  fun getCategoriesForProfile(context: Context, profileIndex: Int): Set<String> {
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val key = "PoiCategoriesProfile_$profileIndex"
    if (prefs.contains(key)) {
      val raw = prefs.getStringSet(key, emptySet()) ?: emptySet()
      val out = LinkedHashSet<String>(raw.size)
      for (k in raw) out.add(normalizeCategoryKey(k))
      return out
    }
    // CUSTOM_PROFILE (índice 5): si nunca fue guardado un preset custom, usar la selección
    // manual del usuario (PREF_SELECTED_CATEGORIES).
    if (profileIndex == CUSTOM_PROFILE_INDEX) {
      val legacy = prefs.getStringSet(PREF_SELECTED_CATEGORIES, null) ?: return emptySet()
      val out = LinkedHashSet<String>(legacy.size)
      for (k in legacy) out.add(normalizeCategoryKey(k))
      return out
    }
    // Sin preset guardado: retornar defaults sin guardar.
    return getDefaultPresetForProfile(profileIndex)
  }

  /**
   * Used as the default tab index. A native failure gives tab 0.
   */
  fun currentMotoProfileIndex(): Int {
    return runCatching { Router.getMotorcycleProfile().type }.getOrDefault(0)
  }

  @JvmStatic
  fun getDefaultPresetForProfile(profileIndex: Int): Set<String> {
    return when (profileIndex) {
      0 -> linkedSetOf("category_fuel", "category_parking", "category_eat", "category_toilet")
      1 -> linkedSetOf(
        "category_fuel",
        "category_parking",
        "category_eat",
        "category_hotel",
        "category_tourism",
        "category_atm",
        "category_pharmacy",
        "category_hospital",
      )
      2 -> linkedSetOf("category_fuel", "category_eat", "category_tourism", "category_parking", "category_water")
      3 -> linkedSetOf("category_water", "category_tourism", "category_rv", "category_fuel")
      4 -> linkedSetOf("category_water", "category_tourism", "category_rv")
      else -> emptySet()
    }
  }

  /**
   * Resource-backed attributes go through ContextCompat, and inline colors are returned as stored.
   * An unresolved attribute gives a fixed fallback color.
   */
  fun resolveThemeColor(context: Context, attr: Int): Int {
    val tv = TypedValue()
    if (context.theme.resolveAttribute(attr, tv, true)) {
      return if (tv.resourceId != 0) {
        ContextCompat.getColor(context, tv.resourceId)
      } else {
        tv.data
      }
    }
    return Color.GRAY
  }

  /**
   * Returns 0 when the attribute does not resolve, and the row builder then skips setting a
   * background.
   */
  fun resolveThemeResourceId(context: Context, attr: Int): Int {
    val tv = TypedValue()
    return if (context.theme.resolveAttribute(attr, tv, true)) {
      tv.resourceId
    } else {
      0
    }
  }

  fun removeListDividers(listView: ListView) {
    listView.setDivider(null)
    listView.dividerHeight = 0
  }

  /**
   * Stored as the row's tag, so recycled rows are refilled without searching their child views.
   */
  class RowHolder(
    val iconView: ImageView,
    val titleView: TextView,
    val checkBox: CheckBox,
  )
}
