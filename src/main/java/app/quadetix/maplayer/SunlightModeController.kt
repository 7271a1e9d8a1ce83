/*
 * Puts the app's display into a desaturated rendering when sunlight mode is set on, or in
 * automatic mode when the light sensor reports bright light long enough, and turns it off again in
 * dimmer light. The controller keeps lifecycle flags and timestamps of pending transitions. Sensor
 * readings go through onLightSensorChanged, which posts delayed runnables on the scheduler, and
 * each state change passes through syncDisplay, which skips a push that would repeat the last
 * applied state unless forced. Hosts pair onResume and onPause with their lifecycle and call
 * destroy at the end; a dark theme turns monochrome off and stops the sensor. Sensor, clock,
 * scheduler, config and display sit behind small interfaces, and create wires the Android ones.
 */
package app.quadetix.maplayer

import android.app.Activity
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import app.quadetix.sdk.Framework
import app.quadetix.sdk.util.Config
import app.quadetix.util.ThemeUtils

class SunlightModeController internal constructor(private val configProvider: ConfigProvider,
                                                  private val lightSensorSource: LightSensorSource,
                                                  private val display: MonochromeDisplay,
                                                  private val scheduler: Scheduler,
                                                  private val clock: Clock,
                                                  private val isDarkTheme: () -> Boolean) {

  private var resumed = false
  private var destroyed = false
  private var sensorRegistered = false
  private var isMonochromeActive = false
  /**
   * Null means nothing has reached the display yet, so the first syncDisplay pushes even without
   * force.
   */
  private var appliedState: Boolean? = null
  /**
   * Starting at OFF makes a first refresh that reads AUTOMATIC count as a mode change, which
   * resets monochrome to off before the sensor is registered.
   */
  private var activeMode = SUNLIGHT_MODE_OFF
  /**
   * Elapsed time of the first bright reading in the current activation window, or -1 when no
   * activation is pending.
   */
  private var highLuxSinceMs = -1L
  /**
   * Elapsed time of the first dim reading in the current deactivation window, or -1 when none is
   * pending.
   */
  private var lowLuxSinceMs = -1L

  /**
   * Runs ACTIVATE_DELAY_MS after the first bright reading, so it re-checks the theme, which may
   * have changed during the wait.
   */
  private val activateRunnable = Runnable {
    if (destroyed) {
      return@Runnable
    }

    if (isDarkTheme()) {
      unregisterSensor()
      cancelPendingTransitions()
      setMonochromeActive(false)
      return@Runnable
    }

    // A mode change or cancel clears highLuxSinceMs, so a stale post that still runs does nothing.
    if (activeMode != SUNLIGHT_MODE_AUTOMATIC || highLuxSinceMs == -1L) {
      return@Runnable
    }

    highLuxSinceMs = -1L
    setMonochromeActive(true)
  }

  private val deactivateRunnable = Runnable {
    if (destroyed || activeMode != SUNLIGHT_MODE_AUTOMATIC || lowLuxSinceMs == -1L) {
      return@Runnable
    }

    lowLuxSinceMs = -1L
    setMonochromeActive(false)
  }

  fun onResume() {
    if (destroyed) {
      return
    }

    resumed = true
    // force makes syncDisplay push the state even when appliedState already matches.
    refresh(force = true)
  }

  fun onPause() {
    resumed = false
    unregisterSensor()
    // Dropping pending runnables with the sensor means timing starts over from the first reading
    // after resume.
    cancelPendingTransitions()
  }

  @JvmOverloads
  fun refresh(force: Boolean = false) {
    if (destroyed) {
      return
    }

    val mode = configProvider.getSunlightMonochromeMode()
    val modeChanged = mode != activeMode
    activeMode = mode

    if (isDarkTheme()) {
      unregisterSensor()
      cancelPendingTransitions()
      setMonochromeActive(false, force = force)
      return
    }

    when (mode) {
      SUNLIGHT_MODE_ON -> {
        unregisterSensor()
        cancelPendingTransitions()
        setMonochromeActive(true, force = force)
      }

      SUNLIGHT_MODE_AUTOMATIC -> {
        // Entering automatic mode starts from off and waits for the sensor; staying in it, a
        // forced refresh only re-pushes the current state.
        if (modeChanged) {
          cancelPendingTransitions()
          setMonochromeActive(false, force = force)
        } else if (force) {
          syncDisplay(isMonochromeActive, force = true)
        }

        // A refresh while paused still updates the display but leaves the sensor off.
        if (resumed) {
          registerSensorIfNeeded()
        }
      }

      else -> {
        unregisterSensor()
        cancelPendingTransitions()
        setMonochromeActive(false, force = force)
      }
    }
  }

  fun destroy() {
    if (destroyed) {
      return
    }

    destroyed = true
    resumed = false
    unregisterSensor()
    cancelPendingTransitions()
    // After this, onResume, refresh and sensor callbacks all return early, so the display stays
    // off.
    setMonochromeActive(false)
  }

  internal fun onLightSensorChanged(lux: Float) {
    if (destroyed || activeMode != SUNLIGHT_MODE_AUTOMATIC) {
      return
    }

    if (isDarkTheme()) {
      unregisterSensor()
      cancelPendingTransitions()
      setMonochromeActive(false)
      return
    }

    // NaN, infinite and negative readings are ignored without touching pending timers.
    if (!lux.isFinite() || lux < 0) {
      return
    }

    val now = clock.nowMs()
    // Activation and deactivation use separate thresholds and delays to avoid flickering.
    if (!isMonochromeActive) {
      // A single reading under 20,000 lux restarts the activation wait.
      if (lux < LUX_ACTIVATE_THRESHOLD) {
        cancelActivationPending()
        return
      }

      // Example: a 25,000 lux reading at t=1000 records 1000 and posts activation for t=3500.
      if (highLuxSinceMs == -1L) {
        highLuxSinceMs = now
        scheduler.postDelayed(ACTIVATE_DELAY_MS, activateRunnable)
        return
      }

      // Direct check in case readings outrun the runnable: another bright reading at t=3600 gives
      // 2600 >= 2500 and activates immediately.
      if (now - highLuxSinceMs >= ACTIVATE_DELAY_MS) {
        cancelPendingTransitions()
        setMonochromeActive(true)
      }
      return
    }

    // Between 8,000 and 20,000 lux the current state holds; for example 12,000 lux while active
    // clears any pending deactivation below.
    if (lux < LUX_DEACTIVATE_THRESHOLD) {
      if (lowLuxSinceMs == -1L) {
        lowLuxSinceMs = now
        scheduler.postDelayed(DEACTIVATE_DELAY_MS, deactivateRunnable)
        return
      }

      if (now - lowLuxSinceMs >= DEACTIVATE_DELAY_MS) {
        cancelPendingTransitions()
        setMonochromeActive(false)
      }
      return
    }

    cancelDeactivationPending()
  }

  private fun registerSensorIfNeeded() {
    if (sensorRegistered) {
      return
    }

    // register returns false without a sensor manager or light sensor, leaving sensorRegistered
    // false so each later refresh tries again.
    sensorRegistered = lightSensorSource.register(::onLightSensorChanged)
  }

  private fun unregisterSensor() {
    if (!sensorRegistered) {
      return
    }

    lightSensorSource.unregister()
    sensorRegistered = false
  }

  private fun cancelActivationPending() {
    highLuxSinceMs = -1L
    scheduler.removeCallbacks(activateRunnable)
  }

  private fun cancelDeactivationPending() {
    lowLuxSinceMs = -1L
    scheduler.removeCallbacks(deactivateRunnable)
  }

  private fun cancelPendingTransitions() {
    cancelActivationPending()
    cancelDeactivationPending()
  }

  /**
   * isMonochromeActive is the state the lux logic reads; appliedState records what was last pushed
   * to the display.
   */
  private fun setMonochromeActive(active: Boolean, force: Boolean = false) {
    isMonochromeActive = active
    syncDisplay(active, force)
  }

  private fun syncDisplay(active: Boolean, force: Boolean) {
    if (!force && appliedState == active) {
      return
    }

    appliedState = active
    display.setMonochromeEnabled(active)
  }

  companion object {
    private const val SUNLIGHT_MODE_OFF = 0
    private const val SUNLIGHT_MODE_ON = 1
    private const val SUNLIGHT_MODE_AUTOMATIC = 2

    /**
     * The gap between the two thresholds gives hysteresis, so readings near one boundary do not
     * toggle the mode.
     */
    private const val LUX_ACTIVATE_THRESHOLD = 20_000f
    private const val LUX_DEACTIVATE_THRESHOLD = 8_000f
    private const val ACTIVATE_DELAY_MS = 2_500L
    private const val DEACTIVATE_DELAY_MS = 4_000L

    @JvmStatic
    fun create(activity: Activity): SunlightModeController = SunlightModeController(
      configProvider = DefaultConfigProvider(),
      lightSensorSource = AndroidLightSensorSource(activity),
      display = AndroidMonochromeDisplay(activity),
      scheduler = HandlerScheduler(Handler(Looper.getMainLooper())),
      clock = SystemElapsedClock(),
      isDarkTheme = { ThemeUtils.isDarkTheme(activity) }
    )

    /**
     * Saturation 0 maps each pixel to a weighted gray of its RGB.
     */
    fun createHighContrastMonochromeMatrix(): ColorMatrix = ColorMatrix().apply {
      setSaturation(0f)
    }

    fun applyMonochromeFilter(view: View?, enabled: Boolean) {
      if (view == null) {
        return
      }

      // Android 12 and later filter through a RenderEffect; older versions use a hardware layer
      // whose paint carries the color filter, and disabling removes that layer.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (enabled) {
          view.setRenderEffect(
            RenderEffect.createColorFilterEffect(
              ColorMatrixColorFilter(createHighContrastMonochromeMatrix())
            )
          )
        } else {
          view.setRenderEffect(null)
        }
        return
      }

      if (enabled) {
        val paint = Paint().apply {
          colorFilter = ColorMatrixColorFilter(createHighContrastMonochromeMatrix())
        }
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
      } else {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
      }
    }
  }

  interface ConfigProvider {
    fun getSunlightMonochromeMode(): Int
  }

  class DefaultConfigProvider : ConfigProvider {
    override fun getSunlightMonochromeMode(): Int = Config.getSunlightMonochromeMode()
  }

  interface MonochromeDisplay {
    fun setMonochromeEnabled(enabled: Boolean)
  }

  class AndroidMonochromeDisplay(private val activity: Activity) : MonochromeDisplay {
    override fun setMonochromeEnabled(enabled: Boolean) {
      // A null decorView is skipped by applyMonochromeFilter, while the native side is told the
      // new state regardless.
      applyMonochromeFilter(activity.window?.decorView, enabled)
      Framework.nativeSetSunlightMonochromeEnabled(enabled)
    }
  }

  interface LightSensorSource {
    fun register(callback: (Float) -> Unit): Boolean
    fun unregister()
  }

  class AndroidLightSensorSource(context: Context) : LightSensorSource, SensorEventListener {
    private val sensorManager: SensorManager? =
      context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val lightSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
    private var callback: ((Float) -> Unit)? = null

    override fun register(callback: (Float) -> Unit): Boolean {
      val sensorManager = this.sensorManager ?: return false
      val lightSensor = this.lightSensor ?: return false
      // The callback is stored before registering so events arriving right after registration
      // reach it.
      this.callback = callback
      return sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun unregister() {
      callback = null
      sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
      if (event.values.isEmpty()) {
        return
      }

      // For TYPE_LIGHT sensors the first value is the illuminance in lux.
      callback?.invoke(event.values[0])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }

  interface Scheduler {
    fun postDelayed(delayMs: Long, runnable: Runnable)
    fun removeCallbacks(runnable: Runnable)
  }

  class HandlerScheduler(private val handler: Handler) : Scheduler {
    override fun postDelayed(delayMs: Long, runnable: Runnable) {
      // Removing first keeps repeated posts of the same runnable from stacking, so only the latest
      // delay counts.
      handler.removeCallbacks(runnable)
      handler.postDelayed(runnable, delayMs)
    }

    override fun removeCallbacks(runnable: Runnable) {
      handler.removeCallbacks(runnable)
    }
  }

  interface Clock {
    fun nowMs(): Long
  }

  class SystemElapsedClock : Clock {
    /**
     * elapsedRealtime is monotonic and ignores wall-clock changes, so the delay differences
     * computed in onLightSensorChanged stay valid.
     */
    override fun nowMs(): Long = SystemClock.elapsedRealtime()
  }
}
