/*
 * Shows the current speed and, when one is found, a speed limit in a combined widget while the
 * user is not navigating. Location callbacks store a fix with a backdated receive time, and a
 * main-thread timer clears it once that fix is 15 s old. Every lifecycle or overlay setter
 * recomputes visibility from the same flags and may request a limit lookup. Lookups run one at a
 * time on a background thread and report back on the main thread, tagged with a generation number.
 * Stopping or clearing bumps that number, so late results are dropped.
 */
package app.quadetix.maplayer

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.quadetix.maplayer.MapButtonsController.LayoutMode
import app.quadetix.routing.NavigationController
import app.quadetix.sdk.Framework
import app.quadetix.sdk.location.LocationListener
import app.quadetix.sdk.routing.RoutingController
import app.quadetix.sdk.util.Config
import app.quadetix.sdk.util.StringUtils
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedView
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedViewController
import app.quadetix.sdk.widgets.speedlimit.Shape
import app.quadetix.util.UiUtils
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Takes visibility, display, native calls, clock and scheduling as parameters; create wires them
 * to the real widget, the native framework, elapsedRealtime and a Handler plus single-thread
 * executor.
 */
class FreeRideSpeedController
internal constructor(
  private val setVisible: (Boolean) -> Unit,
  private val speedDisplay: SpeedDisplay,
  private val bridge: NativeBridge,
  private val clockMs: () -> Long,
  private val scheduler: Scheduler,
) : LocationListener {

  companion object {
    @JvmStatic
    fun create(
      view: CombinedSpeedView,
      provider: NavigationControllerProvider?,
    ): FreeRideSpeedController {
      // The visibility lambda hides the view whenever the provider returns a navigation
      // controller, even when asked to show it; with a null provider only the flag counts.
      return FreeRideSpeedController(
        setVisible = { visible ->
          val navigationController = provider?.get()
          UiUtils.showIf(visible && navigationController == null, view)
        },
        speedDisplay = CombinedSpeedDisplay(view, provider),
        bridge = DefaultNativeBridge,
        clockMs = SystemClock::elapsedRealtime,
        scheduler = DefaultScheduler(),
      )
    }

    /**
     * Measures fix age on the elapsed-realtime clock, for example now 12_500_000_000 ns minus fix
     * 10_000_000_000 ns gives 2500 ms; a missing timestamp gives 0, and a fix stamped in the
     * future is clamped to 0.
     */
    fun computeLocationAgeMs(location: Location): Long {
      val elapsedRealtimeNanos = location.elapsedRealtimeNanos
      if (elapsedRealtimeNanos <= 0L) {
        return 0L
      }
      return ((SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000L)
        .coerceAtLeast(0L)
    }
  }

  // Queried on every display call rather than cached, so a controller that appears later is still
  // reached.
  fun interface NavigationControllerProvider {
    fun get(): NavigationController?
  }

  // Speed and bearing are zeroed when absent; the has flags keep a real zero apart from a missing
  // value.
  internal data class Fix(
    val lat: Double,
    val lon: Double,
    val speedMps: Float,
    val hasSpeed: Boolean,
    val bearingDeg: Float,
    val hasBearing: Boolean,
  )

  internal interface SpeedDisplay {
    fun setSpeed(speed: Int)

    fun setUnits(units: String)

    fun setSpeedLimit(limit: Int?)

    fun setShape(shape: Shape)
  }

  // Limits come back in metres per second; formatSpeed turns them into the integer shown, and
  // applySpeedLimitMps treats zero, negative or non-positive formatted values as no usable limit.
  internal interface NativeBridge {
    fun getSpeedLimitMps(lat: Double, lon: Double, bearingDeg: Double, isFast: Boolean): Double

    fun getSpeedLimitSignType(lat: Double, lon: Double): Int

    fun formatSpeed(speed: Double): Int

    fun getLocalizedSpeedUnits(): String

    fun isNavigatingOrPlanning(): Boolean

    fun isEnabled(): Boolean
  }

  // cancelMain removes pending posts of the same Runnable instance, which is why the stale check
  // is kept in one field.
  internal interface Scheduler {
    fun runBackground(block: Runnable)

    fun runMain(block: Runnable)

    fun postDelayedMain(block: Runnable, delayMs: Long)

    fun cancelMain(block: Runnable)

    fun shutdown()
  }

  // Remembers the last limit and shape so each change forwards the full pair to the navigation
  // controller; a limit set before any shape is sent with a null shape.
  private class CombinedSpeedDisplay(
    view: CombinedSpeedView,
    private val navigationControllerProvider: NavigationControllerProvider?,
  ) : SpeedDisplay {
    private val controller = CombinedSpeedViewController(view)
    private var currentLimit: Int? = null
    private var currentShape: Shape? = null

    override fun setSpeed(speed: Int) {
      controller.setSpeed(speed)
    }

    override fun setUnits(units: String) {
      controller.setUnits(units)
    }

    override fun setSpeedLimit(limit: Int?) {
      currentLimit = limit
      controller.setSpeedLimit(limit)
      navigationControllerProvider
        ?.get()
        ?.setFreeRideSpeedLimit(limit, currentShape)
    }

    override fun setShape(shape: Shape) {
      currentShape = shape
      controller.setShape(shape)
      navigationControllerProvider
        ?.get()
        ?.setFreeRideSpeedLimit(currentLimit, currentShape)
    }
  }

  private object DefaultNativeBridge : NativeBridge {
    override fun getSpeedLimitMps(
      lat: Double,
      lon: Double,
      bearingDeg: Double,
      isFast: Boolean,
    ): Double {
      return Framework.nativeGetSpeedLimitMps(lat, lon, bearingDeg, isFast)
    }

    override fun getSpeedLimitSignType(lat: Double, lon: Double): Int {
      return Framework.nativeGetSpeedLimitSignType(lat, lon)
    }

    override fun formatSpeed(speed: Double): Int {
      return StringUtils.nativeFormatSpeed(speed)
    }

    override fun getLocalizedSpeedUnits(): String {
      return StringUtils.nativeGetLocalizedSpeedUnits()
    }

    override fun isNavigatingOrPlanning(): Boolean {
      return RoutingController.get().isNavigating
    }

    override fun isEnabled(): Boolean {
      return Config.isFreeRideSpeedLimitEnabled()
    }
  }

  // A single daemon thread runs lookups strictly one after another and does not keep the process
  // alive.
  private class DefaultScheduler : Scheduler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FreeRideSpeedLimit").apply { isDaemon = true }
      }

    override fun runBackground(block: Runnable) {
      if (!executor.isShutdown) {
        try {
          executor.execute(block)
        } catch (e: RejectedExecutionException) {
          // Executor can be shut down between the check and execute.
        }
      }
    }

    override fun runMain(block: Runnable) {
      mainHandler.post(block)
    }

    override fun postDelayedMain(block: Runnable, delayMs: Long) {
      mainHandler.postDelayed(block, delayMs)
    }

    override fun cancelMain(block: Runnable) {
      mainHandler.removeCallbacks(block)
    }

    override fun shutdown() {
      // Interrupts a running lookup and discards queued ones; after this runBackground drops every
      // block, so no further result is posted.
      executor.shutdownNow()
    }
  }

  // Runs when the current fix should reach 15 s; it rechecks freshness and clears only if the fix
  // really aged out.
  private val staleLocationRunnable = Runnable {
    val nowMs = clockMs()
    if (!hasFreshFix(nowMs)) {
      clearLocationState()
    }
  }

  private var destroyed = false
  private var active = false
  // Re-read only in onStart and refresh; the overlay setters use the cached value.
  private var enabled = bridge.isEnabled()
  private var layoutMode = LayoutMode.regular
  private var buttonsHidden = false
  private var searchActive = false
  private var placePageActive = false
  private var placePageMapObjectPresent = false
  private var pointChooserActive = false
  // The receive time is backdated by the fix age, so freshness measures how old the fix is, not
  // when it arrived.
  private var lastFix: Fix? = null
  private var lastFixReceivedElapsedMs = 0L
  private var lastSpeedMps = 0.0
  private var lastQueryElapsedMs = 0L
  // Bumped by onStop and clearLocationState; a lookup captures it, and a result carrying another
  // value is ignored.
  private var generation = 0L
  private var queryInFlight = false
  private var lastSignTypeElapsedMs = 0L
  private var hasSignType = false
  // These three fields hold the last good limit while invalid results are counted, so one bad
  // lookup does not blank the sign.
  private var lastValidLimitMps: Double? = null
  private var pendingInvalidCount = 0
  private var firstInvalidElapsedMs = 0L

  init {
    // Hidden until onStart makes the widget eligible.
    setVisible(false)
  }

  // On resume an older fix either keeps its cached values and re-arms the timer that onStop
  // cancelled, or is cleared.
  fun onStart() {
    if (destroyed) return
    active = true
    enabled = bridge.isEnabled()
    val nowMs = clockMs()
    if (lastFix != null) {
      if (hasFreshFix(nowMs)) {
        rescheduleStaleTimer(nowMs)
      } else {
        clearLocationState()
      }
    }
    updateVisibilityAndRefresh()
  }

  // Forces a lookup past the one-second throttle, though an in-flight lookup still blocks it.
  fun refresh() {
    if (destroyed) return
    enabled = bridge.isEnabled()
    val nowMs = clockMs()
    if (lastFix != null && !hasFreshFix(nowMs)) {
      clearLocationState()
    }

    if (!shouldShowCurrentSpeed()) {
      setVisible(false)
      return
    }

    setVisible(true)
    applyCurrentUnitsAndCachedValues(nowMs)
    if (hasFreshFix(nowMs)) {
      lastFix?.let { maybeScheduleSpeedLimitQuery(it, force = true) }
    }
  }

  // Keeps the fix and cached limit but drops any pending result and resets queryInFlight so the
  // next start can query again.
  fun onStop() {
    active = false
    generation++
    queryInFlight = false
    scheduler.cancelMain(staleLocationRunnable)
  }

  // Returns early when called twice; onStop runs first so the generation bump and timer cancel
  // happen before the executor stops.
  fun destroy() {
    if (destroyed) return
    onStop()
    destroyed = true
    setVisible(false)
    scheduler.shutdown()
  }

  fun setLayoutMode(layoutMode: LayoutMode?) {
    // A null mode counts as regular.
    this.layoutMode = layoutMode ?: LayoutMode.regular
    updateVisibilityAndRefresh()
  }

  fun setButtonsHidden(hidden: Boolean) {
    buttonsHidden = hidden
    updateVisibilityAndRefresh()
  }

  fun setSearchActive(active: Boolean) {
    searchActive = active
    updateVisibilityAndRefresh()
  }

  fun setPlacePageActive(active: Boolean) {
    placePageActive = active
    updateVisibilityAndRefresh()
  }

  fun setPlacePageMapObjectPresent(present: Boolean) {
    placePageMapObjectPresent = present
    updateVisibilityAndRefresh()
  }

  fun setPointChooserActive(active: Boolean) {
    pointChooserActive = active
    updateVisibilityAndRefresh()
  }

  override fun onLocationUpdated(location: Location) {
    onFixReceived(
      Fix(
        lat = location.latitude,
        lon = location.longitude,
        speedMps = if (location.hasSpeed()) location.speed else 0f,
        hasSpeed = location.hasSpeed(),
        bearingDeg = if (location.hasBearing()) location.bearing else 0f,
        hasBearing = location.hasBearing(),
      ),
      locationAgeMs = computeLocationAgeMs(location),
    )
  }

  override fun onLocationUpdateTimeout() {
    clearLocationState()
  }

  override fun onLocationUnavailable() {
    clearLocationState()
  }

  override fun onLocationDisabled() {
    clearLocationState()
  }

  // Example: age 3000 ms at now 100_000 stores receive time 97_000 and posts the stale check
  // 12_000 ms later.
  internal fun onFixReceived(fix: Fix, locationAgeMs: Long) {
    if (destroyed) return
    val nowMs = clockMs()
    // Fixes older than 15 s are considered stale.
    if (locationAgeMs > 15_000L) {
      clearLocationState()
      return
    }
    // An expired previous fix is cleared first, so its limit is not carried over to the new
    // position.
    if (lastFix != null && !hasFreshFix(nowMs)) {
      clearLocationState()
    }

    lastFix = fix
    lastFixReceivedElapsedMs = nowMs - locationAgeMs.coerceAtLeast(0L)
    // A missing or negative speed shows as 0.
    lastSpeedMps = if (fix.hasSpeed && fix.speedMps >= 0f) fix.speedMps.toDouble() else 0.0
    rescheduleStaleTimer(nowMs)

    if (shouldShowCurrentSpeed()) {
      setVisible(true)
      speedDisplay.setUnits(bridge.getLocalizedSpeedUnits())
      speedDisplay.setSpeed(bridge.formatSpeed(lastSpeedMps))
      maybeScheduleSpeedLimitQuery(fix, force = false)
    } else {
      setVisible(false)
      // While hidden, lookups still run when the feature is on and no route is active, so a limit
      // is ready when the widget reappears.
      if (active && enabled && !bridge.isNavigatingOrPlanning()) {
        maybeScheduleSpeedLimitQuery(fix, force = false)
      }
    }
  }

  // Uses an unforced lookup, so rapid setter calls stay within the one-per-second throttle.
  private fun updateVisibilityAndRefresh() {
    if (destroyed) return
    val nowMs = clockMs()
    if (lastFix != null && !hasFreshFix(nowMs)) {
      clearLocationState()
    }

    val shouldShow = shouldShowCurrentSpeed()
    setVisible(shouldShow)
    if (shouldShow) {
      applyCurrentUnitsAndCachedValues(nowMs)
      if (hasFreshFix(nowMs)) {
        lastFix?.let { maybeScheduleSpeedLimitQuery(it, force = false) }
      }
    }
  }

  // Without a fresh fix the speed shows 0 and the cached limit is hidden but kept.
  private fun applyCurrentUnitsAndCachedValues(nowMs: Long) {
    val freshFix = hasFreshFix(nowMs)
    val speed = if (freshFix) lastSpeedMps else 0.0
    speedDisplay.setUnits(bridge.getLocalizedSpeedUnits())
    speedDisplay.setSpeed(bridge.formatSpeed(speed))
    speedDisplay.setSpeedLimit(
      if (freshFix) lastValidLimitMps?.let { formatPositiveLimit(it) } else null
    )
  }

  // Resetting lastQueryElapsedMs to 0 lets the next fix query at once; the widget may stay visible
  // showing speed 0.
  private fun clearLocationState() {
    generation++
    queryInFlight = false
    lastFix = null
    lastFixReceivedElapsedMs = 0L
    lastSpeedMps = 0.0
    lastQueryElapsedMs = 0L
    resetSpeedLimitState()

    scheduler.cancelMain(staleLocationRunnable)
    val shouldShow = shouldShowCurrentSpeed()
    setVisible(shouldShow)
    if (shouldShow) {
      speedDisplay.setUnits(bridge.getLocalizedSpeedUnits())
      speedDisplay.setSpeed(bridge.formatSpeed(0.0))
    }
  }

  private fun resetSpeedLimitState() {
    lastValidLimitMps = null
    pendingInvalidCount = 0
    firstInvalidElapsedMs = 0L
    speedDisplay.setSpeedLimit(null)
  }

  // Only the regular and planning layouts can show the widget.
  private fun shouldShowCurrentSpeed(): Boolean {
    return active &&
      !destroyed &&
      enabled &&
      (layoutMode == LayoutMode.regular || layoutMode == LayoutMode.planning) &&
      !bridge.isNavigatingOrPlanning() &&
      !hasBlockingOverlay()
  }

  private fun hasBlockingOverlay(): Boolean {
    return buttonsHidden ||
      searchActive ||
      pointChooserActive ||
      placePageActive ||
      placePageMapObjectPresent
  }

  // Example: received at 97_000, now 111_999 gives 14_999 and is fresh; now 112_000 is stale.
  private fun hasFreshFix(nowMs: Long): Boolean {
    if (lastFix == null) {
      return false
    }
    val ageMs = nowMs - lastFixReceivedElapsedMs
    // A negative age, from a receive time later than now, also counts as not fresh; at 15 s the
    // stale timer finds it stale.
    return ageMs in 0L until 15_000L
  }

  // An already-expired fix gets a 1 ms delay, so the check still runs and clears it.
  private fun rescheduleStaleTimer(nowMs: Long) {
    scheduler.cancelMain(staleLocationRunnable)
    val elapsedSinceFixMs = nowMs - lastFixReceivedElapsedMs
    val delayMs =
      (15_000L - elapsedSinceFixMs).coerceAtLeast(1L)
    scheduler.postDelayedMain(staleLocationRunnable, delayMs)
  }

  // Stopped, destroyed or busy states skip the lookup entirely; the fix is captured by value for
  // the background block.
  private fun maybeScheduleSpeedLimitQuery(fix: Fix, force: Boolean) {
    if (queryInFlight || !active || destroyed) return
    val nowMs = clockMs()
    // Unforced queries are throttled to one per second.
    if (!force && lastQueryElapsedMs > 0L && nowMs - lastQueryElapsedMs < 1_000L) {
      return
    }

    val requestGeneration = generation
    // The sign type is re-queried at most every 30 s.
    val needSignType = !hasSignType || nowMs - lastSignTypeElapsedMs >= 30_000L
    // Example: bearing and speed present at 1.5 m/s or more makes it fast; 1.4 m/s or a missing
    // bearing does not.
    val isFast = fix.hasBearing && fix.hasSpeed && fix.speedMps >= 1.5f

    queryInFlight = true
    lastQueryElapsedMs = nowMs

    scheduler.runBackground(
      Runnable {
        val speedLimitMps =
          bridge.getSpeedLimitMps(fix.lat, fix.lon, fix.bearingDeg.toDouble(), isFast)
        val signType =
          if (needSignType) {
            bridge.getSpeedLimitSignType(fix.lat, fix.lon)
          } else {
            null
          }
        scheduler.runMain(
          Runnable { onSpeedLimitResult(requestGeneration, speedLimitMps, signType) }
        )
      }
    )
  }

  private fun onSpeedLimitResult(requestGeneration: Long, limitMps: Double, signType: Int?) {
    // A stale generation returns without touching queryInFlight, because the stop or clear that
    // bumped it already reset the flag.
    if (destroyed || !active || requestGeneration != generation) return
    queryInFlight = false
    val nowMs = clockMs()

    if (signType != null) {
      hasSignType = true
      lastSignTypeElapsedMs = nowMs
      // Sign type 1 selects a square sign; every other value selects a circle. The shape is
      // applied even while hidden.
      speedDisplay.setShape(if (signType == 1) Shape.Square else Shape.Circle)
    }

    if (!shouldShowCurrentSpeed()) {
      // The limit is kept while hidden, so it shows as soon as the widget reappears.
      if (hasFreshFix(nowMs)) applySpeedLimitMps(limitMps, nowMs)
      setVisible(false)
      return
    }

    if (!hasFreshFix(nowMs)) {
      clearLocationState()
      return
    }
    applySpeedLimitMps(limitMps, nowMs)
  }

  // Example with a prior valid limit: an invalid result at 10_000 counts 1; one at 11_000 counts 2
  // but only 1000 ms passed, so it stays; one at 12_000 reaches 2000 ms and clears it.
  private fun applySpeedLimitMps(limitMps: Double, nowMs: Long) {
    if (limitMps > 0.0) {
      val formattedLimit = formatPositiveLimit(limitMps)
      if (formattedLimit != null) {
        lastValidLimitMps = limitMps
        pendingInvalidCount = 0
        firstInvalidElapsedMs = 0L
        speedDisplay.setSpeedLimit(formattedLimit)
        return
      }
    }

    // Exactly zero clears at once, while negative or non-displayable results go through the
    // delayed path below.
    if (limitMps == 0.0) {
      resetSpeedLimitState()
      return
    }

    // With no earlier limit there is nothing to hold, so the sign simply stays empty.
    if (lastValidLimitMps == null) {
      speedDisplay.setSpeedLimit(null)
      return
    }

    // Keep the last valid limit until invalid results persist for at least two queries and 2 s.
    pendingInvalidCount++
    if (firstInvalidElapsedMs == 0L) {
      firstInvalidElapsedMs = nowMs
    }
    if (
      pendingInvalidCount >= 2 &&
        nowMs - firstInvalidElapsedMs >= 2_000L
    ) {
      resetSpeedLimitState()
    }
  }

  // Returns null when the formatted value is 0 or less, so such limits count as invalid.
  private fun formatPositiveLimit(limitMps: Double): Int? {
    val formatted = bridge.formatSpeed(limitMps)
    return formatted.takeIf { it > 0 }
  }
}
