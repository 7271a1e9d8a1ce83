/*
 * Holds a motion lock while the device moves at 10 km/h or faster and releases it below 8 km/h.
 * Location callbacks feed onSpeedFix, which records when the fix was taken. It keeps one
 * stale-unlock timer, so the lock clears if no fresh fix arrives within 10 s. Signal loss, turning
 * the setting off or an old fix clear the lock. Config, scheduler and clock are injected, and
 * create wires the real ones on the main looper. Most entry points return early after destroy.
 */
package app.quadetix.maplayer

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import app.quadetix.sdk.location.LocationListener
import app.quadetix.sdk.util.Config

class MotionSafetyLockController(
  private val listener: Listener?,
  private val configProvider: ConfigProvider,
  private val scheduler: Scheduler,
  private val clock: Clock,
) : LocationListener {

  interface Listener {
    fun onLockStateChanged(locked: Boolean)
    fun onLockedWhileMoving()
  }

  var isMotionLocked = false
    private set
  private var destroyed = false
  /**
   * Elapsed-realtime ms at which the last accepted fix was taken; -1 means there is no usable fix.
   */
  private var lastFixElapsedMs = -1L

  /**
   * Runs when the last fix reaches 10 s without a newer one. It forgets the fix and unlocks.
   */
  private val staleUnlockRunnable = Runnable {
    if (destroyed) return@Runnable
    lastFixElapsedMs = -1L
    setLocked(false)
  }

  fun onStart() {
    if (destroyed) return
    refresh()
  }

  fun onStop() {
    scheduler.removeCallbacks(staleUnlockRunnable)
  }

  /**
   * Used after start or a setting change. It clears the lock when the feature is off, there is no
   * fix, or the fix is too old or dated in the future. Otherwise it re-arms the timer for the time
   * left, so a fix 4000 ms old gives 6000 ms. While unlocked it changes nothing.
   */
  fun refresh() {
    if (!destroyed) {
      if (!configProvider.isMotionSafetyLockEnabled()) {
        clearLockState()
      } else if (isMotionLocked) {
        if (lastFixElapsedMs == -1L) {
          clearLockState()
          return
        }

        val age = clock.nowMs() - lastFixElapsedMs
        if (age < 0 || age >= FIX_MAX_AGE_MS) {
          clearLockState()
          return
        }

        rescheduleStaleTimer(FIX_MAX_AGE_MS - age)
      }
    }
  }

  fun destroy() {
    destroyed = true
    scheduler.removeCallbacks(staleUnlockRunnable)
  }

  override fun onLocationUpdated(location: Location) {
    val ageMs = computeLocationAgeMs(location)
    val hasValidSpeed = location.hasSpeed()
    val speed = if (location.hasSpeed()) location.speed else 0F
    onSpeedFix(hasValidSpeed, speed, ageMs)
  }

  override fun onLocationUpdateTimeout() {
    unlockOnSignalLoss()
  }

  override fun onLocationUnavailable() {
    unlockOnSignalLoss()
  }

  override fun onLocationDisabled() {
    unlockOnSignalLoss()
  }

  /**
   * At 3 m/s (10.8 km/h, at least 2.78) it locks. While locked, 2.5 m/s (9 km/h) keeps the lock
   * and re-arms the timer, and 2.0 m/s (7.2 km/h, below 2.22) releases it. While locked, a
   * missing, NaN or negative speed releases the lock.
   */
  internal fun onSpeedFix(hasSpeed: Boolean, speedMps: Float, fixAgeMs: Long) {
    if (destroyed) return

    if (!configProvider.isMotionSafetyLockEnabled()) {
      clearLockState()
      return
    }

    // A fix 10 s or older counts as no signal.
    if (fixAgeMs >= FIX_MAX_AGE_MS) {
      clearLockState()
      return
    }

    val hasValidSpeed = hasSpeed && speedMps.isFinite() && speedMps >= 0F
    // A negative age is clamped to 0, so such a fix gets the full 10 s of freshness.
    val safeFixAgeMs = fixAgeMs.coerceAtLeast(0L)
    lastFixElapsedMs = clock.nowMs() - safeFixAgeMs
    val remainingFreshnessMs = (FIX_MAX_AGE_MS - safeFixAgeMs).coerceAtLeast(1L)

    if (hasValidSpeed && speedMps >= ENTER_THRESHOLD_MPS) {
      setLocked(true)
      rescheduleStaleTimer(remainingFreshnessMs)
      return
    }

    if (isMotionLocked) {
      if (!hasValidSpeed || speedMps < RELEASE_THRESHOLD_MPS) {
        scheduler.removeCallbacks(staleUnlockRunnable)
        setLocked(false)
      } else {
        rescheduleStaleTimer(remainingFreshnessMs)
      }
      return
    }

    // An unlocked, slow device needs no stale timer.
    scheduler.removeCallbacks(staleUnlockRunnable)
  }

  fun unlockOnSignalLoss() {
    if (destroyed) return
    clearLockState()
  }

  fun clearLockState() {
    scheduler.removeCallbacks(staleUnlockRunnable)
    lastFixElapsedMs = -1L
    setLocked(false)
  }

  /**
   * Listeners hear only real transitions. When locking, onLockStateChanged fires before
   * onLockedWhileMoving.
   */
  fun setLocked(locked: Boolean) {
    if (isMotionLocked == locked) return
    isMotionLocked = locked
    listener?.onLockStateChanged(locked)
    if (locked) {
      listener?.onLockedWhileMoving()
    }
  }

  private fun rescheduleStaleTimer(delayMs: Long) {
    // Removing first keeps at most one stale timer pending.
    scheduler.removeCallbacks(staleUnlockRunnable)
    scheduler.postDelayed(delayMs, staleUnlockRunnable)
  }

  fun interface ConfigProvider {
    fun isMotionSafetyLockEnabled(): Boolean
  }

  interface Scheduler {
    fun postDelayed(delayMs: Long, runnable: Runnable)
    fun removeCallbacks(runnable: Runnable)
  }

  interface Clock {
    fun nowMs(): Long
  }

  companion object {
    /**
     * The gap between the 10 and 8 km/h thresholds keeps the lock from flipping on and off near a
     * single speed.
     */
    private const val ENTER_SPEED_KMH = 10F
    private const val RELEASE_SPEED_KMH = 8F
    private const val FIX_MAX_AGE_MS = 10_000L

    // Speed thresholds given in km/h, converted to m/s.
    private const val ENTER_THRESHOLD_MPS = ENTER_SPEED_KMH / 3.6F
    private const val RELEASE_THRESHOLD_MPS = RELEASE_SPEED_KMH / 3.6F

    @JvmStatic
    fun create(listener: Listener?): MotionSafetyLockController {
      return MotionSafetyLockController(
        listener = listener,
        configProvider = DefaultConfigProvider(),
        scheduler = HandlerScheduler(Handler(Looper.getMainLooper())),
        clock = SystemElapsedClock()
      )
    }

    /**
     * Converts nanoseconds to ms, so a fix 2_500_000_000 ns old is 2500 ms. Fixes without a
     * timestamp (0 or less) count as fresh, and future timestamps clamp to 0.
     */
    fun computeLocationAgeMs(location: Location): Long {
      val fixTimeNanos = location.elapsedRealtimeNanos
      if (fixTimeNanos <= 0L) {
        return 0L
      }
      return ((SystemClock.elapsedRealtimeNanos() - fixTimeNanos) / 1_000_000L).coerceAtLeast(0L)
    }
  }

  class DefaultConfigProvider : ConfigProvider {
    override fun isMotionSafetyLockEnabled(): Boolean = Config.isMotionSafetyLockEnabled()
  }

  /**
   * Adapts a Handler to Scheduler; note that Handler.postDelayed takes the runnable first.
   */
  class HandlerScheduler(private val handler: Handler) : Scheduler {
    override fun postDelayed(delayMs: Long, runnable: Runnable) {
      handler.postDelayed(runnable, delayMs)
    }

    override fun removeCallbacks(runnable: Runnable) {
      handler.removeCallbacks(runnable)
    }
  }

  class SystemElapsedClock : Clock {
    /**
     * Uses the same elapsed-realtime base as Location.elapsedRealtimeNanos, so fix ages compare
     * correctly across deep sleep.
     */
    override fun nowMs(): Long = SystemClock.elapsedRealtime()
  }
}
