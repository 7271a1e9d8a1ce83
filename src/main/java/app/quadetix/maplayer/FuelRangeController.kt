/*
 * Tracks distance ridden since the last fill-up for car and motorcycle profiles, warns when
 * remaining range runs low, and checks a built route for long stretches without fuel. Range limits
 * and odometer readings for each profile live in shared preferences. Static helpers read and reset
 * these values, while the one instance registered by create keeps an in-memory odometer fed by
 * location samples. Route analysis and station-proximity checks run on a background executor and
 * report back through executeMain, where generation counters discard answers from superseded
 * requests. A full-tank button appears when the rider is slow and near a station; pressing it
 * zeroes the odometer and suppresses the button until 5 km more are ridden.
 */
package app.quadetix.maplayer

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.routing.NavigationController
import app.quadetix.sdk.Framework
import app.quadetix.sdk.Router
import app.quadetix.sdk.sound.TtsPlayer
import app.quadetix.sdk.util.Config
import app.quadetix.util.Utils
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Collaborators are interfaces: create wires the Android-backed ones, while the internal
 * constructor accepts any implementation. Without an odometer store the distance starts at zero
 * and is never persisted.
 */
class FuelRangeController internal constructor(
  private val configProvider: ConfigProvider,
  private val routeFuelAnalyzer: RouteFuelAnalyzer,
  private val taskExecutor: TaskExecutor,
  private val alertOutput: AlertOutput,
  private val clock: Clock = SystemClockImpl(),
  private val odometerStore: OdometerStore? = null,
) {
  companion object {
    /**
     * Controller last built by create, reached by the static helpers to reload or reset its
     * odometer; destroy clears it only while it still points at that controller.
     */
    @Volatile
    private var activeInstance: FuelRangeController? = null

    @JvmStatic
    fun create(context: Context, anchorViewProvider: AnchorViewProvider): FuelRangeController {
      val controller =
        FuelRangeController(
          configProvider = DefaultConfigProvider(context),
          routeFuelAnalyzer = NativeRouteFuelAnalyzer(),
          taskExecutor = DefaultTaskExecutor(),
          alertOutput = AndroidAlertOutput(context, anchorViewProvider),
          odometerStore = PrefsOdometerStore(context),
        )
      // Registering a new controller replaces any earlier one without destroying it.
      activeInstance = controller
      return controller
    }

    /**
     * A value saved in these preferences wins; otherwise Config is read, and 300 is used if Config
     * throws anything.
     */
    @JvmStatic
    fun getMotorcycleFuelRangeKm(context: Context): Int {
      val appContext = context.applicationContext
      val prefs = appContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
      // The presence check, not the value, decides whether Config is consulted at all, so a saved
      // 300 never reaches Config.
      if (prefs.contains("motorcycle_fuel_range_km")) {
        return prefs.getInt("motorcycle_fuel_range_km", 300)
      }

      // A stored value of 200 is treated as the 300 km default.
      return try {
        Config.getMotorcycleFuelRangeKm().let { if (it == 200) 300 else it }
      } catch (error: Throwable) {
        300
      }
    }

    @JvmStatic
    fun setMotorcycleFuelRangeKm(context: Context, fuelRangeKm: Int) {
      // Negative input becomes 0, which every range check here (fuelRangeKm <= 0) treats as the
      // feature being off.
      val safeRange = fuelRangeKm.coerceAtLeast(0)
      context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
        .edit().putInt("motorcycle_fuel_range_km", safeRange).apply()
      // Config is written as a second copy; a failure there is swallowed and the preference write
      // still stands.
      try {
        Config.setMotorcycleFuelRangeKm(safeRange)
      } catch (_: Throwable) {}
    }

    @JvmStatic
    fun getCarFuelRangeKm(context: Context): Int {
      // Car range has no Config fallback and defaults to 650 km.
      return context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
        .getInt("car_fuel_range_km", 650)
    }

    @JvmStatic
    fun setCarFuelRangeKm(context: Context, fuelRangeKm: Int) {
      context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
        .edit().putInt("car_fuel_range_km", fuelRangeKm.coerceAtLeast(0)).apply()
    }

    @JvmStatic
    fun getFuelRangeKmForRouter(context: Context, router: Router?): Int {
      // Only these two routers have a range; null or any other router yields 0, disabling warnings
      // and odometer updates.
      return when (router) {
        Router.Vehicle -> getCarFuelRangeKm(context)
        Router.Motorcycle -> getMotorcycleFuelRangeKm(context)
        else -> 0
      }
    }

    @JvmStatic
    fun setFuelRangeKmForRouter(context: Context, router: Router?, fuelRangeKm: Int) {
      // Any router other than Vehicle, including null, writes the motorcycle range.
      if (router == Router.Vehicle) {
        setCarFuelRangeKm(context, fuelRangeKm)
      } else {
        setMotorcycleFuelRangeKm(context, fuelRangeKm)
      }
    }

    @JvmStatic
    fun getActiveFuelRangeKm(context: Context): Int {
      val activeRouter = PoiLayerController.getActiveMasterProfile(context)
      return getFuelRangeKmForRouter(context, activeRouter)
    }

    @JvmStatic
    fun onMasterProfileChanged(context: Context) {
      // Does nothing until create has registered a controller; otherwise reloads the odometer from
      // the new profile's key, converting meters to km.
      val controller = activeInstance ?: return
      val activeRouter = PoiLayerController.getActiveMasterProfile(context)
      controller.riddenDistanceKm = MwmApplication.prefs(context.applicationContext).getFloat(
        odometerKeyForRouter(activeRouter), 0f
      ).toDouble().coerceAtLeast(0.0) / 1000.0

      // Dropping the anchor keeps the gap between the old profile's last fix and the next one from
      // being counted.
      controller.lastLat = null
      controller.lastLon = null
      // Rearms the low-fuel warning for the new profile's tank.
      controller.lowFuelWarningTriggered = false

      if (!PoiLayerController.isMotorizedRouter(activeRouter)) {
        controller.hideFullTankButton()
      }
    }

    /**
     * Vehicle has its own key; every other router shares the second one, so non-Vehicle reads and
     * resets all touch one odometer.
     */
    private fun odometerKeyForRouter(router: Router?): String {
      return if (router == Router.Vehicle) "CarFuelOdometerUsedMeters" else "FuelOdometerUsedMeters"
    }

    /**
     * Example: range 300 km and 123456 stored meters give 300 − 123.456 = 176.544, rounded to 177;
     * the result is never below 0.
     */
    @JvmStatic
    fun getRemainingFuelKm(context: Context): Int {
      val activeRouter = PoiLayerController.getActiveMasterProfile(context)
      val fuelRangeKm = getFuelRangeKmForRouter(context, activeRouter)
      if (fuelRangeKm <= 0) return 0

      val appContext = context.applicationContext
      val used = MwmApplication.prefs(appContext).getFloat(odometerKeyForRouter(activeRouter), 0f)
        .toDouble().coerceAtLeast(0.0) / 1000.0
      return kotlin.math.max(0.0, fuelRangeKm - used).roundToInt()
    }

    @JvmStatic
    fun confirmAndResetFuelTank(context: Context) {
      val activeRouter = PoiLayerController.getActiveMasterProfile(context)
      val appContext = context.applicationContext
      // The stored value is zeroed directly so this works without a live instance, which then
      // clears its in-memory state without a toast.
      MwmApplication.prefs(appContext).edit().putFloat(odometerKeyForRouter(activeRouter), 0f).apply()
      activeInstance?.resetOdometerStateSilently()
      val rangeKm = getFuelRangeKmForRouter(context, activeRouter)
      val label = if (activeRouter == Router.Vehicle) "Car" else "Moto"
      NavigationController.showTemporaryNowMessage("⛽ $label Fuel Tank Reset to FULL ($rangeKm km)", 3500)
    }

    @JvmStatic
    fun resetFuelTankForRouter(context: Context, router: Router?) {
      // Empties that router's odometer; the live instance forgets its state when it rides on the same one.
      MwmApplication.prefs(context.applicationContext).edit().putFloat(odometerKeyForRouter(router), 0f).apply()
      // Keys are compared rather than routers because Motorcycle and other non-Vehicle routers
      // share one key.
      if (odometerKeyForRouter(router) == odometerKeyForRouter(PoiLayerController.getActiveMasterProfile(context))) {
        activeInstance?.resetOdometerStateSilently()
      }
    }

    // The native payload is a '|'-separated list of at least 8 fields.
    internal fun parseNativeResult(raw: String?): FuelAnalysisResult? {
      // A blank payload or any unparsable numeric field rejects the whole payload; fields past the
      // eighth are ignored.
      if (raw.isNullOrBlank()) return null

      val parts = raw.split('|')
      if (parts.size < 8) return null

      val totalRouteKm = parts[0].toDoubleOrNull() ?: return null
      val maxGapWithoutFuelKm = parts[1].toDoubleOrNull() ?: return null
      val firstLongGapStartKm = parts[2].toDoubleOrNull() ?: return null
      // Only exactly "1" counts as true.
      val hasRecommendedStop = parts[3] == "1"
      val recommendedStopAtKm = parts[4].toDoubleOrNull() ?: return null
      // May end up empty; the Android alert output then substitutes a fallback station name.
      val recommendedStationName = parts[5].trim()
      val recommendedStationLat = parts[6].toDoubleOrNull() ?: return null
      val recommendedStationLon = parts[7].toDoubleOrNull() ?: return null

      return FuelAnalysisResult(
        totalRouteKm = totalRouteKm,
        maxGapWithoutFuelKm = maxGapWithoutFuelKm,
        firstLongGapStartKm = firstLongGapStartKm,
        hasRecommendedStop = hasRecommendedStop,
        recommendedStopAtKm = recommendedStopAtKm,
        recommendedStationName = recommendedStationName,
        recommendedStationLat = recommendedStationLat,
        recommendedStationLon = recommendedStationLon,
      )
    }

    // Haversine distance.
    internal fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
      val earthRadiusMeters = 6_371_000.0
      val dLat = Math.toRadians(lat2 - lat1)
      val dLon = Math.toRadians(lon2 - lon1)
      val fromLat = Math.toRadians(lat1)
      val toLat = Math.toRadians(lat2)

      val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
        cos(fromLat) * cos(toLat) * sin(dLon / 2.0) * sin(dLon / 2.0)
      // Rounding can push a slightly above 1, where sqrt and asin would return NaN, so it is
      // clamped first.
      val c = 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
      return earthRadiusMeters * c
    }
  }

  /**
   * Bumped for each route request and on clear or destroy; a background result is applied only
   * while its captured value still matches.
   */
  private var requestGeneration = 0
  /**
   * Set once any answer, even null, arrives for the latest request; onNavigationStarted uses it to
   * skip a second analysis.
   */
  private var analyzedCurrentRoute = false

  private var assignedFullTankButton: View? = null
  /**
   * Logical state, kept even with no button attached and pushed to a button when one is attached.
   */
  private var isFullTankButtonVisible = false
  /**
   * The store holds meters, while this field holds km.
   */
  private var riddenDistanceKm: Double = (odometerStore?.usedMeters ?: 0.0) / 1000.0
  /**
   * Previous counted fix; null means the next sample only sets the anchor.
   */
  private var lastLat: Double? = null
  private var lastLon: Double? = null
  /**
   * Limits the low-fuel warning to once per tank until a reset or profile change rearms it.
   */
  private var lowFuelWarningTriggered = false
  private var destroyed = false
  /**
   * Reused buffer so hit tests allocate nothing.
   */
  private val screenLocation = IntArray(2)
  private var stationCheckInFlight = false
  /**
   * Bumped by each station check and by every hide, so late answers can be recognized and dropped.
   */
  private var stationCheckGeneration = 0
  /**
   * Sentinel for never checked, so the first check is not throttled.
   */
  private var lastStationCheckMs = Long.MIN_VALUE
  /**
   * Set by tank resets; keeps the button from appearing until 5 km have been ridden.
   */
  private var suppressFullTankUntilRearmed = false

  /**
   * Any previously attached button keeps its listener; the new button immediately takes the
   * current logical visibility.
   */
  fun attachFullTankButton(button: View?) {
    assignedFullTankButton = button
    button?.setOnClickListener { resetFullTank() }
    applyFullTankButtonVisibility()
  }

  fun detachFullTankButton(button: View?) {
    // Identity check, so detaching a stale button leaves the current one in place.
    if (assignedFullTankButton === button) {
      button?.setOnClickListener(null)
      assignedFullTankButton = null
    }
  }

  /**
   * Screen-coordinate hit test with inclusive edges. Example: a button at (100, 200) sized 80×40
   * accepts x from 100 to 180 and y from 200 to 240. Returns false when the button is hidden,
   * logically or in the view, or when it is detached from its window.
   */
  fun isTouchOnFullTankButton(x: Float, y: Float): Boolean {
    val button = assignedFullTankButton ?: return false
    if (!isFullTankButtonVisible || button.visibility != View.VISIBLE || !button.isAttachedToWindow) {
      return false
    }
    button.getLocationOnScreen(screenLocation)
    val left = screenLocation[0].toFloat()
    val top = screenLocation[1].toFloat()
    val right = left + button.width
    val bottom = top + button.height
    return x in left..right && y in top..bottom
  }

  fun onRouteBuilt(activeRouter: Router?) {
    if (destroyed || !isSupportedRouter(activeRouter)) return

    val fuelRangeKm = configProvider.getFuelRangeKm()
    // No analysis when the range is 0 or the rider has switched warnings off.
    if (fuelRangeKm <= 0 || !configProvider.isSmartFuelWarningEnabled()) return

    analyzedCurrentRoute = false
    val generation = ++requestGeneration
    taskExecutor.executeBackground {
      // The range is read on the calling thread and captured, so the analysis uses the value from
      // request time.
      val result = routeFuelAnalyzer.analyzeActiveRouteFuel(fuelRangeKm)
      taskExecutor.executeMain {
        // Ignore results of superseded requests.
        if (destroyed || generation != requestGeneration) return@executeMain
        analyzedCurrentRoute = true
        if (result != null) {
          handleRouteAnalysisResult(result, fuelRangeKm)
        }
      }
    }
  }

  fun onNavigationStarted(activeRouter: Router?) {
    if (destroyed || analyzedCurrentRoute) return
    onRouteBuilt(activeRouter)
  }

  fun onRouteCleared() {
    // Bumping the generation discards any analysis still running for the old route.
    requestGeneration++
    analyzedCurrentRoute = false
  }

  fun onLocationUpdated(location: Location, activeRouter: Router?) {
    // Missing accuracy counts as 0 and passes the 50 m filter; missing speed counts as 0, so the
    // station check may run.
    val accuracy = if (location.hasAccuracy()) location.accuracy else 0f
    val speedMps = if (location.hasSpeed()) location.speed else 0f
    onLocationSample(location.latitude, location.longitude, accuracy, activeRouter, speedMps)
  }

  internal fun onLocationSample(lat: Double, lon: Double, accuracy: Float, activeRouter: Router?, speedMps: Float) {
    if (destroyed || !isSupportedRouter(activeRouter)) {
      hideFullTankButton()
      return
    }

    val fuelRangeKm = configProvider.getFuelRangeKm()
    if (fuelRangeKm <= 0) {
      hideFullTankButton()
      return
    }
    // Non-finite coordinates are dropped but leave the button unchanged.
    if (!lat.isFinite() || !lon.isFinite()) {
      return
    }

    // Fixes worse than 50 m skip both the odometer and the station check.
    if (accuracy > 50f) {
      return
    }

    // The odometer runs first, so crossing 5 km can lift suppression before the button decision
    // for the same sample.
    updateOdometer(lat, lon, fuelRangeKm)
    updateFullTankButtonForLocation(lat, lon, speedMps)
  }

  /**
   * Handles a button press: persists zero, rearms the warning, drops the anchor and suppresses the
   * button until 5 km have been ridden.
   */
  private fun resetFullTank() {
    riddenDistanceKm = 0.0
    odometerStore?.usedMeters = 0.0
    lowFuelWarningTriggered = false
    lastLat = null
    lastLon = null
    suppressFullTankUntilRearmed = true
    hideFullTankButton()

    val fuelRangeKm = configProvider.getFuelRangeKm()
    if (fuelRangeKm > 0) {
      alertOutput.showFullTankResetToast(fuelRangeKm)
    }
  }

  /**
   * Same in-memory reset as a button press, without writing the store or showing a toast, because
   * callers have already zeroed the stored value.
   */
  private fun resetOdometerStateSilently() {
    riddenDistanceKm = 0.0
    lowFuelWarningTriggered = false
    lastLat = null
    lastLon = null
    suppressFullTankUntilRearmed = true
    hideFullTankButton()
  }

  /**
   * After this, pending main-thread blocks exit on the destroyed check and later background
   * submissions are skipped; the instance cannot be revived.
   */
  fun destroy() {
    destroyed = true
    if (activeInstance === this) {
      activeInstance = null
    }
    requestGeneration++
    stationCheckGeneration++
    stationCheckInFlight = false
    assignedFullTankButton?.setOnClickListener(null)
    assignedFullTankButton = null
    taskExecutor.shutdown()
  }

  /**
   * Two independent alerts. Example: range 300 km, a 420 km route, a 95 km gap and a found stop
   * give a 95 km gap warning, then the stop info, which is forced to a toast because the gap flag
   * is set.
   */
  private fun handleRouteAnalysisResult(result: FuelAnalysisResult, fuelRangeKm: Int) {
    val hasLongWaypointGapAfterStop = result.maxGapWithoutFuelKm >= 80.0
    if (hasLongWaypointGapAfterStop) {
      alertOutput.showNoFuelGapWarning(result.maxGapWithoutFuelKm.roundToInt())
    }

    if (result.totalRouteKm > fuelRangeKm && result.hasRecommendedStop) {
      alertOutput.showRecommendedStopInfo(
        fuelRangeKm = fuelRangeKm,
        stationName = result.recommendedStationName,
        stopAtKm = result.recommendedStopAtKm.roundToInt(),
        hasLongGapAfterStop = hasLongWaypointGapAfterStop,
      )
    }
  }

  private fun updateOdometer(lat: Double, lon: Double, fuelRangeKm: Int) {
    val prevLat = lastLat
    val prevLon = lastLon
    if (prevLat == null || prevLon == null) {
      lastLat = lat
      lastLon = lon
      return
    }

    val deltaMeters = distanceMeters(prevLat, prevLon, lat, lon)
    // Steps under 3 m return without moving the anchor, so slow creeping adds up against the last
    // counted point instead of being lost.
    if (deltaMeters < 3.0) return
    // Treat large jumps as GPS glitches: move the anchor without counting distance.
    if (deltaMeters > 5000.0) {
      lastLat = lat
      lastLon = lon
      return
    }

    lastLat = lat
    lastLon = lon
    riddenDistanceKm += deltaMeters / 1000.0

    // Persisted as meters on every counted step.
    odometerStore?.usedMeters = riddenDistanceKm * 1000.0

    // Example: after a reset at 0 km, the button stays suppressed until riddenDistanceKm reaches
    // 5.0.
    if (suppressFullTankUntilRearmed && riddenDistanceKm >= 5.0) {
      suppressFullTankUntilRearmed = false
    }

    // Example: range 300 km and 266 km ridden leave 34 km, which is at most 35, so the warning
    // fires once; remaining km may go negative without repeating it.
    val remainingKm = fuelRangeKm - riddenDistanceKm
    if (!lowFuelWarningTriggered && remainingKm <= 35.0 && configProvider.isSmartFuelWarningEnabled()) {
      lowFuelWarningTriggered = true
      alertOutput.showLowFuelRangeWarning()
    }
  }

  private fun updateFullTankButtonForLocation(lat: Double, lon: Double, speedMps: Float) {
    // Above 4.2 m/s the button hides at once. Below 2.5 m/s a check runs unless suppressed;
    // between the two, checks continue only while the button is already shown, so it can stay up
    // but not newly appear.
    if (speedMps > 4.2f) {
      hideFullTankButton()
      return
    }

    val shouldRunCheck = when {
      speedMps < 2.5f -> !suppressFullTankUntilRearmed
      else -> isFullTankButtonVisible
    }
    // Only one check is in flight at a time.
    if (!shouldRunCheck || stationCheckInFlight) {
      return
    }
    val now = clock.nowMs()
    // At most one check every 3000 ms by the injected clock, timed from when each check starts.
    if (lastStationCheckMs != Long.MIN_VALUE && now - lastStationCheckMs < 3000L) {
      return
    }
    lastStationCheckMs = now
    stationCheckInFlight = true
    val generation = ++stationCheckGeneration
    taskExecutor.executeBackground {
      val nearStation = routeFuelAnalyzer.isNearFuelStation(lat, lon)
      taskExecutor.executeMain {
        // A hide, a newer check or destroy has bumped the generation, so this answer is stale;
        // whoever bumped it already cleared stationCheckInFlight.
        if (destroyed || generation != stationCheckGeneration) return@executeMain
        stationCheckInFlight = false
        // Suppression is read again because a reset may have happened while the check ran.
        val allowVisibility = nearStation && !suppressFullTankUntilRearmed
        setFullTankButtonVisible(allowVisibility)
      }
    }
  }

  /**
   * Also cancels any pending check, so a late near-station answer cannot show the button again.
   */
  private fun hideFullTankButton() {
    stationCheckGeneration++
    stationCheckInFlight = false
    setFullTankButtonVisible(false)
  }

  private fun setFullTankButtonVisible(visible: Boolean) {
    // Unchanged state skips touching the view on every sample.
    if (isFullTankButtonVisible == visible) return
    isFullTankButtonVisible = visible
    applyFullTankButtonVisibility()
  }

  private fun applyFullTankButtonVisibility() {
    assignedFullTankButton?.visibility = if (isFullTankButtonVisible) View.VISIBLE else View.GONE
  }

  private fun isSupportedRouter(router: Router?): Boolean {
    return router == Router.Motorcycle || router == Router.Vehicle
  }

  /**
   * Delegates to Framework's native calls; the controller invokes these only from
   * executeBackground blocks.
   */
  private class NativeRouteFuelAnalyzer : RouteFuelAnalyzer {
    override fun analyzeActiveRouteFuel(fuelRangeKm: Int): FuelAnalysisResult? {
      val payload = Framework.nativeAnalyzeActiveRouteFuel(fuelRangeKm)
      return parseNativeResult(payload)
    }

    override fun isNearFuelStation(lat: Double, lon: Double): Boolean {
      return Framework.nativeIsNearFuelStation(lat, lon)
    }
  }

  interface RouteFuelAnalyzer {
    fun analyzeActiveRouteFuel(fuelRangeKm: Int): FuelAnalysisResult?
    fun isNearFuelStation(lat: Double, lon: Double): Boolean
  }

  /**
   * Controller fields have no locking and are changed both in public methods and in executeMain
   * blocks, so both are expected to run on one thread.
   */
  interface TaskExecutor {
    fun executeBackground(block: Runnable)
    fun executeMain(block: Runnable)
    fun shutdown()
  }

  interface ConfigProvider {
    fun getFuelRangeKm(): Int
    /** The rider's switch for the low-fuel and route fuel warnings. */
    fun isSmartFuelWarningEnabled(): Boolean
  }

  /**
   * Meters ridden since the last full tank.
   */
  interface OdometerStore {
    var usedMeters: Double
  }

  /**
   * Milliseconds used only for the 3000 ms station-check throttle.
   */
  interface Clock {
    fun nowMs(): Long
  }

  interface AlertOutput {
    fun showNoFuelGapWarning(gapKm: Int)
    fun showRecommendedStopInfo(
      fuelRangeKm: Int,
      stationName: String,
      stopAtKm: Int,
      hasLongGapAfterStop: Boolean,
    )
    fun showLowFuelRangeWarning()
    fun showFullTankResetToast(fuelRangeKm: Int)
  }

  /**
   * A null anchor makes alerts fall back to a toast.
   */
  interface AnchorViewProvider {
    fun getAnchorView(): View?
  }

  /**
   * Each alert is shown on screen and, when TTS is ready, spoken; text is formatted twice, once
   * with the app context and once with the TTS-localized context.
   */
  private class AndroidAlertOutput(
    context: Context,
    private val anchorViewProvider: AnchorViewProvider,
  ) : AlertOutput {
    private val appContext = context.applicationContext

    override fun showNoFuelGapWarning(gapKm: Int) {
      val message = appContext.getString(R.string.fuel_range_no_fuel_gap_warning, gapKm)
      showVisualAlert(message, forceToast = false)
      speakAlert { ctx -> ctx.getString(R.string.fuel_range_no_fuel_gap_warning, gapKm) }
    }

    override fun showRecommendedStopInfo(
      fuelRangeKm: Int,
      stationName: String,
      stopAtKm: Int,
      hasLongGapAfterStop: Boolean,
    ) {
      val safeStationName = stationName.ifBlank {
        appContext.getString(R.string.fuel_range_station_fallback)
      }
      val message = appContext.getString(
        R.string.fuel_range_recommended_stop,
        fuelRangeKm,
        safeStationName,
        stopAtKm,
      )
      // A long gap after the stop forces a toast instead of a snackbar.
      showVisualAlert(message, forceToast = hasLongGapAfterStop)
      speakAlert { ctx ->
        val name = stationName.ifBlank {
          ctx.getString(R.string.fuel_range_station_fallback)
        }
        ctx.getString(R.string.fuel_range_recommended_stop, fuelRangeKm, name, stopAtKm)
      }
    }

    override fun showLowFuelRangeWarning() {
      val message = appContext.getString(R.string.fuel_range_low_warning)
      showVisualAlert(message, forceToast = false)
      speakAlert { ctx -> ctx.getString(R.string.fuel_range_low_warning) }
    }

    /**
     * Toast only, with no speech.
     */
    override fun showFullTankResetToast(fuelRangeKm: Int) {
      val message = appContext.getString(R.string.fuel_full_tank_reset_toast, fuelRangeKm)
      Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
    }

    private fun showVisualAlert(message: String, forceToast: Boolean) {
      val anchor = if (forceToast) null else anchorViewProvider.getAnchorView()
      if (anchor != null) {
        Utils.showSnackbar(anchor, message)
      } else {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
      }
    }

    private fun speakAlert(builder: (Context) -> String) {
      // Speech is skipped unless TTS reports READY_ON.
      if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return

      val ttsContext = TtsPlayer.getTtsLocalizedContext(appContext)
      // The leading fuel-pump symbol is stripped so it is not read aloud, and an empty result
      // speaks nothing.
      val voiceText = builder(ttsContext)
        .removePrefix("⛽")
        .trim()
      if (voiceText.isNotEmpty()) {
        TtsPlayer.INSTANCE.speak(voiceText)
      }
    }
  }

  /**
   * The range is resolved from the active profile on every call, so a profile switch takes effect
   * at the next sample; warnings default to on.
   */
  private class DefaultConfigProvider(context: Context) : ConfigProvider {
    private val appContext = context.applicationContext
    override fun getFuelRangeKm(): Int = getActiveFuelRangeKm(appContext)
    override fun isSmartFuelWarningEnabled(): Boolean =
      MwmApplication.prefs(appContext).getBoolean("srpro_smart_fuel_warning", true)
  }

  private class SystemClockImpl : Clock {
    override fun nowMs(): Long = SystemClock.elapsedRealtime()
  }

  /**
   * A single daemon thread runs analyses and station checks one at a time in submission order
   * without keeping the process alive.
   */
  private class DefaultTaskExecutor : TaskExecutor {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "FuelRangeAnalyzer").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun executeBackground(block: Runnable) {
      // Submissions after shutdown are skipped.
      if (!executor.isShutdown) {
        executor.execute(block)
      }
    }

    override fun executeMain(block: Runnable) {
      mainHandler.post(block)
    }

    override fun shutdown() {
      // shutdownNow interrupts the running task and discards queued ones; removing the handler's
      // callbacks drops results not yet delivered.
      executor.shutdownNow()
      mainHandler.removeCallbacksAndMessages(null)
    }
  }

  /**
   * The key is resolved from the active profile on each access, so reads and writes follow profile
   * switches; values are stored as Float meters clamped at 0.
   */
  private class PrefsOdometerStore(
    context: Context,
  ) : OdometerStore {
    private val appContext = context.applicationContext

    override var usedMeters: Double
      get() {
        val activeRouter = PoiLayerController.getActiveMasterProfile(appContext)
        val key = odometerKeyForRouter(activeRouter)
        val raw = MwmApplication.prefs(appContext).getFloat(key, 0f).toDouble()
        return raw.coerceAtLeast(0.0)
      }
      set(value) {
        val activeRouter = PoiLayerController.getActiveMasterProfile(appContext)
        val key = odometerKeyForRouter(activeRouter)
        MwmApplication.prefs(appContext).edit()
          .putFloat(key, value.coerceAtLeast(0.0).toFloat())
          .apply()
      }
  }

  /**
   * Filled by parseNativeResult from payload fields 0 to 7 in declaration order; distances are in
   * km along the route.
   */
  data class FuelAnalysisResult(
    val totalRouteKm: Double,
    val maxGapWithoutFuelKm: Double,
    val firstLongGapStartKm: Double,
    val hasRecommendedStop: Boolean,
    val recommendedStopAtKm: Double,
    val recommendedStationName: String,
    val recommendedStationLat: Double,
    val recommendedStationLon: Double,
  )
}
