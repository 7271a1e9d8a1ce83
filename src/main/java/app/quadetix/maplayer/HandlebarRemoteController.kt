/*
 * Turns hardware key presses into map actions: cycling the location mode, zooming, panning,
 * reporting a hazard and cycling the sub-profile. handleKeyEvent reads both preferences on every
 * event. It acts on down events and reports the matching up events as consumed through
 * isHandledKey, so a key's down and up are always claimed together. Panning fakes a short
 * one-finger drag through Map.onTouch. The only mutable state is activeToast, which carries over
 * between sub-profile cycles.
 */
package app.quadetix.maplayer

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast

import androidx.preference.PreferenceManager

import app.quadetix.MwmActivity
import app.quadetix.routing.NavigationController
import app.quadetix.sdk.Map
import app.quadetix.sdk.location.LocationState

object HandlebarRemoteController {
  private const val PREF_ENABLED = "srpro_handlebar_remote_enabled"
  private const val PREF_VOLUME_ZOOM = "srpro_handlebar_volume_zoom"

  /**
   * SPACE, ENTER and gamepad A do the same as DPAD_CENTER: each switches to the next location
   * mode.
   */
  private val LOCATION_MODE_KEYCODES = setOf(
    KeyEvent.KEYCODE_SPACE,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_BUTTON_A
  )

  /**
   * Volume keys are claimed only while volume zoom is enabled; otherwise they fall through to the
   * system.
   */
  private val VOLUME_KEYCODES = setOf(
    KeyEvent.KEYCODE_VOLUME_UP,
    KeyEvent.KEYCODE_VOLUME_DOWN
  )

  /**
   * Only isHandledKey uses this set; the down-event dispatch tests each D-pad code separately.
   */
  private val DPAD_KEYCODES = setOf(
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_CENTER
  )

  private val ZOOM_OUT_KEYCODES = setOf(
    KeyEvent.KEYCODE_NUMPAD_SUBTRACT,
    KeyEvent.KEYCODE_MINUS,
    KeyEvent.KEYCODE_PAGE_DOWN,
    KeyEvent.KEYCODE_BUTTON_L1
  )

  private val ZOOM_IN_KEYCODES = setOf(
    KeyEvent.KEYCODE_NUMPAD_ADD,
    KeyEvent.KEYCODE_EQUALS,
    KeyEvent.KEYCODE_PLUS,
    KeyEvent.KEYCODE_PAGE_UP,
    KeyEvent.KEYCODE_BUTTON_R1
  )

  private val REPORT_KEYCODES = setOf(
    KeyEvent.KEYCODE_R,
    KeyEvent.KEYCODE_MEDIA_NEXT,
    KeyEvent.KEYCODE_BUTTON_X,
    KeyEvent.KEYCODE_F1
  )

  private val SUB_PROFILE_KEYCODES = setOf(
    KeyEvent.KEYCODE_P,
    KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    KeyEvent.KEYCODE_BUTTON_Y,
    KeyEvent.KEYCODE_F2
  )

  /**
   * Fraction of the window size dragged per D-pad press, so on a 1080 px wide window a left press
   * drags 0.22 * 1080 = 237.6 px.
   */
  private const val PAN_STEP = 0.22F

  /**
   * The remote defaults to on when the preference has never been written.
   */
  @JvmStatic
  fun isEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
      .getBoolean(PREF_ENABLED, true)

  /**
   * Volume zoom defaults to off, so the volume keys keep their system role until the user opts in.
   */
  @JvmStatic
  fun isVolumeZoomEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
      .getBoolean(PREF_VOLUME_ZOOM, false)

  /**
   * Returns true when the event is consumed. Up events never trigger an action and are consumed
   * for the same keys whose downs are. Other actions, such as ACTION_MULTIPLE, return false.
   */
  fun handleKeyEvent(activity: MwmActivity, event: KeyEvent): Boolean {
    if (!isEnabled(activity)) return false

    val keyCode = event.keyCode
    val action = event.action
    val volumeZoomEnabled = isVolumeZoomEnabled(activity)

    if (action == KeyEvent.ACTION_UP) {
      return isHandledKey(keyCode, volumeZoomEnabled)
    }

    if (action != KeyEvent.ACTION_DOWN) return false

    // Auto-repeated downs repeat the zoom, pan and location actions on every repeat. Report and
    // sub-profile keys act only when repeatCount is 0 but still consume the repeats.
    return when {
      keyCode in LOCATION_MODE_KEYCODES -> {
        LocationState.nativeSwitchToNextMode()
        true
      }
      keyCode in ZOOM_IN_KEYCODES -> {
        Map.zoomIn()
        true
      }
      keyCode in ZOOM_OUT_KEYCODES -> {
        Map.zoomOut()
        true
      }
      keyCode == KeyEvent.KEYCODE_VOLUME_UP -> {
        // This return leaves handleKeyEvent itself, so the volume key reaches the system.
        if (!volumeZoomEnabled) return false
        Map.zoomIn()
        true
      }
      keyCode == KeyEvent.KEYCODE_VOLUME_DOWN -> {
        if (!volumeZoomEnabled) return false
        Map.zoomOut()
        true
      }
      keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
        // The signs are reversed relative to the key: LEFT drags the map content toward +x, and UP
        // drags it toward +y.
        panMap(activity, PAN_STEP, 0F)
        true
      }
      keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
        panMap(activity, -PAN_STEP, 0F)
        true
      }
      keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
        panMap(activity, 0F, PAN_STEP)
        true
      }
      keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
        panMap(activity, 0F, -PAN_STEP)
        true
      }
      keyCode == KeyEvent.KEYCODE_DPAD_CENTER -> {
        LocationState.nativeSwitchToNextMode()
        true
      }
      keyCode in REPORT_KEYCODES -> {
        if (event.repeatCount == 0) {
          LiveCrowdHazardController.onReportButtonClicked(activity)
        }
        true
      }
      keyCode in SUB_PROFILE_KEYCODES -> {
        if (event.repeatCount == 0) {
          cycleActiveSubProfile(activity)
        }
        true
      }

      else -> false
    }
  }

  /**
   * Fakes a drag that starts at the window centre and moves by dx and dy as fractions of the
   * window size. It sends a down, three even moves 12 ms apart and an up at 48 ms. On a 1080x1920
   * window with dx 0.22, x goes 540, 619.2, 698.4, 777.6. Display metrics stand in when the decor
   * view is not laid out yet. Nothing happens when there is no window.
   */
  fun panMap(activity: MwmActivity, dx: Float, dy: Float) {
    val decor = activity.window?.decorView ?: return
    val width = (if (decor.width > 0) decor.width else activity.resources.displayMetrics.widthPixels).toFloat()
    val height = (if (decor.height > 0) decor.height else activity.resources.displayMetrics.heightPixels).toFloat()

    val centerX = width * 0.5F
    val centerY = height * 0.5F
    val deltaX = width * dx
    val deltaY = height * dy
    val startTime = SystemClock.uptimeMillis()
    val steps = 3

    // Map.onTouch takes its own action codes (2 = down, 3 = move, 1 = up), not MotionEvent actions.
    val down = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_DOWN, centerX, centerY, 0)
    Map.onTouch(2, down, 255)
    // Each obtained event goes back to the pool right after Map.onTouch returns, so it must not be
    // used afterwards.
    down.recycle()

    for (step in 1..steps) {
      val progress = step.toFloat() / steps.toFloat()
      val move = MotionEvent.obtain(
        startTime,
        startTime + (step * 12L),
        MotionEvent.ACTION_MOVE,
        centerX + (deltaX * progress),
        centerY + (deltaY * progress),
        0
      )
      Map.onTouch(3, move, 255)
      move.recycle()
    }

    val up = MotionEvent.obtain(startTime, startTime + 48L, MotionEvent.ACTION_UP, centerX + deltaX, centerY + deltaY, 0)
    Map.onTouch(1, up, 255)
    up.recycle()
  }

  /**
   * Moves to the next sub-profile of the active master profile and wraps at the end, so with 3
   * labels index 2 becomes (2 + 1) % 3 = 0. It does nothing when the profile has no labels. The
   * environment is applied and navigation notified before the toast shows.
   */
  fun cycleActiveSubProfile(activity: MwmActivity) {
    val masterProfile = PoiLayerController.getActiveMasterProfile(activity)
    val labels = PoiLayerController.getSubProfileLabels(masterProfile)
    if (labels.isEmpty()) return

    val currentIndex = PoiLayerController.getSelectedSubProfileIndex(activity, masterProfile)
    val nextIndex = (currentIndex + 1) % labels.size
    PoiLayerController.applySubProfileEnvironment(activity, masterProfile, nextIndex)
    NavigationController.notifyMasterProfileChanged(activity)
    
    val nextLabel = labels[nextIndex]
    // Cancelling the previous toast lets quick presses replace the label instead of queueing
    // toasts.
    activeToast?.cancel()
    activeToast = Toast.makeText(activity, nextLabel, Toast.LENGTH_SHORT).apply {
      show()
    }
  }

  /**
   * Must match the down-event dispatch in handleKeyEvent, or an up could be consumed for a key
   * whose down went to the system, or the reverse.
   */
  fun isHandledKey(keyCode: Int, volumeZoomEnabled: Boolean): Boolean {
    if (keyCode in VOLUME_KEYCODES) return volumeZoomEnabled
    return keyCode in LOCATION_MODE_KEYCODES ||
      keyCode in DPAD_KEYCODES ||
      keyCode in ZOOM_IN_KEYCODES ||
      keyCode in ZOOM_OUT_KEYCODES ||
      keyCode in REPORT_KEYCODES ||
      keyCode in SUB_PROFILE_KEYCODES
  }

  /**
   * Exposed as a plain field to Java callers; the next cycleActiveSubProfile call cancels it.
   */
  @JvmField
  var activeToast: Toast? = null
}
