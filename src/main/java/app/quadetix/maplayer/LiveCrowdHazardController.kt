/*
 * Stores crowd-reported road hazards as text lines in private preferences and serves them to the
 * map and the warning code. Reports go through openTimeAnchorReportMenu and reportHazard, which
 * append a line with a fresh id. Reads go through loadHazards, which parses the lines and drops
 * expired or malformed ones, and loadShownHazards, which also filters by sub-layer switch.
 * onLocationUpdated records the context that findUpcomingHazard needs and raises the still-there
 * prompt, whose answer lands in onHazardAction. The dialogs change the switches and pin scale and
 * notify MapButtonsController.
 */
package app.quadetix.maplayer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.location.Location
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.quadetix.MwmActivity
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.routing.NavigationController
import app.quadetix.sdk.Framework
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Live crowd hazards kept on the device: the rider reports them at the spot (the position is
 * anchored when the report menu opens), they expire after a lifetime per type, and a rider who
 * passes one later is asked whether it is still there. SharpCurveWarningController feeds the
 * locations and asks for the nearest one ahead.
 */
object LiveCrowdHazardController {
  private const val PREFS = "live_crowd_hazards"
  private const val KEY_HAZARDS = "hazards"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_PIN_SCALE = "pin_scale_pct"
  /**
   * The three sub-layer keys sit in the same file as the master switch and double as the layerKey
   * values of CrowdHazardType.
   */
  private const val LAYER_RADARS = "layer_radars"
  private const val LAYER_TRAFFIC = "layer_traffic"
  private const val LAYER_WILDFIRE = "layer_wildfire"
  /**
   * One hour in milliseconds, the unit of every lifetime below. For example, ROADWORKS lasts 7 ×
   * 24 × 3,600,000 = 604,800,000 ms.
   */
  private const val HOUR_MS = 3_600_000L

  /** A hazard counts as ahead up to this far along the heading and this far beside it. */
  private const val LOOKAHEAD_M = 1000.0
  /**
   * Together with LOOKAHEAD_M, this makes a box 1000 m long and 120 m wide, centred on the heading
   * line.
   */
  private const val CORRIDOR_M = 60.0

  /** Passing within this distance of a hazard older than VOTE_QUIET_MS asks whether it is still there. */
  private const val VOTE_RADIUS_M = 100f
  /**
   * 15 minutes, or 900,000 ms. A hazard reported more recently than this is never asked about, so
   * a fresh report is not questioned right away.
   */
  private const val VOTE_QUIET_MS = 15 * 60_000L

  /**
   * Each type carries its navigation hazard type, its spoken and shown text, its icon, its
   * lifetime and the sub-layer that shows it. The constant's name is what saveHazards writes and
   * loadHazards matches, so renaming a constant makes stored lines of that type unreadable.
   */
  enum class CrowdHazardType(
    val navHazardType: NavigationController.HazardType,
    @StringRes val ttsRes: Int,
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    val lifetimeMs: Long,
    val layerKey: String,
  ) {
    POLICE_RADAR(NavigationController.HazardType.POLICE_RADAR, R.string.hazard_type_police_radar_tts,
      R.string.hazard_type_police_radar, R.drawable.ic_hazard_police_radar, HOUR_MS, LAYER_RADARS),
    ACCIDENT(NavigationController.HazardType.ACCIDENT, R.string.hazard_type_accident_tts,
      R.string.hazard_type_accident, R.drawable.ic_hazard_accident, 2 * HOUR_MS, LAYER_TRAFFIC),
    ROAD_OBSTACLE(NavigationController.HazardType.ROAD_OBSTACLE, R.string.hazard_type_road_obstacle_tts,
      R.string.hazard_type_road_obstacle, R.drawable.ic_hazard_obstacle, 2 * HOUR_MS, LAYER_TRAFFIC),
    ROADWORKS(NavigationController.HazardType.ROADWORKS, R.string.hazard_type_roadworks_tts,
      R.string.hazard_type_roadworks, R.drawable.ic_hazard_roadworks, 7 * 24 * HOUR_MS, LAYER_TRAFFIC),
    TRAFFIC_JAM(NavigationController.HazardType.TRAFFIC_JAM, R.string.hazard_type_traffic_jam_tts,
      R.string.hazard_type_traffic_jam, R.drawable.ic_hazard_traffic_jam, HOUR_MS, LAYER_TRAFFIC),
    ROAD_CLOSED(NavigationController.HazardType.ROAD_CLOSED, R.string.hazard_type_road_closed_tts,
      R.string.hazard_type_road_closed, R.drawable.ic_hazard_road_closed, 24 * HOUR_MS, LAYER_TRAFFIC),
    WILDFIRE_SMOKE(NavigationController.HazardType.WILDFIRE_SMOKE, R.string.hazard_type_wildfire_smoke_tts,
      R.string.hazard_type_wildfire_smoke, R.drawable.ic_hazard_wildfire_smoke, 12 * HOUR_MS, LAYER_WILDFIRE),
    SEVERE_WIND_MOTO_BAN(NavigationController.HazardType.SEVERE_WIND_MOTO_BAN, R.string.hazard_type_severe_wind_moto_ban_tts,
      R.string.hazard_type_severe_wind_moto_ban, R.drawable.ic_hazard_wind, 12 * HOUR_MS, LAYER_WILDFIRE),
  }

  /** id is never 0, which SharpCurveWarningController reads as "no identity". */
  class LiveHazard(val id: Long, val type: CrowdHazardType, val lat: Double, val lon: Double, val reportedAtMs: Long)

  class UpcomingHazard(val hazard: LiveHazard, val distanceMeters: Int)

  /**
   * Set by onLocationUpdated. findUpcomingHazard has no context parameter, so it returns null
   * until at least one location has arrived.
   */
  private var appContext: Context? = null

  /** The hazard the open "still there?" prompt asks about; the answer or riding away clears it. */
  private val votePrompt = Ref.ObjectRef<LiveHazard?>()

  /**
   * The master switch, on by default when it has never been set.
   */
  @JvmStatic
  fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

  /** Nearest shown hazard in front of the rider, along the location's bearing; null without a bearing. */
  @JvmStatic
  fun findUpcomingHazard(location: Location): UpcomingHazard? {
    val context = appContext ?: return null
    if (!isEnabled(context) || !location.hasBearing()) return null
    // distanceBetween fills result[0] with the distance in metres and result[1] with the initial
    // bearing towards the hazard.
    val result = FloatArray(2)
    return loadShownHazards(context).mapNotNull { hazard ->
      Location.distanceBetween(location.latitude, location.longitude, hazard.lat, hazard.lon, result)
      // The angle between the heading and the direction to the hazard splits the distance into a
      // part along the heading and a part beside it. For example, 500 m at 10° off gives about 492
      // m along and 87 m beside, outside the 60 m corridor, so the hazard is skipped. At 5° off,
      // the part beside is about 44 m and it counts.
      val offset = Math.toRadians((result[1] - location.bearing).toDouble())
      val along = result[0] * cos(offset)
      val beside = abs(result[0] * sin(offset))
      // along ≤ 0 drops hazards behind or exactly abeam. The distance reported is the
      // straight-line one, not the along part.
      if (along <= 0.0 || along > LOOKAHEAD_M || beside > CORRIDOR_M) null
      else UpcomingHazard(hazard, result[0].roundToInt())
    }.minByOrNull { it.distanceMeters }
  }

  @JvmStatic
  fun onLocationUpdated(location: Location, context: Context) {
    // Every call refreshes the stored context, even when the layer is off, so later
    // upcoming-hazard queries can run.
    appContext = context.applicationContext
    if (!isEnabled(context)) return
    val result = FloatArray(1)
    // While a prompt is open, no new one is raised. It is forgotten once the rider is more than 2
    // × 100 = 200 m from its hazard, after which a later pass can prompt again.
    val prompted = votePrompt.element
    if (prompted != null) {
      Location.distanceBetween(location.latitude, location.longitude, prompted.lat, prompted.lon, result)
      if (result[0] > 2 * VOTE_RADIUS_M) votePrompt.element = null
      return
    }
    // Prompts need an activity, so a location delivered with a non-activity context only refreshes
    // state.
    val activity = context.findActivity() ?: return
    val now = System.currentTimeMillis()
    // firstOrNull takes the first stored hazard that qualifies, not the nearest. The single result
    // array is rewritten for each hazard tested.
    val passed = loadShownHazards(context).firstOrNull {
      Location.distanceBetween(location.latitude, location.longitude, it.lat, it.lon, result)
      result[0] <= VOTE_RADIUS_M && now - it.reportedAtMs >= VOTE_QUIET_MS
    } ?: return
    showVotePrompt(activity, passed)
  }

  @JvmStatic
  fun onMasterProfileChanged(context: Context) {
    // A profile change forgets any open prompt, so the next location may prompt again.
    votePrompt.element = null
    MapButtonsController.notifyLiveCrowdHazardsChanged()
  }

  @JvmStatic
  fun onReportButtonClicked(activity: MwmActivity) = openTimeAnchorReportMenu(activity)

  /** The position and time are taken when the menu opens, so riding on while choosing does not move the report. */
  @JvmStatic
  fun openTimeAnchorReportMenu(activity: FragmentActivity) {
    if (!isEnabled(activity)) {
      Toast.makeText(activity, R.string.online_layers_disabled_toast, Toast.LENGTH_SHORT).show()
      return
    }
    // Uses the last saved fix, not a fresh one. If there is none, the report is refused.
    val anchor = MwmApplication.from(activity).getLocationHelper().getSavedLocation()
    if (anchor == null) {
      Toast.makeText(activity, R.string.unknown_current_position, Toast.LENGTH_SHORT).show()
      return
    }
    // The time is captured here as well, so the report's age and expiry count from when the menu
    // opened, whichever type is chosen later.
    val reportedAtMs = System.currentTimeMillis()
    val items = CrowdHazardType.values().map { type ->
      CockpitActionDialog.ActionItem(activity.getString(type.labelRes), type.iconRes) {
        // Every item closes over the same anchor and time, so only the type differs between the
        // possible reports.
        reportHazard(activity, type, anchor.latitude, anchor.longitude, reportedAtMs)
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.hazard_report_menu_title), items)
  }

  /**
   * The vote prompt's answer: a positive vote confirms the hazard (its lifetime starts again), any
   * other removes it. Clears the prompt and runs onDone.
   */
  @JvmStatic
  fun onHazardAction(onDone: Runnable, prompt: Ref.ObjectRef<*>, activity: Activity, hazard: LiveHazard, vote: Double): Any? {
    // The cast matches the ObjectRef<LiveHazard?> that showVotePrompt hands out. Clearing it lets
    // later locations prompt again.
    @Suppress("UNCHECKED_CAST")
    (prompt as Ref.ObjectRef<LiveHazard?>).element = null
    // Rewrites the list without this id, and a yes vote re-adds the hazard with the same id and
    // position but the current time. For example, an accident reported 90 minutes ago gets a new
    // full 2 hours. A hazard that has expired meanwhile is not in the loaded list, and a yes
    // stores it afresh.
    val hazards = loadHazards(activity).filter { it.id != hazard.id }.toMutableList()
    if (vote > 0) {
      hazards += LiveHazard(hazard.id, hazard.type, hazard.lat, hazard.lon, System.currentTimeMillis())
    }
    saveHazards(activity, hazards)
    Toast.makeText(
      activity,
      if (vote > 0) R.string.hazard_vote_confirmed_now else R.string.hazard_vote_removed_now,
      Toast.LENGTH_SHORT,
    ).show()
    onDone.run()
    return Unit
  }

  @JvmStatic
  fun setHazardPinScalePct(activity: Activity, pct: Int) {
    // The percentage is stored as given. showUnifiedHazardsDialog reads it back, with 100 as the
    // default.
    prefs(activity).edit().putInt(KEY_PIN_SCALE, pct).apply()
  }

  /** The live-hazard layer and its three sub-layers; each row toggles one. */
  @JvmStatic
  fun showOnlineLayersDialog(context: Context, onChanged: Runnable) {
    val activity = context.findActivity() ?: return
    val prefs = prefs(activity)
    val rows = listOf(
      Triple(KEY_ENABLED, R.string.pref_online_layers_master_title, R.drawable.ic_xmb_online_layers),
      Triple(LAYER_RADARS, R.string.pref_online_layer_radars_title, R.drawable.ic_hazard_police_radar),
      Triple(LAYER_TRAFFIC, R.string.pref_online_layer_traffic_title, R.drawable.ic_hazard_traffic_jam),
      Triple(LAYER_WILDFIRE, R.string.pref_online_layer_wildfire_title, R.drawable.ic_hazard_wildfire_smoke),
    )
    val items = rows.map { (key, labelRes, iconRes) ->
      val on = prefs.getBoolean(key, true)
      val label = activity.getString(labelRes)
      CockpitActionDialog.ActionItem(
        if (on) "\u2713 $label" else label,
        iconRes,
        if (on) 0xFFFF6D00.toInt() else 0xFF9CA3AF.toInt(),
        if (on) 0xFFFF6D00.toInt() else 0xFFF3F4F6.toInt(),
      ) {
        // Each row writes the opposite of the value read when the menu was built. A reopened menu
        // therefore shows the new state.
        prefs.edit().putBoolean(key, !on).apply()
        // Turning the master off only shows the disabled toast. Any other change shows the count
        // of hazards now shown, as long as the master is on, so a change made while the master is
        // off shows nothing.
        if (key == KEY_ENABLED && on) {
          Toast.makeText(activity, R.string.online_layers_disabled_toast, Toast.LENGTH_SHORT).show()
        } else if (isEnabled(activity)) {
          val count = loadShownHazards(activity).size
          Toast.makeText(activity, activity.getString(R.string.online_layers_pins_loaded_toast, count), Toast.LENGTH_SHORT).show()
        }
        MapButtonsController.notifyLiveCrowdHazardsChanged()
        onChanged.run()
      }
    }
    CockpitActionDialog.showMenu(activity, activity.getString(R.string.online_layers_dialog_title), items)
  }

  /**
   * All hazard warnings in one card: the engine's three offline warnings, the live-hazard layer
   * and the hazard pin scale. Every change runs onChanged.
   */
  @JvmStatic
  fun showUnifiedHazardsDialog(context: Context, onChanged: Runnable) {
    val activity = context.findActivity() ?: return
    val density = activity.resources.displayMetrics.density
    val card = CockpitActionDialog.createCardContainer(activity, density)
    card.addView(CockpitActionDialog.createTitleView(activity, activity.getString(R.string.unified_hazards_dialog_title), density))
    // Both helpers append to card, so the order of the calls below is the order of the rows on
    // screen.
    fun section(@StringRes titleRes: Int) =
      card.addView(CockpitActionDialog.createSubtitleView(activity, activity.getString(titleRes), density))
    fun switchRow(@StringRes labelRes: Int, checked: Boolean, apply: (Boolean) -> Unit) =
      card.addView(Switch(activity).apply {
        text = activity.getString(labelRes)
        setTextColor(0xFFF3F4F6.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        minimumHeight = (48 * density).toInt()
        isChecked = checked
        // Each toggle applies at once and then runs onChanged. Nothing is held back for the close
        // button.
        setOnCheckedChangeListener { _, isOn ->
          apply(isOn)
          onChanged.run()
        }
      })

    section(R.string.hazards_section_offline_horizon)
    // The three offline switches read and write engine settings through Framework. Only the live
    // switch below uses this object's preferences.
    switchRow(R.string.hazards_offline_sharp_curves, Framework.nativeIsSharpCurveWarningEnabled()) {
      Framework.nativeSetSharpCurveWarningEnabled(it)
    }
    switchRow(R.string.hazards_offline_roundabouts_lights, Framework.nativeIsTrafficLightWarningEnabled()) {
      Framework.nativeSetTrafficLightWarningEnabled(it)
    }
    switchRow(R.string.hazards_offline_railway_bad_road, Framework.nativeIsRoadHazardWarningEnabled()) {
      Framework.nativeSetRoadHazardWarningEnabled(it)
    }
    section(R.string.hazards_section_online_live)
    // Uses the same master key as the layers dialog, so both dialogs show one shared state.
    switchRow(R.string.pref_online_layers_master_title, isEnabled(activity)) {
      prefs(activity).edit().putBoolean(KEY_ENABLED, it).apply()
      MapButtonsController.notifyLiveCrowdHazardsChanged()
    }
    // Defaults to 100 %. Progress is the percentage minus 100, so a stored 150 shows progress 50,
    // and with max 200 the bar covers 100 % to 300 %.
    val pinScalePct = prefs(activity).getInt(KEY_PIN_SCALE, 100)
    val pinScalePrefix = activity.getString(R.string.hazard_pin_scale_title)
    val pinScaleLabel = TextView(activity).apply {
      text = "$pinScalePrefix: $pinScalePct%"
      setTextColor(0xFFF3F4F6.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
    }
    card.addView(pinScaleLabel)
    card.addView(SeekBar(activity).apply {
      max = 200
      progress = pinScalePct - 100
      setOnSeekBarChangeListener(PinScaleSeekBarListener(pinScaleLabel, pinScalePrefix, activity, onChanged))
    })
    // The close button is built before the dialog exists, so its listener reads this variable at
    // click time, after buildAndShowDialog has set it.
    var dialog: AlertDialog? = null
    card.addView(CockpitActionDialog.createActionButton(
      activity, activity.getString(R.string.close), 0xFF1B1E24.toInt(), 0xFF9CA3AF.toInt(), density,
    ).apply {
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (44 * density).toInt())
      setOnClickListener { dialog?.dismiss() }
    })
    dialog = CockpitActionDialog.buildAndShowDialog(activity, card)
  }

  private fun reportHazard(activity: Activity, type: CrowdHazardType, lat: Double, lon: Double, reportedAtMs: Long) {
    val hazards = loadHazards(activity).toMutableList()
    // The id is the report time, or one more than the largest stored id when the time is not
    // larger, so ids stay distinct and non-zero. For example, a largest id of 5,000 and a time of
    // 4,000 give 5,001, while an empty list and a time of 4,000 give 4,000.
    val id = maxOf(reportedAtMs, (hazards.maxOfOrNull { it.id } ?: 0L) + 1)
    hazards += LiveHazard(id, type, lat, lon, reportedAtMs)
    saveHazards(activity, hazards)
    Toast.makeText(
      activity,
      activity.getString(R.string.hazard_reported_now_confirmation, activity.getString(type.labelRes)),
      Toast.LENGTH_SHORT,
    ).show()
    MapButtonsController.notifyLiveCrowdHazardsChanged()
  }

  private fun showVotePrompt(activity: Activity, hazard: LiveHazard) {
    // Set before the menu shows, so onLocationUpdated stops looking for hazards to ask about while
    // it is open.
    votePrompt.element = hazard
    val onDone = Runnable { MapButtonsController.notifyLiveCrowdHazardsChanged() }
    // The two callbacks carry the same arguments as onHazardAction and differ only in the vote,
    // 1.0 or -1.0.
    val yes = LiveCrowdHazardActionCallback(onDone, votePrompt, activity, hazard, 1.0)
    val no = LiveCrowdHazardActionCallback(onDone, votePrompt, activity, hazard, -1.0)
    CockpitActionDialog.showMenu(
      activity,
      activity.getString(R.string.hazard_still_there_prompt, activity.getString(hazard.type.labelRes)),
      listOf(
        CockpitActionDialog.ActionItem(activity.getString(R.string.hazard_vote_yes), hazard.type.iconRes) { yes() },
        CockpitActionDialog.ActionItem(activity.getString(R.string.hazard_vote_no), hazard.type.iconRes, 0xFF9CA3AF.toInt()) { no() },
      ),
    )
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Unexpired hazards whose sub-layer is on. */
  private fun loadShownHazards(context: Context): List<LiveHazard> {
    val prefs = prefs(context)
    // Sub-layer switches default to on, so a type whose layer was never touched is shown.
    return loadHazards(context).filter { prefs.getBoolean(it.type.layerKey, true) }
  }

  /** One hazard a line: id;TYPE;lat;lon;reportedAtMs. Expired hazards are dropped. */
  private fun loadHazards(context: Context): List<LiveHazard> {
    val now = System.currentTimeMillis()
    // A missing value reads as no text and yields no hazards.
    return prefs(context).getString(KEY_HAZARDS, "").orEmpty().lines().mapNotNull { line ->
      val f = line.split(';')
      // A line with the wrong field count, an unknown type name or an unparsable number is skipped
      // on its own without failing the rest of the list.
      if (f.size != 5) return@mapNotNull null
      val type = CrowdHazardType.values().firstOrNull { it.name == f[1] } ?: return@mapNotNull null
      val id = f[0].toLongOrNull()
      val lat = f[2].toDoubleOrNull()
      val lon = f[3].toDoubleOrNull()
      val at = f[4].toLongOrNull()
      // Expiry is checked against each type's lifetime on every load, and expired lines leave
      // storage at the next save. For example, a POLICE_RADAR reported 61 minutes ago is gone,
      // while an ACCIDENT of the same age stays.
      if (id == null || lat == null || lon == null || at == null || now - at > type.lifetimeMs) null
      else LiveHazard(id, type, lat, lon, at)
    }
  }

  private fun saveHazards(context: Context, hazards: List<LiveHazard>) {
    prefs(context).edit().putString(
      KEY_HAZARDS,
      hazards.joinToString("\n") { "${it.id};${it.type.name};${it.lat};${it.lon};${it.reportedAtMs}" },
    ).apply()
  }
}

/** The activity behind a view or dialog context, or null. */
internal fun Context.findActivity(): Activity? {
  // Unwraps ContextWrapper layers one baseContext at a time until an Activity appears. A chain
  // that ends without one, such as the application context's, returns null.
  var context: Context? = this
  while (context is ContextWrapper) {
    if (context is Activity) return context
    context = context.baseContext
  }
  return null
}
