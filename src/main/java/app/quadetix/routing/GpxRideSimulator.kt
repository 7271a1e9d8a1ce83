/*
 * Simulates riding along a GPX track by sending synthetic locations to the app's location helper
 * on the main thread. startSimulation cleans the points, precomputes per-segment lengths and
 * bearings, asks GpxRouteController to build and auto-start a route, and then schedules
 * tickRunnable. Each tick waits while the route is building or planned, starts navigation once it
 * is built, and otherwise moves along the segments. Speed is eased toward a target that drops
 * before sharp turns. All mutable state lives in this object and is cleared by stopSimulation,
 * which runs on cancel, when the end is reached, or before a new start.
 */
package app.quadetix.routing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import app.quadetix.MwmActivity
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.sdk.routing.RoutingController
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object GpxRideSimulator {
    /**
     * Ticks are posted on the main looper, so the tick code and the routing calls it makes run on
     * the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile so that isSimulating() sees the latest value from any thread.
     */
    @Volatile
    private var isSimulating: Boolean = false
    /**
     * Application context, not the activity, so a ride survives the launching activity being
     * finished.
     */
    private var appContext: Context? = null
    private var simPoints: List<GpxPoint> = emptyList()
    /**
     * One entry per segment between consecutive points; index i joins simPoints[i] and simPoints[i
     * + 1].
     */
    private var segDistancesM: DoubleArray = DoubleArray(0)
    private var segBearingsDeg: FloatArray = FloatArray(0)
    private var segIndex: Int = 0
    /**
     * Metres covered inside the current segment; always below that segment's length after each
     * advance.
     */
    private var distAlongSegM: Double = 0.0
    /**
     * Starting value only; startSimulation overwrites it with the chosen speed on every start.
     */
    private var baseSpeedMps: Double = 23.61111111111111
    private var currentSpeedMps: Double = 0.0
    private var lastTickMs: Long = 0L
    /**
     * Elapsed-realtime deadline before which cancel requests are ignored; zero disables the grace
     * period.
     */
    private var ignoreCancelUntilMs: Long = 0L

    /**
     * Returns true if a GPX ride is currently in progress.
     */
    @JvmStatic
    fun isSimulating(): Boolean = isSimulating

    /**
     * Called when the rider cancels the active route UI.
     *
     * Requests arriving during the short grace period right after the ride started are ignored.
     */
    fun onRoutingCancelRequested() {
        // The grace period absorbs cancels raised while the GPX route replaces whatever route was
        // active.
        if (SystemClock.elapsedRealtime() < ignoreCancelUntilMs) return
        stopSimulation()
    }

    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!isSimulating) return
            // Guards a tick that was already queued when stopSimulation cleared the arrays.
            if (segDistancesM.isEmpty()) return

            val context = appContext ?: return
            val controller = RoutingController.get()
            val locationHelper = MwmApplication.from(context).locationHelper

            // The start point is re-sent at zero speed every 250 ms, so the location stays at the
            // track start while a route is computed or a point is picked.
            if (controller.isBuilding || controller.isWaitingPoiPick) {
                // Hold the start position until the route is ready.
                val start = simPoints.first()
                locationHelper.onLocationUpdated(
                    buildLocation(
                        lat = start.lat,
                        lon = start.lon,
                        altitude = start.altitude,
                        bearing = segBearingsDeg[0],
                        speedMps = 0f,
                    ),
                )
                lastTickMs = SystemClock.elapsedRealtime()
                mainHandler.postDelayed(this, 250)
                return
            }

            // While planning, the rider is held until the route is built; if the build failed, the
            // tick falls through and the ride moves without navigation.
            if (!controller.isNavigating && controller.isPlanning) {
                if (controller.isBuilt) {
                    // Auto-start navigation to deterministically drive location updates.
                    controller.start()
                    // Resetting lastTickMs on every waiting tick keeps the wait out of the first
                    // movement step.
                    lastTickMs = SystemClock.elapsedRealtime()
                    mainHandler.postDelayed(this, 250)
                    return
                }

                if (!controller.isErrorEncountered) {
                    // Build pending: remain patient.
                    lastTickMs = SystemClock.elapsedRealtime()
                    mainHandler.postDelayed(this, 250)
                    return
                }
            }

            val nowMs = SystemClock.elapsedRealtime()
            // The gap is clamped to 20–250 ms, so a stalled handler cannot jump the rider; for
            // example, a 2 s gap still moves only 0.25 s worth.
            val dtS = (nowMs - lastTickMs).coerceIn(20, 250).toDouble() / 1000.0
            lastTickMs = nowMs

            // --- speed profiling (turns slow down, straights speed up) ---
            val turnStrengthDeg = computeUpcomingTurnAngleDeg(segIndex, distAlongSegM)
            // Turns above 25° scale the target linearly down to 60% at 90° or more; for example,
            // 57.5° gives t = 0.5 and a target of 0.8 × base.
            val targetSpeed = if (turnStrengthDeg > 25.0) {
                val t = ((turnStrengthDeg - 25.0) / 65.0).coerceIn(0.0, 1.0)
                baseSpeedMps * (1.0 - 0.4 * t) // slows to 60% of base for a sharp turn
            } else baseSpeedMps

            val accelMps2 = 4.5
            val decelMps2 = 6.5
            // Speed ramps toward the target without overshooting; at 10 m/s with a 20 m/s target
            // and dt 0.1 s, the next speed is 10.45 m/s.
            currentSpeedMps = if (currentSpeedMps < targetSpeed) {
                min(targetSpeed, currentSpeedMps + accelMps2 * dtS)
            } else {
                max(targetSpeed, currentSpeedMps - decelMps2 * dtS)
            }

            // --- advance along segments ---
            distAlongSegM += currentSpeedMps * dtS
            // Overflow carries into the following segments, so one large step can skip several
            // short ones; with lengths [5, 10], 4 m done and a 3 m step, the rider ends 2 m into
            // segment 1.
            while (segIndex < segDistancesM.size && distAlongSegM >= segDistancesM[segIndex]) {
                distAlongSegM -= segDistancesM[segIndex]
                segIndex++
            }

            // Past the last segment, the final point is sent once at zero speed, and then the ride
            // ends.
            if (segIndex >= segDistancesM.size) {
                val endPt = simPoints.last()
                locationHelper.onLocationUpdated(
                    buildLocation(
                        lat = endPt.lat,
                        lon = endPt.lon,
                        altitude = endPt.altitude,
                        bearing = segBearingsDeg.lastOrNull() ?: 0f,
                        speedMps = 0f,
                    ),
                )
                stopSimulation()
                return
            }

            val segLen = segDistancesM[segIndex]
            // segLen is never below 0.5 m, so this division is defined.
            val t = (distAlongSegM / segLen).coerceIn(0.0, 1.0)
            val a = simPoints[segIndex]
            // segIndex + 1 is in range because segIndex is below the segment count, which is the
            // point count minus one.
            val b = simPoints[segIndex + 1]

            // Latitude, longitude and altitude are interpolated linearly between the two segment
            // endpoints.
            val lat = a.lat + (b.lat - a.lat) * t
            val lon = a.lon + (b.lon - a.lon) * t
            val alt = a.altitude + (b.altitude - a.altitude) * t
            val bearing = segBearingsDeg[segIndex]

            locationHelper.onLocationUpdated(
                buildLocation(
                    lat = lat,
                    lon = lon,
                    altitude = alt,
                    bearing = bearing,
                    speedMps = currentSpeedMps.toFloat(),
                ),
            )

            // Moving ticks run every 100 ms; waiting ticks use 250 ms.
            mainHandler.postDelayed(this, 100)
        }
    }

    /**
     * Opens the speed picker for a GPX track; the chosen speed starts the ride simulation.
     */
    @JvmStatic
    fun showSpeedPickerAndStart(activity: Activity, gpxName: String, points: List<GpxPoint>) {
        // Checked here so the picker is not shown for a track that cannot form a single segment.
        if (points.size < 2) {
            Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Each entry starts the same track at a different speed in km/h.
        val items = listOf(
            CockpitActionDialog.ActionItem(
                activity.getString(R.string.gpx_sim_speed_city),
                R.drawable.ic_cockpit_sim_play,
                0xFFFF6D00.toInt(),
            ) { startSimulation(activity, points, 60.0, gpxName) },
            CockpitActionDialog.ActionItem(
                activity.getString(R.string.gpx_sim_speed_touring),
                R.drawable.ic_cockpit_sim_play,
                0xFFFF6D00.toInt(),
            ) { startSimulation(activity, points, 85.0, gpxName) },
            CockpitActionDialog.ActionItem(
                activity.getString(R.string.gpx_sim_speed_highway),
                R.drawable.ic_cockpit_sim_play,
                0xFFFF6D00.toInt(),
            ) { startSimulation(activity, points, 120.0, gpxName) },
            CockpitActionDialog.ActionItem(
                activity.getString(R.string.gpx_sim_speed_turbo),
                R.drawable.ic_cockpit_sim_play,
                0xFFFF6D00.toInt(),
            ) { startSimulation(activity, points, 180.0, gpxName) },
        )

        CockpitActionDialog.showMenu(activity, activity.getString(R.string.gpx_sim_pick_speed_title), items, gpxName)
    }

    /**
     * Starts ride simulation from the given GPX points at the provided speed.
     * Builds and auto-starts the GPX route navigation.
     */
    @JvmStatic
    fun startSimulation(activity: Activity, points: List<GpxPoint>, speedKmh: Double, gpxName: String) {
        // Stop any existing simulation.
        stopSimulation()

        // Deduplication can shrink a valid list below two points, so the size is checked again.
        val cleaned = deduplicatePoints(points)
        if (cleaned.size < 2) {
            Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Set up simulation index arrays.
        val context = activity.applicationContext
        appContext = context
        simPoints = cleaned
        val segCount = cleaned.size - 1
        val dists = DoubleArray(segCount)
        val bearings = FloatArray(segCount)
        val tmp = FloatArray(2)
        for (i in 0 until segCount) {
            val a = cleaned[i]
            val b = cleaned[i + 1]
            Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, tmp)
            // Lengths are floored at 0.5 m so interpolation never divides by zero; results[0] is
            // the distance and results[1] the initial bearing.
            dists[i] = max(tmp[0].toDouble(), 0.5)
            // distanceBetween reports bearings in −180..180, so they are mapped to 0..360.
            bearings[i] = normalizeBearing(tmp[1])
        }

        segDistancesM = dists
        segBearingsDeg = bearings
        segIndex = 0
        distAlongSegM = 0.0
        // Speeds below 5 km/h are raised to 5; for example, 60 km/h becomes 16.67 m/s and the ride
        // starts at 45% of that, 7.5 m/s.
        baseSpeedMps = (max(speedKmh, 5.0)) / 3.6
        currentSpeedMps = baseSpeedMps * 0.45

        val locationHelper = MwmApplication.from(context).locationHelper
        locationHelper.setRideSimulating(true)

        // Feed the start position and build + auto-start GPX route!
        val start = cleaned.first()
        val startLoc = buildLocation(
            lat = start.lat,
            lon = start.lon,
            altitude = start.altitude,
            bearing = segBearingsDeg[0],
            speedMps = currentSpeedMps.toFloat(),
        )
        // The start position is sent before the route is built so the location helper has a
        // current fix at the track start.
        locationHelper.onLocationUpdated(startLoc)

        val lats = DoubleArray(cleaned.size) { i -> cleaned[i].lat }
        val lons = DoubleArray(cleaned.size) { i -> cleaned[i].lon }
        val built = GpxRouteController.buildAndAutoStartGpxRoute(activity, gpxName, lats, lons)
        // A failed build undoes the setup by hand, because stopSimulation would skip
        // setRideSimulating(false) while isSimulating is still false.
        if (!built) {
            locationHelper.setRideSimulating(false)
            simPoints = emptyList()
            segDistancesM = DoubleArray(0)
            segBearingsDeg = FloatArray(0)
            return
        }

        // Opens a 4 s window in which route-cancel requests are ignored.
        ignoreCancelUntilMs = SystemClock.elapsedRealtime() + 4000
        isSimulating = true
        // Route cancellation in RoutingController now reaches onRoutingCancelRequested.
        RoutingController.setSimulationStopHook { onRoutingCancelRequested() }
        // The start fix is sent again now that the route is active.
        locationHelper.onLocationUpdated(startLoc)

        // Only start/switch to MwmActivity if we are NOT currently in MwmActivity!
        if (activity !is MwmActivity &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            val intent = Intent(activity, MwmActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MwmActivity instance and removes
                // activities above it.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            activity.startActivity(intent)
            activity.finish()
        }

        lastTickMs = SystemClock.elapsedRealtime()
        // The first tick runs after 300 ms and then reschedules itself.
        mainHandler.postDelayed(tickRunnable, 300)
    }

    /** Stops ride simulation immediately and turns off ride simulating in the location helper. */
    @JvmStatic
    fun stopSimulation() {
        // Removing queued ticks first keeps a pending tick from running on the cleared state.
        mainHandler.removeCallbacks(tickRunnable)
        ignoreCancelUntilMs = 0L
        RoutingController.setSimulationStopHook(null)
        val wasSimulating = isSimulating
        isSimulating = false
        simPoints = emptyList()
        segDistancesM = DoubleArray(0)
        segBearingsDeg = FloatArray(0)
        segIndex = 0
        distAlongSegM = 0.0
        // The helper is reset only when a ride was active, so the stop call at the start of
        // startSimulation leaves it alone.
        if (wasSimulating) {
            appContext?.let {
                MwmApplication.from(it).locationHelper.setRideSimulating(false)
            }
        }
    }

    // --- internal helpers ---

    /**
     * Evaluates the max bearing change between consecutive segments within 120m ahead
     * of the current position, used by the speed-profiling engine.
     */
    fun computeUpcomingTurnAngleDeg(startIndex: Int, distAlong: Double): Double {
        // Zero on the last segment, where no later segment exists to turn into.
        if (startIndex >= segBearingsDeg.size - 1) return 0.0
        var currentB = segBearingsDeg[startIndex]
        // Lookahead starts from the metres still left in the current segment.
        val remainingCurrent = max(0.0, segDistancesM[startIndex] - distAlong)

        // Look ahead 120m to anticipate curve exit.
        val lookaheadM = 120.0
        var travelled = remainingCurrent
        var maxDeltaDeg = 0.0

        var i = startIndex + 1
        // The turn into segment i is counted only while it lies within 120 m; with 50 m left and
        // later lengths 80 and 30, only the turn into segment startIndex + 1 is checked.
        while (travelled <= lookaheadM && i < segBearingsDeg.size) {
            val deltaDeg = bearingDeltaDeg(currentB, segBearingsDeg[i])
            if (deltaDeg > maxDeltaDeg) maxDeltaDeg = deltaDeg
            currentB = segBearingsDeg[i]
            travelled += segDistancesM[i]
            i++
        }
        return maxDeltaDeg
    }

    /** Builds a simulated [Location] object tagged with "SRProSimulator". */
    fun buildLocation(
        lat: Double,
        lon: Double,
        altitude: Double,
        bearing: Float,
        speedMps: Float,
    ): Location = Location("SRProSimulator").apply {
        latitude = lat
        longitude = lon
        this.altitude = altitude
        this.bearing = bearing
        speed = speedMps
        // Fixed 3 m accuracy; time uses the wall clock and elapsedRealtimeNanos uses the monotonic
        // clock.
        accuracy = 3.0f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Drops points with non-finite coordinates and points closer than 0.5m to the
     * previously kept one; the last point is always kept.
     */
    fun deduplicatePoints(points: List<GpxPoint>): List<GpxPoint> {
        if (points.isEmpty()) return emptyList()
        // Each point is compared with the last kept point, not the previous input point, so a run
        // of close points collapses into one.
        val cleaned = ArrayList<GpxPoint>(points.size)
        val distArr = FloatArray(1)
        cleaned.add(points.first())
        for (i in 1 until points.size) {
            val prev = cleaned.last()
            val cur = points[i]
            if (!cur.lat.isFinite() || !cur.lon.isFinite()) continue
            Location.distanceBetween(prev.lat, prev.lon, cur.lat, cur.lon, distArr)
            // The final input point is kept even when it is within 0.5 m.
            if (distArr[0] >= 0.5 || i == points.lastIndex) {
                cleaned.add(cur)
            }
        }
        return cleaned
    }

    /** Calculates absolute bearing delta between two degrees (0 to 180 range). */
    fun bearingDeltaDeg(a: Float, b: Float): Double {
        // For example, 350° and 10° give |−340| = 340, which is folded to 20.
        val delta = abs((b - a).toDouble()) % 360.0
        return if (delta > 180.0) 360.0 - delta else delta
    }

    /** Normalizes bearings between 0 and 360 degrees. */
    fun normalizeBearing(deg: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so −90 stays −90 and is shifted to 270.
        var b = deg % 360f
        if (b < 0f) b += 360f
        return b
    }
}
