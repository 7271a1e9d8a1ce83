/*
 * Keeps the map position moving when GPS drops out, for example in a tunnel, by dead reckoning
 * from the last good fix. Real fixes arrive through the hook set in onStart and go to
 * onRealLocationReceived, which records them and re-arms a blackout timer. Tunnel mode starts when
 * that timer fires or when a fix has poor accuracy. While in tunnel mode, drStepRunnable reposts
 * itself on the main handler, advances the position through the native projection, and feeds a
 * synthetic fix back to the location helper. The same projection reports a tunnel flag, which
 * switches the map to a dark style and later restores the saved light style.
 */
package app.quadetix.routing

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.sdk.Framework
import app.quadetix.sdk.MapStyle
import java.util.function.Consumer

/**
 * Tunnel navigation:
 * - Detects GPS blackout (real location stops updating / reports awful accuracy) while we still have speed
 * - Overrides map position with dead-reckoning so the arrow keeps moving through tunnels
 * - Keeps routing aligned by injecting the synthetic tunnel fix through LocationHelper.onSyntheticLocationUpdated()
 */
class TunnelNavigationController(context: Context) {
	val appContext: Context = context.applicationContext
	val mainHandler = Handler(Looper.getMainLooper())

	var isStarted = false
	var isInTunnelMode = false
	
	var savedLightMapStyle: MapStyle? = null
	var isInOsmTunnel = false
	var osmTunnelConfirmedSinceMs = 0L
	var lastTunnelFeatureCheckElapsedMs = 0L

	var lastLat = Double.NaN
	var lastLon = Double.NaN
	var lastAltitude = 0.0
	var hasLastAltitude = false
	var lastSpeedMps = 0f
	var lastBearingDeg = 0f
	var lastRealGpsElapsedMs = 0L

	var tunnelEnteredElapsedMs = 0L
	var currentDrLat = Double.NaN
	var currentDrLon = Double.NaN
	var currentDrBearingDeg = 0f
	var lastHandledRealLocation: Location? = null

	/**
	 * Fires only if no real fix re-armed it within GPS_BLACKOUT_TIMEOUT_MS + 200 ms. Dead
	 * reckoning needs a known speed and position to start from.
	 */
	val blackoutWatchRunnable = Runnable {
		if (!isStarted || isInTunnelMode) return@Runnable
		if (lastSpeedMps < MIN_TUNNEL_SPEED_MPS) return@Runnable
		if (lastLat.isNaN() || lastLon.isNaN()) return@Runnable
		enterTunnelMode()
	}

	val drStepRunnable: Runnable = object : Runnable {
		override fun run() {
			if (!isStarted || !isInTunnelMode) return
			val now = SystemClock.elapsedRealtime()
			// Stops dead reckoning after MAX_TUNNEL_DR_MS, because constant speed and bearing
			// drift further from reality over time.
			if (now - tunnelEnteredElapsedMs >= MAX_TUNNEL_DR_MS) {
				exitTunnelMode()
				return
			}

			// Example: a 250 ms step at 20 m/s moves 0.25 × 20 = 5 m.
			val drStepSeconds = DR_STEP_INTERVAL_MS.toDouble() / 1000.0
			val stepDistanceMeters = lastSpeedMps * drStepSeconds
			val projected = try {
				Framework.nativeProjectTunnelPosition(
					currentDrLat,
					currentDrLon,
					currentDrBearingDeg.toDouble(),
					stepDistanceMeters
				)
			} catch (t: Throwable) { null }
			// Result layout read here: [0] latitude, [1] longitude, [2] bearing, [3] tunnel flag,
			// taken as true at 0.5 or above.
			if (projected == null || projected.size < 4 || !projected[0].isFinite() || !projected[1].isFinite() || !projected[2].isFinite()) {
				// Projection failed: stop dead reckoning.
				exitTunnelMode()
				return
			}
			currentDrLat = projected[0]
			currentDrLon = projected[1]
			currentDrBearingDeg = projected[2].toFloat()
			updateOsmTunnelDarkMode(projected[3] >= 0.5, SystemClock.elapsedRealtime())

			// The SYNTHETIC_PROVIDER name lets onRealLocationReceived drop this fix if it comes
			// back through the hook.
			val syntheticLocation = Location(SYNTHETIC_PROVIDER).apply {
				latitude = currentDrLat
				longitude = currentDrLon
				bearing = currentDrBearingDeg
				speed = lastSpeedMps
				accuracy = TUNNEL_ACCURACY_FIELD
				time = System.currentTimeMillis()
				elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
				if (hasLastAltitude) {
					altitude = lastAltitude
				}
			}

			MwmApplication.from(appContext).locationHelper.onSyntheticLocationUpdated(syntheticLocation)
			// Self-rescheduling chain; removeCallbacks in exitTunnelMode breaks it.
			mainHandler.postDelayed(this, DR_STEP_INTERVAL_MS)
		}
	}

	fun onStart() {
		isStarted = true
		MwmApplication.from(appContext).locationHelper.setRealLocationHook(Consumer { location ->
			onRealLocationReceived(location)
		})
	}

	fun onStop() {
		isStarted = false
		MwmApplication.from(appContext).locationHelper.setRealLocationHook(null)
		// exitTunnelMode keeps the dark style while isInOsmTunnel is set, so the flags are cleared
		// and the style is restored explicitly afterwards.
		exitTunnelMode()
		isInOsmTunnel = false
		osmTunnelConfirmedSinceMs = 0L
		restoreTunnelDarkMode()
		mainHandler.removeCallbacks(blackoutWatchRunnable)
	}

	/**
	 * Lets tunnel mode end once the provider emits usable fixes again.
	 */
	fun onLocationUpdated(location: Location) {
		onRealLocationReceived(location)
	}

	fun onRealLocationReceived(location: Location) {
		if (!isStarted) return
		if (SYNTHETIC_PROVIDER == location.provider) return
		// The same object can arrive through both the hook and onLocationUpdated; the identity
		// check processes it once.
		if (location === lastHandledRealLocation) return
		lastHandledRealLocation = location

		// A fix with no accuracy counts as 0 m. It can end tunnel mode, but the entry branch below
		// also requires hasAccuracy.
		val accuracy = if (location.hasAccuracy()) location.accuracy else 0f
		if (isInTunnelMode) {
			// The exit threshold (40 m) is below the entry threshold (45 m). A 42 m fix keeps
			// tunnel mode active, but outside tunnel mode it is recorded as good.
			if (accuracy <= TUNNEL_EXIT_ACCURACY_METERS) {
				exitTunnelMode()
				recordRealFix(location)
				// forceBackup skips the throttle and the speed gate, so the tunnel flag is
				// refreshed as soon as mode ends.
				checkOsmTunnelFeature(location, true)
			}
			return
		}

		if (location.hasAccuracy() && accuracy > TUNNEL_ACCURACY_METERS) {
			val nowElapsed = SystemClock.elapsedRealtime()
			// Poor fixes are never recorded. Entry needs a good fix within 10 s, a speed of at
			// least 5.5 m/s, and a known position.
			if (lastSpeedMps >= MIN_TUNNEL_SPEED_MPS &&
				lastRealGpsElapsedMs > 0L &&
				nowElapsed - lastRealGpsElapsedMs <= MAX_BLACKOUT_GAP_MS &&
				!lastLat.isNaN() && !lastLon.isNaN()
			) {
				enterTunnelMode()
			}
			return
		}

		recordRealFix(location)
		checkOsmTunnelFeature(location, false)
	}

	fun checkOsmTunnelFeature(location: Location, forceBackup: Boolean) {
		val nowElapsed = SystemClock.elapsedRealtime()
		// Limits native lookups to one every TUNNEL_FEATURE_CHECK_MS.
		if (!forceBackup && nowElapsed - lastTunnelFeatureCheckElapsedMs < TUNNEL_FEATURE_CHECK_MS) return
		// Skip the native lookup at low speed unless already in a tunnel.
		if (!forceBackup && (lastSpeedMps < 2.0f && !isInOsmTunnel)) return
		lastTunnelFeatureCheckElapsedMs = nowElapsed
		val bearing = if (location.hasBearing()) location.bearing.toDouble() else lastBearingDeg.toDouble()
		val projected = try {
			Framework.nativeProjectTunnelPosition(location.latitude, location.longitude, bearing, 0.0)
		} catch (t: Throwable) { null }
		// A zero-distance projection only queries the tunnel flag at this point. A failed or short
		// result counts as not in a tunnel.
		updateOsmTunnelDarkMode(projected != null && projected.size >= 4 && projected[3] >= 0.5, nowElapsed)
	}

	fun updateOsmTunnelDarkMode(newIsInOsmTunnel: Boolean, now: Long) {
		isInOsmTunnel = newIsInOsmTunnel
		if (newIsInOsmTunnel) {
			// Marks the first report in an unbroken run of tunnel reports. Example: reports at 0,
			// 1.5 and 3.0 s turn on dark mode at 3.0 s; any non-tunnel report restarts the count.
			if (osmTunnelConfirmedSinceMs == 0L) {
				osmTunnelConfirmedSinceMs = now
			}
			if (now - osmTunnelConfirmedSinceMs >= OSM_TUNNEL_DARK_DELAY_MS) {
				enableTunnelDarkMode()
			}
		} else {
			osmTunnelConfirmedSinceMs = 0L
			restoreTunnelDarkMode()
		}
	}

	fun recordRealFix(location: Location) {
		lastLat = location.latitude
		lastLon = location.longitude
		if (location.hasAltitude()) {
			lastAltitude = location.altitude
			hasLastAltitude = true
		}
		if (location.hasSpeed()) lastSpeedMps = location.speed
		if (location.hasBearing()) lastBearingDeg = location.bearing
		lastRealGpsElapsedMs = SystemClock.elapsedRealtime()

		// Each good fix restarts the watch. Below MIN_TUNNEL_SPEED_MPS no watch is armed.
		mainHandler.removeCallbacks(blackoutWatchRunnable)
		if (lastSpeedMps >= MIN_TUNNEL_SPEED_MPS) {
			mainHandler.postDelayed(blackoutWatchRunnable, GPS_BLACKOUT_TIMEOUT_MS + 200L)
		}
	}

	fun enterTunnelMode() {
		if (isInTunnelMode) return
		isInTunnelMode = true
		tunnelEnteredElapsedMs = SystemClock.elapsedRealtime()
		val entryNow = tunnelEnteredElapsedMs
		currentDrLat = lastLat
		currentDrLon = lastLon
		currentDrBearingDeg = lastBearingDeg
		// Switch to the dark style if the OSM tunnel has been confirmed long enough.
		if (isInOsmTunnel && osmTunnelConfirmedSinceMs > 0L && entryNow - osmTunnelConfirmedSinceMs >= OSM_TUNNEL_DARK_DELAY_MS) {
			enableTunnelDarkMode()
		}

		mainHandler.removeCallbacks(blackoutWatchRunnable)
		NavigationController.showTemporaryNowMessage(
			appContext.getString(R.string.tunnel_navigation_active),
			3500L
		)

		// Removing first ensures only one step chain runs.
		mainHandler.removeCallbacks(drStepRunnable)
		mainHandler.post(drStepRunnable)
	}

	fun exitTunnelMode() {
		if (!isInTunnelMode) return
		isInTunnelMode = false
		mainHandler.removeCallbacks(drStepRunnable)
		// While still inside an OSM tunnel, the dark style and confirmation time stay;
		// updateOsmTunnelDarkMode restores them once the flag clears.
		if (!isInOsmTunnel) {
			osmTunnelConfirmedSinceMs = 0L
			restoreTunnelDarkMode()
		}
	}

	fun enableTunnelDarkMode() {
		// A non-null saved style means dark mode is already on. Returning here keeps the saved
		// light style from being overwritten.
		if (savedLightMapStyle != null) return
		val mapTheme = try { MapStyle.get() } catch (t: Throwable) { return }
		// Only the three light styles are switched. OutdoorsClear maps to OutdoorsDark, and the
		// other two map to VehicleDark.
		if (mapTheme != MapStyle.Clear && mapTheme != MapStyle.VehicleClear && mapTheme != MapStyle.OutdoorsClear) return
		savedLightMapStyle = mapTheme
		val dark = when (mapTheme) {
			MapStyle.OutdoorsClear -> MapStyle.OutdoorsDark
			else -> MapStyle.VehicleDark
		}
		try {
			if (MapStyle.get() != dark) {
				MapStyle.set(dark)
			}
		} catch (t: Throwable) {
			// Clearing on failure stops a later restore from setting a style that was never left.
			savedLightMapStyle = null
			return
		}
	}

	fun restoreTunnelDarkMode() {
		val saved = savedLightMapStyle ?: return
		// Cleared before the set, so a failing set is not retried.
		savedLightMapStyle = null
		try {
			if (MapStyle.get() != saved) {
				MapStyle.set(saved)
			}
		} catch (ignored: Throwable) {}
	}

	companion object {
		/** Provider name of the synthetic dead-reckoning fixes. */
		private const val SYNTHETIC_PROVIDER = "tunnel_dr"
		/** Expected max interval between GPS fixes (plus slack added when scheduling). */
		private const val GPS_BLACKOUT_TIMEOUT_MS = 2000L
		private const val MAX_BLACKOUT_GAP_MS = 10_000L
		private const val TUNNEL_FEATURE_CHECK_MS = 1_500L
		/**
		 * About 19.8 km/h.
		 */
		private const val MIN_TUNNEL_SPEED_MPS = 5.5f
		private const val TUNNEL_ACCURACY_METERS = 45f
		private const val TUNNEL_EXIT_ACCURACY_METERS = 40f
		private const val DR_STEP_INTERVAL_MS = 250L
		private const val MAX_TUNNEL_DR_MS = 3 * 60_000L
		/**
		 * Accuracy written into synthetic fixes. It is well under both the entry and exit
		 * thresholds.
		 */
		private const val TUNNEL_ACCURACY_FIELD = 8f
		/**
		 * How long the tunnel flag must hold before the dark style is applied.
		 */
		private const val OSM_TUNNEL_DARK_DELAY_MS = 3_000L
	}
}
