/*
 * Raises the music stream and text-to-speech volume as driving speed rises, to offset wind noise,
 * and puts the user's volume back on reset. Each location speed feeds a smoothstep curve. The
 * curve times the room above the user's baseline, capped at 0.55, gives a target boost. The boost
 * moves towards that target in one step per update plus 150 ms micro steps, rising slowly and
 * falling faster. Before any write, the live volume is compared with the last written value, so a
 * user change becomes a new baseline instead of being overwritten.
 */
package app.quadetix.maplayer

import android.content.Context
import android.location.Location
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.quadetix.sdk.location.LocationListener
import app.quadetix.sdk.sound.TtsPlayer
import app.quadetix.sdk.util.Config
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * No field is guarded by a lock, and the factory's scheduler runs micro steps on the main looper.
 * After destroy, every entry point returns at once.
 */
class SpeedAdaptiveVolumeController internal constructor(
  private val configProvider: ConfigProvider,
  private val audioVolumeAdapter: AudioVolumeAdapter,
  private val ttsVolumeAdapter: TtsVolumeAdapter,
  private val scheduler: Scheduler,
) : LocationListener {
  private var destroyed = false
  /**
   * Fraction of the stream maximum the user chose, at least one step once picked up. -1 means none
   * yet, and the next sync then takes the live volume as the baseline.
   */
  private var baselineFraction: Float = INVALID_BASELINE_FRACTION
  private var baseTtsVolume: Float = INVALID_BASE_TTS_VOLUME
  /**
   * Boost added on top of the baseline, as a fraction of the stream maximum.
   */
  var currentSmoothedBoost: Float = 0f
    private set
  /**
   * Normally 0.55. It is lowered only when a user change at speed leaves too little room for the
   * full curve.
   */
  private var effectiveMaxBoostCap: Float = MAX_BOOST_FRACTION
  private var progressGoalBoostFraction: Float = 0f
  /**
   * Stream index last written or accepted, or -1 after a reset. A live volume that differs from it
   * counts as a user change.
   */
  private var lastAppliedStreamVolume: Int = INVALID_STREAM_VOLUME
  private var lastAppliedTtsVolume: Float = INVALID_TTS_VOLUME
  private var lastSpeedKmh: Float = 0f
  /**
   * False until the first speed after a reset, so that first speed delta counts as 0.
   */
  private var hasLastSpeed: Boolean = false
  /**
   * Set while the live volume is 0. The next non-zero sync then takes that volume as a fresh
   * baseline.
   */
  private var isUserMuted: Boolean = false

  fun onStart() {
    if (destroyed) return
    refresh()
  }

  /**
   * Only cancels pending micro steps. The boosted volume stays until a later update or reset.
   */
  fun onStop() {
    scheduler.removeCallbacks(microStepRunnable)
  }

  fun refresh() {
    if (destroyed) return

    if (!configProvider.isSpeedAdaptiveVolumeEnabled) {
      restoreBaselineAndReset()
      return
    }

    syncWithCurrentAudioState()
  }

  /**
   * Restores the baseline if the boost is still in place, then blocks every later call.
   */
  fun destroy() {
    if (destroyed) return

    destroyed = true
    restoreBaselineAndReset()
  }

  override fun onLocationUpdated(location: Location) {
    if (destroyed) return
    if (!location.hasSpeed()) return

    // Speed arrives in metres per second, so 25 m/s becomes 90 km/h. Negative readings clamp to 0.
    onSpeedUpdated((location.speed * MPS_TO_KMPH).coerceAtLeast(0f))
  }

  override fun onLocationDisabled() {
    if (destroyed) return

    restoreBaselineAndReset()
  }

  /**
   * Runs in this order: config check, then sync with the live volume (which may rebase), then
   * baseline pickup, then one attack, release or hold step.
   */
  internal fun onSpeedUpdated(speedKmh: Float) {
    if (destroyed) return
    if (!speedKmh.isFinite()) return

    if (!configProvider.isSpeedAdaptiveVolumeEnabled) {
      restoreBaselineAndReset()
      return
    }

    // The stream is muted or unavailable. The speed is still kept, so a later user change can be
    // measured against the wind curve.
    if (!syncWithCurrentAudioState()) {
      lastSpeedKmh = speedKmh.coerceAtLeast(0f)
      hasLastSpeed = true
      return
    }

    val streamMax = audioVolumeAdapter.streamMaxVolume
    if (streamMax <= 0) return

    val normalizedSpeed = speedKmh.coerceAtLeast(0f)
    // The delta is negative when braking. It is 0 for the first reading, so that reading can never
    // look like a hard brake.
    val speedDeltaKmh = if (hasLastSpeed) {
      normalizedSpeed - lastSpeedKmh
    } else {
      0f
    }
    lastSpeedKmh = normalizedSpeed
    hasLastSpeed = true

    // At low speed with no boost applied, pick up the user's current volume as the new baseline.
    if (normalizedSpeed < BASELINE_PICKUP_MAX_SPEED_KMH && currentSmoothedBoost <= TARGET_EPSILON) {
      val systemVolume = audioVolumeAdapter.streamVolume.coerceIn(0, streamMax)
      if (systemVolume > 0) {
        val floor = 1f / streamMax.toFloat()
        // Example: with max 15 and volume 6 the baseline is 0.4. It never drops below one step.
        baselineFraction = (systemVolume.toFloat() / streamMax.toFloat()).coerceIn(floor, 1f)
        effectiveMaxBoostCap = MAX_BOOST_FRACTION
        lastAppliedStreamVolume = systemVolume
      }
    }

    // Example: 76.5 km/h gives curve 0.5. With baseline 0.4 the headroom is 0.6, capped to 0.55,
    // so the target is 0.275.
    val computedBoost = computeWindNoiseBoostFraction(normalizedSpeed, baselineFraction)
    // Attack: move part of the way towards the new boost, finishing the rest in micro steps.
    if (computedBoost > currentSmoothedBoost + TARGET_EPSILON) {
      scheduler.removeCallbacks(microStepRunnable)
      // The goal covers only a quarter of the gap, so successive updates ease in. From 0 towards
      // 0.275 the goal is 0.06875.
      progressGoalBoostFraction =
        (currentSmoothedBoost + (computedBoost - currentSmoothedBoost) * ATTACK_PROGRESS_ALPHA)
      val progressDeltaToGoal = progressGoalBoostFraction - currentSmoothedBoost
      if (progressDeltaToGoal <= ATTACK_MAX_STEP_BOOST) {
        currentSmoothedBoost = progressGoalBoostFraction
        applyCurrentBoost(streamMax)
        return
      }

      // Gaps above 0.02 jump by half, but by at least 0.02, and never past the goal. Here the
      // boost becomes 0.034375, and micro steps of 0.02 finish the rest.
      currentSmoothedBoost = (currentSmoothedBoost + max(
        ATTACK_MAX_STEP_BOOST,
        progressDeltaToGoal * ATTACK_CATCHUP_ALPHA,
      )).coerceAtMost(progressGoalBoostFraction)
      applyCurrentBoost(streamMax)
      if (progressGoalBoostFraction - currentSmoothedBoost > TARGET_EPSILON) {
        scheduler.postDelayed(MICRO_STEP_DELAY_MS, microStepRunnable)
      }
      return
    }

    // Release: drop faster when braking hard.
    if (computedBoost < currentSmoothedBoost - TARGET_EPSILON) {
      scheduler.removeCallbacks(microStepRunnable)

      // Near standstill with a zero target, the whole boost drops at once.
      if (normalizedSpeed <= SHUTDOWN_SNAP_SPEED_KMH && computedBoost <= TARGET_EPSILON) {
        currentSmoothedBoost = 0f
        progressGoalBoostFraction = 0f
        applyCurrentBoost(streamMax)
        return
      }

      // A fall of 12 km/h or more since the last fix closes 90% of the gap instead of 75%.
      // Example: boost 0.3 and target 0.1 give 0.12 after a hard brake.
      val releaseAlpha = if (speedDeltaKmh <= HARD_BRAKE_THRESHOLD_KMH) {
        RELEASE_RAPID_ALPHA
      } else {
        RELEASE_SMOOTH_ALPHA
      }
      currentSmoothedBoost += (computedBoost - currentSmoothedBoost) * releaseAlpha

      // Leftovers under 0.015 snap to 0 when the target is 0. Values within 0.005 of the target
      // snap to it, so no micro steps are queued for noise.
      if (computedBoost <= TARGET_EPSILON && currentSmoothedBoost < SHUTDOWN_SNAP_BOOST) {
        currentSmoothedBoost = 0f
      } else if (abs(currentSmoothedBoost - computedBoost) <= TARGET_EPSILON) {
        currentSmoothedBoost = computedBoost
      }

      progressGoalBoostFraction = computedBoost
      applyCurrentBoost(streamMax)

      // The remaining gap, 0.02 in the example above, is closed by micro steps of at most 0.04.
      if (currentSmoothedBoost - progressGoalBoostFraction > TARGET_EPSILON) {
        scheduler.postDelayed(MICRO_STEP_DELAY_MS, microStepRunnable)
      }
      return
    }

    // The target is within 0.005 of the boost, so it is held. Re-applying still lets the TTS level
    // follow a changed base volume.
    scheduler.removeCallbacks(microStepRunnable)
    if (computedBoost <= TARGET_EPSILON) {
      currentSmoothedBoost = 0f
    }
    progressGoalBoostFraction = currentSmoothedBoost
    applyCurrentBoost(streamMax)
  }

  /**
   * A single instance, so removeCallbacks cancels every pending step. Each run re-syncs first,
   * moves one bounded step towards progressGoalBoostFraction, and re-posts until within 0.005.
   */
  private val microStepRunnable = object : Runnable {
    override fun run() {
      if (destroyed || !configProvider.isSpeedAdaptiveVolumeEnabled) return

      if (!syncWithCurrentAudioState()) return
      val streamMax = audioVolumeAdapter.streamMaxVolume
      if (streamMax <= 0) return

      val delta = progressGoalBoostFraction - currentSmoothedBoost
      if (abs(delta) <= TARGET_EPSILON) {
        currentSmoothedBoost = progressGoalBoostFraction
        applyCurrentBoost(streamMax)
        return
      }

      // Steps are asymmetric: up by at most 0.02, down by at most 0.04 per run.
      val step = if (delta > 0f) {
        min(ATTACK_MAX_STEP_BOOST, delta)
      } else {
        max(-RELEASE_MAX_STEP_BOOST, delta)
      }

      currentSmoothedBoost = (currentSmoothedBoost + step).coerceAtLeast(0f)
      applyCurrentBoost(streamMax)

      if (abs(progressGoalBoostFraction - currentSmoothedBoost) > TARGET_EPSILON) {
        scheduler.postDelayed(MICRO_STEP_DELAY_MS, this)
      }
    }
  }

  // Returns false when the stream is unavailable or muted by the user.
  private fun syncWithCurrentAudioState(): Boolean {
    // Runs before any write. It refreshes the TTS base, handles mute, and rebases when the live
    // volume differs from the last written one.
    val streamMax = audioVolumeAdapter.streamMaxVolume
    if (streamMax <= 0) return false

    val floor = 1f / streamMax.toFloat()
    val currentVolume = audioVolumeAdapter.streamVolume.coerceIn(0, streamMax)
    baseTtsVolume = ttsVolumeAdapter.baseTtsVolume.coerceIn(0f, 1f)

    // A zero volume drops all boost and the TTS override.
    if (currentVolume == 0) {
      scheduler.removeCallbacks(microStepRunnable)
      isUserMuted = true
      baselineFraction = 0f
      currentSmoothedBoost = 0f
      progressGoalBoostFraction = 0f
      effectiveMaxBoostCap = MAX_BOOST_FRACTION

      lastAppliedStreamVolume = 0
      lastAppliedTtsVolume = roundToHundredth(baseTtsVolume)
      ttsVolumeAdapter.clearRuntimeTtsVolume()
      return false
    }

    val currentFraction = currentVolume.toFloat() / streamMax.toFloat()
    // True after a mute or reset. In that case the live volume becomes the baseline with no boost.
    val userOverride = isUserMuted || baselineFraction < 0f

    // The user changed the volume while a boost may be applied: derive a new baseline from it.
    if (!userOverride && lastAppliedStreamVolume != INVALID_STREAM_VOLUME && currentVolume != lastAppliedStreamVolume) {
      scheduler.removeCallbacks(microStepRunnable)

      // The last known speed shows how much of the user's new volume already counts as wind boost.
      val windNoiseCurve = if (hasLastSpeed) {
        computeWindNoiseCurve(lastSpeedKmh)
      } else {
        0f
      }

      if (windNoiseCurve <= 0.005f) {
        baselineFraction = currentFraction.coerceIn(floor, 1f)
        effectiveMaxBoostCap = MAX_BOOST_FRACTION
        currentSmoothedBoost = 0f
        progressGoalBoostFraction = 0f
      } else {
        // This is the baseline that reproduces the user's volume at this speed with the full 0.55
        // cap.
        val targetBaseline = currentFraction - windNoiseCurve * MAX_BOOST_FRACTION

        if (targetBaseline in floor..(1f - MAX_BOOST_FRACTION)) {
          baselineFraction = targetBaseline
          effectiveMaxBoostCap = MAX_BOOST_FRACTION
        } else if (targetBaseline > 1f - MAX_BOOST_FRACTION) {
          // The full cap does not fit, so the boost is curve × (1 − baseline). Solving baseline +
          // curve × (1 − baseline) = volume gives this formula. Example: max 15, volume 12 (0.8),
          // curve 0.5. The target 0.525 exceeds 0.45, so the baseline is 0.6 and the boost 0.2.
          baselineFraction = if (windNoiseCurve < 0.999f) {
            ((currentFraction - windNoiseCurve) / (1f - windNoiseCurve))
              .coerceIn(floor, 1f)
          } else {
            currentFraction.coerceIn(floor, 1f)
          }
          effectiveMaxBoostCap = MAX_BOOST_FRACTION
        } else {
          // The volume is too low for the full cap, so the cap shrinks until the curve lands on
          // the user's level. Example: fraction 0.2, floor 1/15 and curve 0.5 give a cap of about
          // 0.267.
          baselineFraction = floor
          effectiveMaxBoostCap = ((currentFraction - floor).coerceAtLeast(0f) / windNoiseCurve)
            .coerceIn(0f, MAX_BOOST_FRACTION)
        }

        // The boost is set directly, without smoothing, so the next apply keeps the user's volume.
        val restoredBoost = (currentFraction - baselineFraction).coerceAtLeast(0f)
        progressGoalBoostFraction = restoredBoost
        currentSmoothedBoost = restoredBoost
      }

      lastAppliedStreamVolume = currentVolume
    } else {
      if (userOverride) {
        isUserMuted = false
        baselineFraction = currentFraction.coerceIn(floor, 1f)
        effectiveMaxBoostCap = MAX_BOOST_FRACTION
        currentSmoothedBoost = 0f
        progressGoalBoostFraction = 0f
        lastAppliedStreamVolume = currentVolume
        lastAppliedTtsVolume = roundToHundredth(baseTtsVolume)
      }
    }

    return true
  }

  private fun applyCurrentBoost(streamMax: Int) {
    val floor = 1f / streamMax.toFloat()
    val targetFraction = (baselineFraction + currentSmoothedBoost).coerceIn(floor, 1f)
    // Example: max 15 and 0.4 + 0.275 give 10.125, written as 10. The result is never below 1, so
    // a boost never mutes.
    val targetVolume = (targetFraction * streamMax.toFloat()).roundToInt().coerceIn(1, streamMax)
    if (targetVolume != lastAppliedStreamVolume) {
      audioVolumeAdapter.streamVolume = targetVolume
      lastAppliedStreamVolume = targetVolume
    }

    // A TTS base of 0 stays silent. Otherwise the same boost is added and capped at 1, so 0.8 +
    // 0.275 gives 1.0.
    val targetTtsVolume = if (baseTtsVolume <= 0f) {
      0f
    } else {
      roundToHundredth((baseTtsVolume + currentSmoothedBoost).coerceIn(0f, 1f))
    }
    // The first apply after a reset always writes. Later applies write only when the level moves
    // by at least 0.005.
    if (lastAppliedTtsVolume < 0f || abs(targetTtsVolume - lastAppliedTtsVolume) >= ANNOUNCEMENT_VOLUME_STEP) {
      ttsVolumeAdapter.setRuntimeTtsVolume(targetTtsVolume)
      lastAppliedTtsVolume = targetTtsVolume
    }
  }

  private fun restoreBaselineAndReset() {
    scheduler.removeCallbacks(microStepRunnable)

    val streamMax = audioVolumeAdapter.streamMaxVolume

    // The baseline is written back only while a boost is active and a valid baseline exists.
    if (!isUserMuted && baselineFraction > 0f && currentSmoothedBoost > TARGET_EPSILON && streamMax > 0) {
      val currentSystemVolume = audioVolumeAdapter.streamVolume.coerceIn(0, streamMax)

      // Only restore when the user hasn't touched the volume since the last boost.
      if (currentSystemVolume > 0 && currentSystemVolume == lastAppliedStreamVolume) {
        val baselineVolume = (baselineFraction * streamMax.toFloat()).roundToInt().coerceIn(1, streamMax)
        if (baselineVolume != currentSystemVolume) {
          audioVolumeAdapter.streamVolume = baselineVolume
        }
      }
    }

    // The TTS override is cleared only when one may have been set since the last reset.
    if (lastAppliedTtsVolume >= 0f) {
      ttsVolumeAdapter.clearRuntimeTtsVolume()
    }

    baselineFraction = INVALID_BASELINE_FRACTION
    baseTtsVolume = INVALID_BASE_TTS_VOLUME
    currentSmoothedBoost = 0f
    progressGoalBoostFraction = 0f
    effectiveMaxBoostCap = MAX_BOOST_FRACTION
    lastAppliedStreamVolume = INVALID_STREAM_VOLUME
    lastAppliedTtsVolume = INVALID_TTS_VOLUME
    lastSpeedKmh = 0f
    hasLastSpeed = false
    isUserMuted = false
  }

  // Smoothstep from 0 at WIND_NOISE_START_KMH to 1 at WIND_NOISE_START_KMH + WIND_NOISE_RANGE_KMH.
  internal fun computeWindNoiseCurve(speedKmh: Float): Float {
    // Example: 76.5 km/h gives linear 0.5 and curve 0.5. Speeds of 135 km/h and above give 1.
    if (!speedKmh.isFinite()) return 0f
    if (speedKmh <= WIND_NOISE_START_KMH) return 0f

    val linear = ((speedKmh - WIND_NOISE_START_KMH) / WIND_NOISE_RANGE_KMH).coerceIn(0f, 1f)
    return linear * linear * (3f - 2f * linear)
  }

  internal fun computeWindNoiseBoostFraction(speedKmh: Float, baselineFraction: Float): Float {
    val curve = computeWindNoiseCurve(speedKmh)
    if (curve <= 0f) return 0f

    // An unset baseline of -1 clamps to 0, which gives a headroom of 1.
    val headroom = (1f - baselineFraction.coerceIn(0f, 1f)).coerceAtLeast(0f)
    val maxBoostFraction = min(headroom, effectiveMaxBoostCap)
    return curve * maxBoostFraction
  }

  /**
   * Example: 0.876 becomes 0.88.
   */
  private fun roundToHundredth(value: Float): Float {
    return (value * 100f).roundToInt().toFloat() / 100f
  }

  /**
   * Volumes are integer steps up to streamMaxVolume. A maximum of 0 or less leaves the controller
   * idle.
   */
  interface AudioVolumeAdapter {
    val streamMaxVolume: Int
    var streamVolume: Int
  }

  companion object {
    private const val INVALID_BASELINE_FRACTION = -1f
    private const val INVALID_BASE_TTS_VOLUME = -1f
    private const val INVALID_STREAM_VOLUME = -1
    private const val INVALID_TTS_VOLUME = -1f
    /**
     * Boost constants are fractions of the stream maximum. Speed constants are in km/h.
     */
    private const val MAX_BOOST_FRACTION = 0.55f
    private const val MPS_TO_KMPH = 3.6f
    private const val BASELINE_PICKUP_MAX_SPEED_KMH = 15f
    private const val TARGET_EPSILON = 0.005f
    private const val ATTACK_PROGRESS_ALPHA = 0.25f
    private const val ATTACK_MAX_STEP_BOOST = 0.02f
    private const val ATTACK_CATCHUP_ALPHA = 0.5f
    private const val RELEASE_MAX_STEP_BOOST = 0.04f
    private const val MICRO_STEP_DELAY_MS = 150L
    private const val SHUTDOWN_SNAP_SPEED_KMH = 3f
    private const val SHUTDOWN_SNAP_BOOST = 0.015f
    private const val HARD_BRAKE_THRESHOLD_KMH = -12f
    private const val RELEASE_RAPID_ALPHA = 0.9f
    private const val RELEASE_SMOOTH_ALPHA = 0.75f
    private const val WIND_NOISE_START_KMH = 18f
    private const val WIND_NOISE_RANGE_KMH = 117f
    private const val ANNOUNCEMENT_VOLUME_STEP = 0.005f

    /**
     * Binds the interfaces to the music stream, TtsPlayer and a main-looper Handler. Without an
     * AudioManager, volumes read 0 and nothing is applied.
     */
    @JvmStatic
    fun create(context: Context): SpeedAdaptiveVolumeController {
      val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      val mainHandler = Handler(Looper.getMainLooper())
      return SpeedAdaptiveVolumeController(
        object : ConfigProvider {
          override val isSpeedAdaptiveVolumeEnabled: Boolean
            get() = Config.isSpeedAdaptiveVolumeEnabled()
        },
        object : AudioVolumeAdapter {
          override var streamVolume: Int
            get() = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
            set(value) {
              // Flags 0 means the system volume UI is not shown.
              audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            }

          override val streamMaxVolume: Int
            get() = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
        },
        object : TtsVolumeAdapter {
          override val baseTtsVolume: Float
            get() = TtsPlayer.INSTANCE.volume

          override fun setRuntimeTtsVolume(volume: Float) {
            TtsPlayer.INSTANCE.setRuntimeVolume(volume)
          }

          override fun clearRuntimeTtsVolume() {
            TtsPlayer.INSTANCE.clearRuntimeVolume()
          }
        },
        object : Scheduler {
          override fun postDelayed(delayMs: Long, runnable: Runnable) {
            mainHandler.postDelayed(runnable, delayMs)
          }

          override fun removeCallbacks(runnable: Runnable) {
            mainHandler.removeCallbacks(runnable)
          }
        },
      )
    }
  }

  /**
   * Read on every update and micro step, so switching the setting off takes effect at the next
   * one.
   */
  interface ConfigProvider {
    val isSpeedAdaptiveVolumeEnabled: Boolean
  }

  interface Scheduler {
    fun postDelayed(delayMs: Long, runnable: Runnable)

    fun removeCallbacks(runnable: Runnable)
  }

  /**
   * The controller clamps the base to 0..1 and sets or clears a runtime volume on top of it.
   */
  interface TtsVolumeAdapter {
    fun clearRuntimeTtsVolume()

    val baseTtsVolume: Float

    fun setRuntimeTtsVolume(volume: Float)
  }
}
