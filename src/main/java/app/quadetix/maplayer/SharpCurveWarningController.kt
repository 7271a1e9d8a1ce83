/*
 * Turns location fixes into on-road hazard alerts for sharp curves, traffic lights, road hazards,
 * roundabouts, speed cameras and crowd-reported hazards, shown through a banner sink and announced
 * with a beep plus speech. On each fix (main thread) the controller first counts down the cached
 * distances by how far the vehicle moved, then merges cheap routing hints, and at most once per
 * second hands a native lookup to a background thread whose result returns to onQueryResult on the
 * main thread. Paired fields hold the state shared by these paths: a current*Warning with its
 * double live*DistanceM, and last* time and position records that keep a hazard from being
 * announced twice. A generation counter, bumped by refresh (when disabling), onStop and destroy,
 * makes late query results harmless. onStart must run before fixes are processed, and the UI
 * setters decide only whether the banner may be drawn.
 */
package app.quadetix.maplayer

import android.content.Context
import android.location.Location
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.os.ConfigurationCompat
import app.quadetix.R
import app.quadetix.routing.NavigationController
import app.quadetix.sdk.Framework
import app.quadetix.sdk.Router
import app.quadetix.sdk.location.LocationListener
import app.quadetix.sdk.routing.CarDirection
import app.quadetix.sdk.routing.RoutingController
import app.quadetix.sdk.routing.RoutingInfo
import app.quadetix.sdk.sound.TtsPlayer
import app.quadetix.sdk.util.Distance
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Apart from its nested Android implementations, the controller reads time only through clockMs,
 * defers work only through scheduler and reaches the engine only through bridge; create wires the
 * production versions of all five collaborators.
 */
class SharpCurveWarningController internal constructor(
    private val bannerDisplay: BannerDisplay,
    private val alertOutput: AlertOutput,
    private val bridge: NativeBridge,
    private val clockMs: () -> Long,
    private val scheduler: Scheduler
) : LocationListener {
    /**
     * Asked again on every banner call, so the controller can change over time; a null result
     * turns that banner call into a no-op.
     */
    interface NavigationControllerProvider {
        fun get(): NavigationController?
    }
    /**
     * Adapts Framework native calls and routing state to NativeBridge; native arrays are decoded
     * by position, and most routing-based lookups run inside runCatching so an exception becomes
     * null or false instead of escaping to the controller.
     */
    private class DefaultNativeBridge(
        private val appContext: Context,
    ) : NativeBridge {
        override fun isSharpCurveEnabled(): Boolean = Framework.nativeIsSharpCurveWarningEnabled()
        /**
         * Array layout read here: direction, distance in metres, angle, hairpin flag (non-zero
         * means true), and apex latitude and longitude as integers scaled by a million; for
         * example 45123456 becomes 45.123456 degrees. A null or shorter array gives null.
         */
        override fun getSharpCurveWarning(lat: Double, lon: Double, speed: Double, bearing: Double): CurveWarning? {
            val arr = Framework.nativeGetSharpCurveWarning(lat, lon, speed, bearing) ?: return null
            if (arr.size < 6) return null
            return CurveWarning(
                direction = arr[0],
                distanceMeters = arr[1],
                angleDeg = arr[2],
                isHairpin = arr[3] != 0,
                apexLat = arr[4] / 1_000_000.0,
                apexLon = arr[5] / 1_000_000.0
            )
        }

        override fun isTrafficLightEnabled(): Boolean = Framework.nativeIsTrafficLightWarningEnabled()
        /**
         * Layout: distance in metres, then latitude and longitude scaled by a million; fewer than
         * three entries gives null.
         */
        override fun getTrafficLightWarning(lat: Double, lon: Double, speed: Double, bearing: Double): TrafficLightWarning? {
            val arr = Framework.nativeGetTrafficLightWarning(lat, lon, speed, bearing) ?: return null
            if (arr.size < 3) return null
            return TrafficLightWarning(
                distanceMeters = arr[0],
                lat = arr[1] / 1_000_000.0,
                lon = arr[2] / 1_000_000.0
            )
        }

        override fun isRoadHazardEnabled(): Boolean = Framework.nativeIsRoadHazardWarningEnabled()
        /**
         * Layout: hazard type, distance in metres, then latitude and longitude scaled by a
         * million; fewer than four entries gives null.
         */
        override fun getRoadHazardWarning(lat: Double, lon: Double, speed: Double, bearing: Double): RoadHazardWarning? {
            val arr = Framework.nativeGetRoadHazardWarning(lat, lon, speed, bearing) ?: return null
            if (arr.size < 4) return null
            return RoadHazardWarning(
                type = arr[0],
                distanceMeters = arr[1],
                lat = arr[2] / 1_000_000.0,
                lon = arr[3] / 1_000_000.0
            )
        }

        /**
         * The warning carries the caller's position rather than the roundabout's, so the
         * de-duplication in isRoundaboutUnannounced compares where the vehicle was at each
         * announcement. Distances outside 25..450 m, and any exception, give null.
         */
        override fun getRoundaboutWarning(lat: Double, lon: Double): RoundaboutWarning? {
            return runCatching {
                val dist = getUpcomingRoundaboutDistanceMeters() ?: return@runCatching null
                if (dist !in 25..450) return@runCatching null
                RoundaboutWarning(distanceMeters = dist, lat = lat, lon = lon)
            }.getOrNull()
        }

        /**
         * The engine reports only flags here, not a distance, so a flagged camera is given a fixed
         * 250 m and the caller's position. That starting value falls inside the 120..360 m audio
         * window, which means it can be spoken at once.
         */
        override fun getSpeedCameraWarning(lat: Double, lon: Double): SpeedCameraWarning? {
            return runCatching {
                if (!RoutingController.get().isNavigating()) return@runCatching null
                val info = Framework.nativeGetRouteFollowingInfo() ?: return@runCatching null
                if (info.isSpeedCamLimitExceeded || info.shouldPlayWarningSignal()) {
                    SpeedCameraWarning(distanceMeters = 250, lat = lat, lon = lon)
                } else {
                    null
                }
            }.getOrNull()
        }
        /**
         * Not wrapped in runCatching, unlike the routing lookups; the crowd controller's result is
         * copied field by field into the controller's own type.
         */
        override fun getCrowdHazardWarning(location: android.location.Location): CrowdHazardWarning? {
            val hazard = LiveCrowdHazardController.findUpcomingHazard(location) ?: return null
            return CrowdHazardWarning(
                id = hazard.hazard.id,
                type = hazard.hazard.type,
                distanceMeters = hazard.distanceMeters,
                lat = hazard.hazard.lat,
                lon = hazard.hazard.lon
            )
        }

        /**
         * Uses the wider band 0..450 m, so a roundabout closer than 25 m still counts as ahead and
         * still suppresses curves, even though getRoundaboutWarning would drop it.
         */
        override fun isRoundaboutAheadWithinHorizon(): Boolean {
            return runCatching {
                val dist = getUpcomingRoundaboutDistanceMeters() ?: return@runCatching false
                dist in 0..450
            }.getOrDefault(false)
        }

        /**
         * Null when not navigating, when no route-following info exists, when neither the current
         * nor the next maneuver is a roundabout, or when the distance is invalid. Exceptions are
         * not caught here; both callers wrap it in runCatching.
         */
        private fun getUpcomingRoundaboutDistanceMeters(): Int? {
            if (!RoutingController.get().isNavigating()) return null

            val info: RoutingInfo = Framework.nativeGetRouteFollowingInfo() ?: return null
            val isRoundabout = CarDirection.isRoundAbout(info.carDirection) ||
                CarDirection.isRoundAbout(info.nextCarDirection)
            if (!isRoundabout) return null
            return distanceToMeters(info.distToTurn)
        }

        /**
         * Distance to the next maneuver of any kind; null when not navigating, when there is no
         * info, or on an exception. Used only to hold back audio near a turn.
         */
        override fun getNextTurnDistanceMeters(): Int? {
            return runCatching {
                if (!RoutingController.get().isNavigating()) return@runCatching null
                distanceToMeters(Framework.nativeGetRouteFollowingInfo()?.distToTurn)
            }.getOrNull()
        }

        /**
         * An exception from the player reads as not speaking, so hazard audio is not blocked by
         * it.
         */
        override fun isTtsSpeaking(): Boolean = runCatching { TtsPlayer.INSTANCE.isSpeaking() }.getOrDefault(false)

        /**
         * Converts any unit to whole metres, truncating: 0.3 km gives 300, 1000 ft gives 304.8 and
         * then 304, and 0.2 mi gives 321.8688 and then 321. A null, invalid or unitless distance
         * gives null.
         */
        private fun distanceToMeters(distance: Distance?): Int? {
            if (distance == null || !distance.isValid) return null
            val meters = when (distance.mUnits ?: return null) {
                Distance.Units.Meters -> distance.mDistance
                Distance.Units.Kilometers -> distance.mDistance * 1_000.0
                Distance.Units.Feet -> distance.mDistance * 0.3048
                Distance.Units.Miles -> distance.mDistance * 1_609.344
            }
            return meters.toInt()
        }

        /**
         * True only when the active master profile is Motorcycle and the motorcycle sub-profile is
         * Offroad or HardEnduro; an exception gives false, leaving the on-road rules in force.
         */
        override fun isOffroadOrEnduroMotorcycleProfile(): Boolean = runCatching {
            if (PoiLayerController.getActiveMasterProfile(appContext) != Router.Motorcycle) {
                return@runCatching false
            }
            val profile = Router.getMotorcycleProfile()
            profile == Router.MotorcycleProfile.Offroad || profile == Router.MotorcycleProfile.HardEnduro
        }.getOrDefault(false)

        /**
         * An exception gives false, so warnings stay on instead of being turned off by a failed
         * lookup.
         */
        override fun isNonMotorizedMasterProfile(): Boolean = runCatching {
            !PoiLayerController.isMotorizedMasterProfile(appContext)
        }.getOrDefault(false)
    }

    /**
     * destroy is terminal: onStart, refresh, onStop, destroy and onLocationUpdated all return at
     * once afterwards, and because active also stays false the UI setters can only hide the
     * banner.
     */
    private var destroyed = false

    /**
     * Set by onStart and cleared by onStop and destroy. While false, fixes and query results are
     * ignored and updateBannerVisibility only hides.
     */
    private var active = false
    /**
     * These four flags together with buttonsHidden make up isUiObstructed; while any one is set
     * the banner stays hidden, but audio alerts still run.
     */
    private var placePageActive = false
    private var searchActive = false
    private var pointChooserActive = false
    private var buttonsHidden = false
    /**
     * Each non-null warning is a candidate for both banner and audio. Its distanceMeters is a
     * truncated copy of the matching live*DistanceM field, which is the value that actually gets
     * counted down.
     */
    private var currentCurveWarning: CurveWarning? = null
    private var currentTrafficLightWarning: TrafficLightWarning? = null
    private var currentRoadHazardWarning: RoadHazardWarning? = null
    private var currentRoundaboutWarning: RoundaboutWarning? = null
    private var currentSpeedCameraWarning: SpeedCameraWarning? = null
    private var currentCrowdHazardWarning: CrowdHazardWarning? = null
    /**
     * Tells whether lastLocationLat and lastLocationLon hold a real earlier fix. clearWarnings
     * resets it, so the first fix after a clear moves no distances.
     */
    private var hasLastLocation = false
    /**
     * Each background query captures this value, and onQueryResult discards any result whose
     * snapshot no longer matches. Bumping it is how stop, destroy and disabling cancel a pending
     * result without touching the worker thread.
     */
    private var generation = 0L
    /**
     * Start time of the last query on the clockMs timeline; 0 means no query has run yet, which
     * lets the first query pass the 1000 ms throttle.
     */
    private var lastQueryElapsedMs = 0L
    /**
     * Allows at most one native query to be pending; set when a query is scheduled and cleared
     * when its result arrives or the generation is bumped.
     */
    private var queryInFlight = false
    private var lastLocationLat = 0.0
    private var lastLocationLon = 0.0
    /**
     * Distances are kept as doubles so that movement of less than a metre per fix still adds up:
     * 200.0 minus 0.7 gives 199.3 (shown as 199), and a second 0.7 gives 198.6 (shown as 198).
     * With ints, each 0.7 m step would truncate to nothing. Each field is 0.0 whenever its warning
     * is null.
     */
    private var liveCurveDistanceM = 0.0
    private var liveRoundaboutDistanceM = 0.0
    private var liveRoadHazardDistanceM = 0.0
    private var liveTrafficLightDistanceM = 0.0
    private var liveSpeedCameraDistanceM = 0.0
    private var liveCrowdHazardDistanceM = 0.0

    /**
     * Cached at construction and read again only in onStart and refresh, not on every fix. The
     * collect and filter steps trust these cached values.
     */
    private var sharpCurveEnabled = bridge.isSharpCurveEnabled()
    private var trafficLightEnabled = bridge.isTrafficLightEnabled()
    private var roadHazardEnabled = bridge.isRoadHazardEnabled()
    /**
     * Elapsed-time stamps of the last announcement for each kind; 0 means never announced, which
     * every is*Unannounced check treats as new.
     */
    private var lastCurveAlertElapsedMs = 0L
    private var lastTrafficLightAlertElapsedMs = 0L
    private var lastRoundaboutAlertElapsedMs = 0L
    private var lastRoadHazardAlertElapsedMs = 0L
    /**
     * A road hazard of a different type from the last one announced counts as new, whatever its
     * position or the time since.
     */
    private var lastRoadHazardType = 0
    private var lastSpeedCameraAlertElapsedMs = 0L
    private var lastCrowdHazardAlertElapsedMs = 0L
    /**
     * Id of the last announced crowd hazard; compared only when the candidate's id is non-zero.
     */
    private var lastCrowdHazardId = 0L
    /**
     * Hazard positions recorded at announcement time by markHazardSpoken. Each check measures a
     * candidate's position against these to decide whether it is the same hazard or a new one.
     */
    private var lastApexLat = 0.0
    private var lastApexLon = 0.0
    private var lastTrafficLightLat = 0.0
    private var lastTrafficLightLon = 0.0
    private var lastRoundaboutLat = 0.0
    private var lastRoundaboutLon = 0.0
    private var lastRoadHazardLat = 0.0
    private var lastRoadHazardLon = 0.0
    private var lastSpeedCameraLat = 0.0
    private var lastSpeedCameraLon = 0.0
    private var lastCrowdHazardLat = 0.0
    private var lastCrowdHazardLon = 0.0

    /**
     * The same instance is always posted and cancelled, so cancelMain can remove it. If no
     * motion-qualifying fix reposts it within 8 s, every warning is cleared.
     */
    private val staleLocationRunnable = Runnable {
        clearWarnings()
    }

    /**
     * Hides the banner at construction, so nothing shows before the first qualifying fix arrives.
     */
    init {
        bannerDisplay.hide()
    }

    /**
     * Marks the controller active, reads the enable flags again and drops warnings of kinds that
     * are now disabled. Unlike refresh, it neither bumps the generation nor redraws the banner;
     * the next fix or query result does that.
     */
    fun onStart() {
        if (destroyed) return
        active = true
        sharpCurveEnabled = bridge.isSharpCurveEnabled()
        trafficLightEnabled = bridge.isTrafficLightEnabled()
        roadHazardEnabled = bridge.isRoadHazardEnabled()
        if (!sharpCurveEnabled) currentCurveWarning = null
        if (!trafficLightEnabled) currentTrafficLightWarning = null
        if (!roadHazardEnabled) currentRoadHazardWarning = null
        if (!isAnyWarningEnabled()) {
            clearWarnings()
        }
    }

    /**
     * Call after settings or profile change. A non-motorized profile or all kinds disabled bumps
     * the generation, so a pending query's result is dropped, and then clears everything.
     * Otherwise the banner is redrawn from the warnings that survived the flag filter.
     */
    fun refresh() {
        if (destroyed) return
        sharpCurveEnabled = bridge.isSharpCurveEnabled()
        trafficLightEnabled = bridge.isTrafficLightEnabled()
        roadHazardEnabled = bridge.isRoadHazardEnabled()
        if (!sharpCurveEnabled) currentCurveWarning = null
        if (!trafficLightEnabled) currentTrafficLightWarning = null
        if (!roadHazardEnabled) currentRoadHazardWarning = null
        // No warnings for non-motorized master profiles.
        if (bridge.isNonMotorizedMasterProfile()) {
            generation++
            queryInFlight = false
            clearWarnings()
            return
        }
        if (!isAnyWarningEnabled()) {
            generation++
            queryInFlight = false
            clearWarnings()
            return
        }
        updateBannerVisibility()
    }

    /**
     * Cancels the stale timer and bumps the generation before clearing, so neither a pending
     * timeout nor a late query result can change state after stopping.
     */
    fun onStop() {
        if (destroyed) return
        active = false
        generation++
        queryInFlight = false
        scheduler.cancelMain(staleLocationRunnable)
        clearWarnings()
    }

    /**
     * Also shuts the scheduler down, stopping the background worker; later background submissions
     * are dropped by DefaultScheduler. Only hides the banner; cached warnings are left as they
     * are.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        active = false
        generation++
        queryInFlight = false
        scheduler.cancelMain(staleLocationRunnable)
        scheduler.shutdown()
        bannerDisplay.hide()
    }

    /**
     * Returns early when the value is unchanged, avoiding redundant banner calls.
     */
    fun setButtonsHidden(buttonsHidden: Boolean) {
        if (this.buttonsHidden == buttonsHidden) return
        this.buttonsHidden = buttonsHidden
        updateBannerVisibility()
    }

    /**
     * Order of gates: destroyed or inactive, non-motorized profile, and then no kind enabled. The
     * crowd controller is fed between the second and third gate, so it keeps receiving fixes even
     * when all three native kinds are turned off.
     */
    override fun onLocationUpdated(location: android.location.Location) {
        if (destroyed || !active) return
        if (bridge.isNonMotorizedMasterProfile()) {
            clearWarnings()
            return
        }
        // Without a provider the crowd controller is not fed here; create always sets one from the
        // banner view's context.
        locationContextProvider?.let { provider ->
            LiveCrowdHazardController.onLocationUpdated(location, provider())
        }
        if (!isAnyWarningEnabled()) {
            clearWarnings()
            return
        }
        // On an off-road profile, curves, traffic lights and roundabouts are dropped at once and
        // road hazards are filtered by type, before the speed check or any query.
        val offroadOrEnduro = bridge.isOffroadOrEnduroMotorcycleProfile()
        if (offroadOrEnduro) {
            // Off-road profiles only keep the road hazards that are allowed off-road.
            currentCurveWarning = null
            currentTrafficLightWarning = null
            currentRoundaboutWarning = null
            currentRoadHazardWarning?.let { hazard ->
                if (!isOffroadAllowedHazard(hazard)) currentRoadHazardWarning = null
            }
            updateBannerVisibility()
        }

        // Reposted on each fix that reaches this point, so the 8 s timeout counts from the latest
        // fix; fixes that fail the speed check below clear the warnings right away.
        scheduler.cancelMain(staleLocationRunnable)
        scheduler.postDelayedMain(staleLocationRunnable, 8000L)

        // Location.speed is in metres per second, so 7 m/s is 25.2 km/h. A fix without speed or
        // bearing, or slower than that, clears everything, including hasLastLocation and the speed
        // camera and crowd warnings.
        if (!location.hasSpeed() || location.speed < 7f || !location.hasBearing()) {
            clearWarnings()
            return
        }
        // Curves need 12.5 m/s (45 km/h). Road hazards are wanted even off-road and filtered by
        // type later. Roundabouts follow the curve or road hazard setting, not the traffic light
        // one.
        val wantCurve = !offroadOrEnduro && sharpCurveEnabled && location.speed >= 12.5f
        val wantTrafficLight = !offroadOrEnduro && trafficLightEnabled
        val wantRoadHazard = roadHazardEnabled
        val wantRoundabout = !offroadOrEnduro && (sharpCurveEnabled || wantRoadHazard)
        // Given that some kind is enabled, this holds only on an off-road profile with road
        // hazards disabled, because traffic lights and roundabouts are off-road-excluded and
        // curves alone still enable roundabouts.
        if (!wantCurve && !wantTrafficLight && !wantRoadHazard && !wantRoundabout) {
            clearWarnings()
            return
        }

        // One clock reading serves the tick, the audio checks and the throttle for this fix.
        val elapsedMs = clockMs()
        // Runs before hints are merged, so all distances reflect this fix first; the tick may
        // itself update the banner and speak.
        updateLiveDistancesOnLocationTick(location, elapsedMs)

        // An existing camera keeps counting down instead of being reset to 250 m by every flagged
        // fix. Example: a camera ticked down to 130 m ignores a new 250 m hint. The tick drops
        // warnings under 25 m, so a fresh hint normally takes over only after the previous camera
        // has expired.
        val speedCameraHint = bridge.getSpeedCameraWarning(location.latitude, location.longitude)
        if (speedCameraHint != null) {
            // Do not replace a live-ticking speed camera; it expires when the user passes it.
            val currentCam = currentSpeedCameraWarning
            if (currentCam == null || currentCam.distanceMeters <= 25) {
                currentSpeedCameraWarning = speedCameraHint
                liveSpeedCameraDistanceM = speedCameraHint.distanceMeters.toDouble()
            }
        }

        // Unlike the camera, the crowd warning is replaced on every fix with the crowd
        // controller's fresh distance, and a missing hint clears it.
        val crowdHint = bridge.getCrowdHazardWarning(location)
        if (crowdHint != null) {
            currentCrowdHazardWarning = crowdHint
            liveCrowdHazardDistanceM = crowdHint.distanceMeters.toDouble()
        } else {
            currentCrowdHazardWarning = null
            liveCrowdHazardDistanceM = 0.0
        }
        // These two kinds do not wait for the native query, so banner and audio are refreshed for
        // them right away.
        if (speedCameraHint != null || crowdHint != null) {
            updateBannerVisibility()
            dispatchAudioAlerts(elapsedMs)
        }

        // Example with lastQueryElapsedMs at 10_000: a fix at 10_600 stops here, while one at
        // 11_000 continues. A pending query also blocks, whatever its age.
        if (queryInFlight) return
        if (lastQueryElapsedMs != 0L && elapsedMs - lastQueryElapsedMs < 1_000L) return

        // Runs synchronously on the calling thread, since it reads routing state rather than the
        // native hazard lookup.
        val hintRoundabout = if (wantRoundabout) {
            bridge.getRoundaboutWarning(location.latitude, location.longitude)
        } else {
            null
        }
        // A roundabout counts as ahead when the hint exists or the 0..450 m horizon check reports
        // one. Either way the curve is cleared at once, ahead of the query result, and a usable
        // hint takes over the roundabout slot.
        val roundaboutAheadHint = !offroadOrEnduro &&
            (hintRoundabout != null || bridge.isRoundaboutAheadWithinHorizon())
        if (roundaboutAheadHint) {
            currentCurveWarning = null
            liveCurveDistanceM = 0.0
            val usableRoundabout = hintRoundabout?.takeIf { isDisplayableRoundaboutWarning(it) }
            if (usableRoundabout != null) {
                currentRoundaboutWarning = usableRoundabout
                liveRoundaboutDistanceM = usableRoundabout.distanceMeters.toDouble()
            }
            updateBannerVisibility()
        }
        // Stamped before scheduling, so the throttle counts from when the query starts and not
        // from when it finishes.
        lastQueryElapsedMs = elapsedMs
        queryInFlight = true
        // When a roundabout is ahead the engine is not asked for curves, and onQueryResult would
        // suppress them anyway.
        scheduleHazardQuery(
            location = location,
            wantCurve = wantCurve && !roundaboutAheadHint,
            wantTrafficLight = wantTrafficLight,
            wantRoadHazard = wantRoadHazard,
            hintRoundabout = hintRoundabout,
            roundaboutAheadHint = roundaboutAheadHint
        )
    }

    /**
     * Skips everything while speech is playing or a turn is close. Otherwise it takes the nearest
     * hazard whose own audio window and de-duplication pass, and may chain one farther hazard
     * 1..180 m beyond it that is merely unannounced, with no window check. Example: first at 150
     * m, second at 287 m gives a gap of 137, rounded as (137 + 5) / 10 * 10 = 140; a gap of 1..4
     * rounds to 0 and is raised to 10.
     */
    private fun dispatchAudioAlerts(elapsedMs: Long) {
        if (shouldSuppressHazardAudioForManeuver()) return
        val active = collectActiveHazards()
        val firstIdx = active.indexOfFirst { shouldTriggerCandidateAudioAlert(elapsedMs, it) }
        if (firstIdx < 0) return
        val first = active[firstIdx]
        // Only hazards sorted after the first are considered. One at exactly the same distance has
        // a gap of 0 and is never chained.
        val second = active
            .drop(firstIdx + 1)
            .firstOrNull { candidate ->
                val gap = candidate.distanceMeters - first.distanceMeters
                gap in 1..180 && isHazardUnannounced(elapsedMs, candidate)
            }

        // Marked before speaking, so the next tick, which may arrive while speech is still
        // starting, does not pick the same hazard again. The beep always comes before the speech.
        markHazardSpoken(elapsedMs, first)
        alertOutput.playBeep()

        if (second != null) {
            markHazardSpoken(elapsedMs, second)
            val gapMeters = ((second.distanceMeters - first.distanceMeters + 5) / 10 * 10)
                .coerceAtLeast(10)
            alertOutput.speakChainedHazardWarning(first, second, gapMeters)
        } else {
            when (first) {
                is HazardCandidate.Roundabout -> alertOutput.speakRoundaboutWarning()
                is HazardCandidate.Curve -> alertOutput.speakCurveWarning(first.warning)
                is HazardCandidate.RoadHazard -> alertOutput.speakRoadHazardWarning(first.warning)
                is HazardCandidate.TrafficLight -> alertOutput.speakTrafficLightWarning()
                is HazardCandidate.SpeedCamera -> alertOutput.speakSpeedCameraWarning()
                is HazardCandidate.CrowdHazard -> alertOutput.speakCrowdHazardWarning(first.warning)
            }
        }
    }

    /**
     * Example: a next turn at 200 m suppresses hazard audio, while one at 150 m or 300 m does not.
     * Without navigation the turn distance is null and only active speech suppresses.
     */
    private fun shouldSuppressHazardAudioForManeuver(): Boolean {
        if (bridge.isTtsSpeaking()) return true
        val distTurn = bridge.getNextTurnDistanceMeters() ?: return false
        return distTurn in 160..255
    }

    /**
     * Roundabouts, speed cameras and crowd hazards are added whatever the enable flags say, while
     * curves, road hazards and traffic lights need theirs. sortBy is stable, so hazards at equal
     * distance keep the insertion order shown here, which begins with the roundabout.
     */
    private fun collectActiveHazards(): List<HazardCandidate> {
        val out = ArrayList<HazardCandidate>(6)
        currentRoundaboutWarning?.let { out.add(HazardCandidate.Roundabout(it)) }
        currentSpeedCameraWarning?.let { out.add(HazardCandidate.SpeedCamera(it)) }
        currentCrowdHazardWarning?.let { out.add(HazardCandidate.CrowdHazard(it)) }
        if (sharpCurveEnabled) {
            currentCurveWarning?.let { out.add(HazardCandidate.Curve(it)) }
        }
        if (roadHazardEnabled) {
            currentRoadHazardWarning?.let { out.add(HazardCandidate.RoadHazard(it)) }
        }
        if (trafficLightEnabled) {
            currentTrafficLightWarning?.let { out.add(HazardCandidate.TrafficLight(it)) }
        }
        if (out.size > 1) {
            out.sortBy { it.distanceMeters }
        }
        return out
    }

    /**
     * De-duplication only, with no distance window; used for the chained second hazard.
     */
    private fun isHazardUnannounced(elapsedMs: Long, candidate: HazardCandidate): Boolean =
        when (candidate) {
            is HazardCandidate.Roundabout -> isRoundaboutUnannounced(elapsedMs, candidate.warning)
            is HazardCandidate.Curve -> isCurveUnannounced(elapsedMs, candidate.warning)
            is HazardCandidate.RoadHazard -> isRoadHazardUnannounced(elapsedMs, candidate.warning)
            is HazardCandidate.TrafficLight -> isTrafficLightUnannounced(elapsedMs, candidate.warning)
            is HazardCandidate.SpeedCamera -> isSpeedCameraUnannounced(elapsedMs, candidate.warning)
            is HazardCandidate.CrowdHazard -> isCrowdHazardUnannounced(elapsedMs, candidate.warning)
        }

    /**
     * The per-kind distance window followed by de-duplication; used to choose the first hazard to
     * announce.
     */
    private fun shouldTriggerCandidateAudioAlert(elapsedMs: Long, candidate: HazardCandidate): Boolean =
        when (candidate) {
            is HazardCandidate.Roundabout -> shouldTriggerRoundaboutAudioAlert(elapsedMs, candidate.warning)
            is HazardCandidate.Curve -> shouldTriggerCurveAudioAlert(elapsedMs, candidate.warning)
            is HazardCandidate.RoadHazard -> shouldTriggerRoadHazardAudioAlert(elapsedMs, candidate.warning)
            is HazardCandidate.TrafficLight -> shouldTriggerTrafficLightAudioAlert(elapsedMs, candidate.warning)
            is HazardCandidate.SpeedCamera -> shouldTriggerSpeedCameraAudioAlert(elapsedMs, candidate.warning)
            is HazardCandidate.CrowdHazard -> shouldTriggerCrowdHazardAudioAlert(elapsedMs, candidate.warning)
        }

    /**
     * Records the time and the hazard position, plus type or id where relevant, that the matching
     * is*Unannounced check compares against next time.
     */
    private fun markHazardSpoken(elapsedMs: Long, candidate: HazardCandidate) {
        when (candidate) {
            is HazardCandidate.Roundabout -> {
                lastRoundaboutAlertElapsedMs = elapsedMs
                lastRoundaboutLat = candidate.warning.lat
                lastRoundaboutLon = candidate.warning.lon
            }
            is HazardCandidate.Curve -> {
                lastCurveAlertElapsedMs = elapsedMs
                lastApexLat = candidate.warning.apexLat
                lastApexLon = candidate.warning.apexLon
            }
            is HazardCandidate.RoadHazard -> {
                lastRoadHazardAlertElapsedMs = elapsedMs
                lastRoadHazardType = candidate.warning.type
                lastRoadHazardLat = candidate.warning.lat
                lastRoadHazardLon = candidate.warning.lon
            }
            is HazardCandidate.TrafficLight -> {
                lastTrafficLightAlertElapsedMs = elapsedMs
                lastTrafficLightLat = candidate.warning.lat
                lastTrafficLightLon = candidate.warning.lon
            }
            is HazardCandidate.SpeedCamera -> {
                lastSpeedCameraAlertElapsedMs = elapsedMs
                lastSpeedCameraLat = candidate.warning.lat
                lastSpeedCameraLon = candidate.warning.lon
            }
            is HazardCandidate.CrowdHazard -> {
                lastCrowdHazardAlertElapsedMs = elapsedMs
                lastCrowdHazardId = candidate.warning.id
                lastCrowdHazardLat = candidate.warning.lat
                lastCrowdHazardLon = candidate.warning.lon
            }
        }
    }

    /**
     * Steps shorter than 0.5 m or longer than 150 m count as no movement, although the new fix
     * still becomes the reference. Example: a 40 m step lowers each live distance by 40, while a
     * 200 m jump lowers nothing. With no movement, audio is still checked, so an alert held back
     * by speech or a turn can fire later.
     */
    private fun updateLiveDistancesOnLocationTick(location: android.location.Location, elapsedMs: Long) {
        val lat = location.latitude
        val lon = location.longitude
        val deltaM = if (hasLastLocation) {
            distanceMeters(lastLocationLat, lastLocationLon, lat, lon).takeIf { it in 0.5..150.0 } ?: 0.0
        } else {
            0.0
        }
        hasLastLocation = true
        lastLocationLat = lat
        lastLocationLon = lon
        if (deltaM <= 0.0) {
            dispatchAudioAlerts(elapsedMs)
            return
        }

        var changed = false
        // changed becomes true whenever a warning existed before the tick, even if the tick then
        // drops it, so the banner also refreshes on removal.
        currentCurveWarning?.let { warning ->
            changed = true
            // Example: 130.0 minus 40 gives 90 and the warning stays; 40.0 minus 20 gives 20,
            // under 25, so the warning is dropped. The same rule is repeated below for every kind.
            liveCurveDistanceM = (liveCurveDistanceM - deltaM).coerceAtLeast(0.0)
            currentCurveWarning = if (liveCurveDistanceM < 25.0) {
                null
            } else {
                warning.copy(distanceMeters = liveCurveDistanceM.toInt())
            }
        }
        currentRoundaboutWarning?.let { warning ->
            changed = true
            liveRoundaboutDistanceM = (liveRoundaboutDistanceM - deltaM).coerceAtLeast(0.0)
            currentRoundaboutWarning = if (liveRoundaboutDistanceM < 25.0) {
                null
            } else {
                warning.copy(distanceMeters = liveRoundaboutDistanceM.toInt())
            }
        }
        currentRoadHazardWarning?.let { warning ->
            changed = true
            liveRoadHazardDistanceM = (liveRoadHazardDistanceM - deltaM).coerceAtLeast(0.0)
            currentRoadHazardWarning = if (liveRoadHazardDistanceM < 25.0) {
                null
            } else {
                warning.copy(distanceMeters = liveRoadHazardDistanceM.toInt())
            }
        }
        currentTrafficLightWarning?.let { warning ->
            changed = true
            liveTrafficLightDistanceM = (liveTrafficLightDistanceM - deltaM).coerceAtLeast(0.0)
            currentTrafficLightWarning = if (liveTrafficLightDistanceM < 25.0) {
                null
            } else {
                warning.copy(distanceMeters = liveTrafficLightDistanceM.toInt())
            }
        }
        currentSpeedCameraWarning?.let { warning ->
            changed = true
            liveSpeedCameraDistanceM = (liveSpeedCameraDistanceM - deltaM).coerceAtLeast(0.0)
            currentSpeedCameraWarning = if (liveSpeedCameraDistanceM < 25.0) {
                null
            } else {
                warning.copy(distanceMeters = liveSpeedCameraDistanceM.toInt())
            }
        }
        currentCrowdHazardWarning?.let { warning ->
            changed = true
            liveCrowdHazardDistanceM = (liveCrowdHazardDistanceM - deltaM).coerceAtLeast(0.0)
            currentCrowdHazardWarning = if (liveCrowdHazardDistanceM < 25.0) {
                null
            } else {
                warning.copy(distanceMeters = liveCrowdHazardDistanceM.toInt())
            }
        }
        if (changed) {
            updateBannerVisibility()
            dispatchAudioAlerts(elapsedMs)
        }
    }

    /**
     * Copies the generation and the fix's fields on the main thread before the background hop,
     * asks the engine only for the wanted kinds, and posts every result back through runMain. The
     * roundabout hint and flag pass through unchanged.
     */
    private fun scheduleHazardQuery(
        location: android.location.Location,
        wantCurve: Boolean,
        wantTrafficLight: Boolean,
        wantRoadHazard: Boolean,
        hintRoundabout: RoundaboutWarning?,
        roundaboutAheadHint: Boolean
    ) {
        // Captured before the hop, so a generation bump made while the worker runs marks this
        // result as stale.
        val querySnapshotGeneration = generation
        val lat = location.latitude
        val lon = location.longitude
        val speed = location.speed.toDouble()
        val bearing = location.bearing.toDouble()
        scheduler.runBackground {
            val curveWarning = if (wantCurve) bridge.getSharpCurveWarning(lat, lon, speed, bearing) else null
            val trafficLightWarning = if (wantTrafficLight) {
                bridge.getTrafficLightWarning(lat, lon, speed, bearing)
            } else {
                null
            }
            val roadHazardWarning = if (wantRoadHazard) {
                bridge.getRoadHazardWarning(lat, lon, speed, bearing)
            } else {
                null
            }
            scheduler.runMain {
                onQueryResult(
                    querySnapshotGeneration,
                    lat,
                    lon,
                    curveWarning,
                    trafficLightWarning,
                    roadHazardWarning,
                    hintRoundabout,
                    roundaboutAheadHint
                )
            }
        }
    }

    /**
     * Clears the in-flight flag first, so even a discarded result lets the next query start. The
     * engine measured from the query's fix, so each distance is reduced by how far the vehicle has
     * moved since. Example: a curve reported at 300 m after a 35 m move becomes 265 m. All four
     * native-backed warnings are replaced wholesale, and a missing one becomes null.
     */
    private fun onQueryResult(
        querySnapshotGeneration: Long,
        lat: Double,
        lon: Double,
        curveWarning: CurveWarning?,
        trafficLightWarning: TrafficLightWarning?,
        roadHazardWarning: RoadHazardWarning?,
        hintRoundabout: RoundaboutWarning?,
        roundaboutAheadHint: Boolean
    ) {
        queryInFlight = false
        if (destroyed || !active || querySnapshotGeneration != generation) return
        if (!isAnyWarningEnabled()) {
            clearWarnings()
            return
        }

        // Uses the same 0.5..150 m band as the tick; outside it, results are used as reported.
        val moved = if (hasLastLocation) {
            distanceMeters(lat, lon, lastLocationLat, lastLocationLon).takeIf { it in 0.5..150.0 } ?: 0.0
        } else 0.0

        if (bridge.isNonMotorizedMasterProfile()) {
            clearWarnings()
            return
        }

        val offroadOrEnduro = bridge.isOffroadOrEnduroMotorcycleProfile()
        // Off-road profiles drop the roundabout here as well, and its live distance is reset from
        // whatever remains.
        val roundaboutAdjusted = hintRoundabout?.let { warning ->
            warning.copy(distanceMeters = (warning.distanceMeters - moved).coerceAtLeast(0.0).toInt())
        }
        currentRoundaboutWarning = roundaboutAdjusted
            ?.takeIf { !offroadOrEnduro && isDisplayableRoundaboutWarning(it) }
        liveRoundaboutDistanceM = currentRoundaboutWarning?.distanceMeters?.toDouble() ?: 0.0

        // Curves are not shown off-road or when a roundabout is ahead.
        val suppressCurve = offroadOrEnduro || roundaboutAheadHint ||
            currentRoundaboutWarning != null || bridge.isRoundaboutAheadWithinHorizon()
        val curveAdjusted = curveWarning?.let { warning ->
            warning.copy(distanceMeters = (warning.distanceMeters - moved).coerceAtLeast(0.0).toInt())
        }
        // A curve survives only with direction 1..4 and 25..350 m after the move adjustment.
        currentCurveWarning = curveAdjusted
            ?.takeIf {
                !suppressCurve &&
                    sharpCurveEnabled &&
                    isDisplayableCurveWarning(it)
            }
        liveCurveDistanceM = currentCurveWarning?.distanceMeters?.toDouble() ?: 0.0

        val trafficLightAdjusted = trafficLightWarning?.let { warning ->
            warning.copy(distanceMeters = (warning.distanceMeters - moved).coerceAtLeast(0.0).toInt())
        }
        // Traffic lights are dropped off-road, when disabled, or outside 25..350 m.
        currentTrafficLightWarning = trafficLightAdjusted
            ?.takeIf { !offroadOrEnduro && trafficLightEnabled && isDisplayableTrafficLightWarning(it) }
        liveTrafficLightDistanceM = currentTrafficLightWarning?.distanceMeters?.toDouble() ?: 0.0

        val roadHazardAdjusted = roadHazardWarning?.let { warning ->
            warning.copy(distanceMeters = (warning.distanceMeters - moved).coerceAtLeast(0.0).toInt())
        }
        // Off-road, only the types accepted by isOffroadAllowedHazard survive, and still only
        // within 25..350 m.
        currentRoadHazardWarning = roadHazardAdjusted
            ?.takeIf {
                roadHazardEnabled &&
                    isDisplayableRoadHazardWarning(it) &&
                    (!offroadOrEnduro || isOffroadAllowedHazard(it))
            }
        liveRoadHazardDistanceM = currentRoadHazardWarning?.distanceMeters?.toDouble() ?: 0.0

        // The banner is drawn first, then audio with a fresh clock reading, since time has passed
        // since the fix that started the query.
        updateBannerVisibility()
        dispatchAudioAlerts(clockMs())
    }

    /**
     * The shown mappings turn type 3 into the railway banner and railway crossing speech, and type
     * 4 into the bad road banner and ford speech.
     */
    private fun isOffroadAllowedHazard(warning: RoadHazardWarning): Boolean =
        warning.type == 4 || warning.type == 3

    /**
     * Hides when inactive or obstructed. Otherwise the banner shows the nearest hazard at 30 m or
     * more, falling back to the nearest of all. Example: a curve at 27 m and a traffic light at
     * 180 m show the traffic light. The distance is rounded to the nearest ten with a floor of 20:
     * 144 gives 140, 145 gives 150, 14 gives 10 and then 20.
     */
    private fun updateBannerVisibility() {
        if (!active) {
            bannerDisplay.hide()
            return
        }
        if (isUiObstructed()) {
            bannerDisplay.hide()
            return
        }
        val hazards = collectActiveHazards()
        val primary = hazards.firstOrNull { it.distanceMeters >= 30 } ?: hazards.firstOrNull()
        if (primary == null) {
            bannerDisplay.hide()
            return
        }
        val bannerDistanceM = ((primary.distanceMeters + 5) / 10 * 10).coerceAtLeast(20)
        when (primary) {
            is HazardCandidate.Roundabout -> bannerDisplay.showRoundabout(bannerDistanceM)
            is HazardCandidate.Curve -> bannerDisplay.showCurve(primary.warning, bannerDistanceM)
            is HazardCandidate.RoadHazard -> bannerDisplay.showRoadHazard(primary.warning, bannerDistanceM)
            is HazardCandidate.TrafficLight -> bannerDisplay.showTrafficLight(bannerDistanceM)
            is HazardCandidate.SpeedCamera -> bannerDisplay.showSpeedCamera(bannerDistanceM)
            is HazardCandidate.CrowdHazard -> bannerDisplay.showCrowdHazard(primary.warning, bannerDistanceM)
        }
    }

    /**
     * Null means the crowd controller is not fed fixes; create sets it to return the banner view's
     * context.
     */
    internal var locationContextProvider: (() -> Context)? = null

    /**
     * Speed cameras and crowd hazards have no flag of their own, so they are processed only while
     * at least one of these three is on.
     */
    private fun isAnyWarningEnabled(): Boolean =
        sharpCurveEnabled || trafficLightEnabled || roadHazardEnabled

    /**
     * Directions outside 1..4 are never displayed, whatever their distance.
     */
    private fun isDisplayableCurveWarning(warning: CurveWarning): Boolean =
        warning.direction in 1..4 && warning.distanceMeters in 25..350

    private fun isDisplayableRoundaboutWarning(warning: RoundaboutWarning): Boolean =
        warning.distanceMeters in 25..450

    /**
     * New when never announced, when 25 s have passed, or when the apex is at least 50 m from the
     * last announced apex. Example: the same apex seen again 10 s later is not new; 30 s later it
     * is, if still within 120..350 m.
     */
    private fun isCurveUnannounced(elapsedMs: Long, warning: CurveWarning): Boolean {
        if (lastCurveAlertElapsedMs == 0L) return true
        if (elapsedMs - lastCurveAlertElapsedMs >= 25_000L) return true
        return distanceMeters(lastApexLat, lastApexLon, warning.apexLat, warning.apexLon) >= 50.0
    }

    /**
     * Speaks only between 120 and 350 m ahead, although the banner shows from 25 m.
     */
    private fun shouldTriggerCurveAudioAlert(elapsedMs: Long, warning: CurveWarning): Boolean {
        if (warning.distanceMeters !in 120..350) return false
        return isCurveUnannounced(elapsedMs, warning)
    }

    private fun isDisplayableTrafficLightWarning(warning: TrafficLightWarning): Boolean =
        warning.distanceMeters in 25..350

    private fun isDisplayableRoadHazardWarning(warning: RoadHazardWarning): Boolean =
        warning.type in 1..5 && warning.distanceMeters in 25..350

    /**
     * A light within 130 m of the last announced one is never new, however much time has passed.
     * From 130 to 250 m away it needs 25 s, and from 250 m it is new at once. Example: 200 m away
     * after 10 s is not new; after 30 s it is.
     */
    private fun isTrafficLightUnannounced(elapsedMs: Long, warning: TrafficLightWarning): Boolean {
        if (lastTrafficLightAlertElapsedMs == 0L) return true
        val movedM = distanceMeters(lastTrafficLightLat, lastTrafficLightLon, warning.lat, warning.lon)
        if (movedM < 130.0) return false
        return elapsedMs - lastTrafficLightAlertElapsedMs >= 25_000L || movedM >= 250.0
    }

    private fun shouldTriggerTrafficLightAudioAlert(elapsedMs: Long, warning: TrafficLightWarning): Boolean {
        if (warning.distanceMeters !in 120..350) return false
        return isTrafficLightUnannounced(elapsedMs, warning)
    }

    /**
     * Any one of these is enough: 35 s passed, a different type, or a position at least 50 m from
     * the last announced one.
     */
    private fun isRoadHazardUnannounced(elapsedMs: Long, warning: RoadHazardWarning): Boolean {
        if (lastRoadHazardAlertElapsedMs == 0L) return true
        if (elapsedMs - lastRoadHazardAlertElapsedMs >= 35_000L) return true
        if (warning.type != lastRoadHazardType) return true
        return distanceMeters(lastRoadHazardLat, lastRoadHazardLon, warning.lat, warning.lon) >= 50.0
    }

    private fun shouldTriggerRoadHazardAudioAlert(elapsedMs: Long, warning: RoadHazardWarning): Boolean {
        if (warning.distanceMeters !in 120..350) return false
        return isRoadHazardUnannounced(elapsedMs, warning)
    }

    /**
     * Positions here are vehicle positions at hint time (see the bridge), so both conditions must
     * hold: at least 150 m driven from the last announcement point and at least 25 s elapsed.
     * Example: 200 m on but only 20 s later is not new.
     */
    private fun isRoundaboutUnannounced(elapsedMs: Long, warning: RoundaboutWarning): Boolean {
        if (lastRoundaboutAlertElapsedMs == 0L) return true
        val movedM = distanceMeters(lastRoundaboutLat, lastRoundaboutLon, warning.lat, warning.lon)
        if (movedM < 150.0) return false
        return elapsedMs - lastRoundaboutAlertElapsedMs >= 25_000L
    }

    private fun shouldTriggerRoundaboutAudioAlert(elapsedMs: Long, warning: RoundaboutWarning): Boolean {
        if (warning.distanceMeters !in 120..350) return false
        return isRoundaboutUnannounced(elapsedMs, warning)
    }

    /**
     * Camera positions are also vehicle positions, so a new camera needs 35 s or at least 250 m
     * from where the last one was announced.
     */
    private fun isSpeedCameraUnannounced(elapsedMs: Long, warning: SpeedCameraWarning): Boolean {
        if (lastSpeedCameraAlertElapsedMs == 0L) return true
        if (elapsedMs - lastSpeedCameraAlertElapsedMs >= 35_000L) return true
        val movedM = distanceMeters(lastSpeedCameraLat, lastSpeedCameraLon, warning.lat, warning.lon)
        return movedM >= 250.0
    }

    /**
     * The window reaches 360 m, so the initial 250 m camera falls inside it.
     */
    private fun shouldTriggerSpeedCameraAudioAlert(elapsedMs: Long, warning: SpeedCameraWarning): Boolean {
        if (warning.distanceMeters !in 120..360) return false
        return isSpeedCameraUnannounced(elapsedMs, warning)
    }

    /**
     * A different non-zero id counts as new only when it is also at least 100 m from the last
     * announced position. Otherwise, including id 0, only 35 s since the last announcement makes
     * it new.
     */
    private fun isCrowdHazardUnannounced(elapsedMs: Long, warning: CrowdHazardWarning): Boolean {
        if (lastCrowdHazardAlertElapsedMs == 0L) return true
        if (warning.id != 0L && warning.id != lastCrowdHazardId) {
            if (distanceMeters(lastCrowdHazardLat, lastCrowdHazardLon, warning.lat, warning.lon) >= 100.0) {
                return true
            }
        }
        return elapsedMs - lastCrowdHazardAlertElapsedMs >= 35_000L
    }

    /**
     * Same 120..360 m window as speed cameras.
     */
    private fun shouldTriggerCrowdHazardAudioAlert(elapsedMs: Long, warning: CrowdHazardWarning): Boolean {
        if (warning.distanceMeters !in 120..360) return false
        return isCrowdHazardUnannounced(elapsedMs, warning)
    }

    /**
     * Resets hasLastLocation, so the next fix moves no distances. The announcement history, the
     * generation and queryInFlight are left alone, so a hazard already spoken stays de-duplicated
     * after a clear.
     */
    private fun clearWarnings() {
        currentCurveWarning = null
        currentTrafficLightWarning = null
        currentRoadHazardWarning = null
        currentRoundaboutWarning = null
        currentSpeedCameraWarning = null
        currentCrowdHazardWarning = null
        liveCurveDistanceM = 0.0
        liveRoundaboutDistanceM = 0.0
        liveRoadHazardDistanceM = 0.0
        liveTrafficLightDistanceM = 0.0
        liveSpeedCameraDistanceM = 0.0
        liveCrowdHazardDistanceM = 0.0
        hasLastLocation = false
        bannerDisplay.hide()
    }

    /**
     * Like the other UI setters, it returns early when unchanged and otherwise just redraws the
     * banner.
     */
    fun setSearchActive(searchActive: Boolean) {
        if (this.searchActive == searchActive) return
        this.searchActive = searchActive
        updateBannerVisibility()
    }

    /**
     * Place page state only affects banner visibility, not audio.
     */
    fun setPlacePageActive(placePageActive: Boolean) {
        if (this.placePageActive == placePageActive) return
        this.placePageActive = placePageActive
        updateBannerVisibility()
    }

    /**
     * Point chooser state only affects banner visibility, not audio.
     */
    fun setPointChooserActive(pointChooserActive: Boolean) {
        if (this.pointChooserActive == pointChooserActive) return
        this.pointChooserActive = pointChooserActive
        updateBannerVisibility()
    }

    /**
     * Any one flag hides the banner.
     */
    private fun isUiObstructed(): Boolean =
        buttonsHidden || searchActive || placePageActive || pointChooserActive

    /**
     * Wraps each warning with a common distance for sorting and picking. The distance is copied
     * when the wrapper is built, so wrappers are created anew on every collect.
     */
    sealed class HazardCandidate(val distanceMeters: Int) {
        class Roundabout(val warning: RoundaboutWarning) : HazardCandidate(warning.distanceMeters)
        class Curve(val warning: CurveWarning) : HazardCandidate(warning.distanceMeters)
        class RoadHazard(val warning: RoadHazardWarning) : HazardCandidate(warning.distanceMeters)
        class TrafficLight(val warning: TrafficLightWarning) : HazardCandidate(warning.distanceMeters)
        class SpeedCamera(val warning: SpeedCameraWarning) : HazardCandidate(warning.distanceMeters)
        class CrowdHazard(val warning: CrowdHazardWarning) : HazardCandidate(warning.distanceMeters)
    }

    /**
     * Sealed, so every implementation has to live in this package and module.
     */
    sealed interface BannerDisplay {
        fun showCurve(warning: CurveWarning, distanceM: Int)
        fun showTrafficLight(distanceM: Int)
        fun showRoundabout(distanceM: Int)
        fun showRoadHazard(warning: RoadHazardWarning, distanceM: Int)
        fun showSpeedCamera(distanceM: Int)
        fun showCrowdHazard(warning: CrowdHazardWarning, distanceM: Int)
        fun hide()
    }

    /**
     * By the mappings in the banner and speech code, direction 1 means left and 2 means right, 3
     * and 4 are S-curves, and anything else falls back to right. Apex coordinates are in degrees.
     */
    data class CurveWarning(
        val direction: Int,
        val distanceMeters: Int,
        val angleDeg: Int,
        val isHairpin: Boolean,
        val apexLat: Double,
        val apexLon: Double
    )

    /**
     * Position is the light's, decoded from the engine's scaled integers.
     */
    data class TrafficLightWarning(
        val distanceMeters: Int,
        val lat: Double,
        val lon: Double
    )

    /**
     * type selects banner and speech; 1..5 are displayable.
     */
    data class RoadHazardWarning(
        val type: Int,
        val distanceMeters: Int,
        val lat: Double,
        val lon: Double
    )

    /**
     * lat and lon hold the vehicle position at hint time, not the roundabout's.
     */
    data class RoundaboutWarning(
        val distanceMeters: Int,
        val lat: Double,
        val lon: Double
    )

    /**
     * Distance starts at a fixed 250 m in the default bridge and then counts down.
     */
    data class SpeedCameraWarning(
        val distanceMeters: Int,
        val lat: Double,
        val lon: Double
    )

    /**
     * id 0 is treated as no id when deciding whether a hazard is new.
     */
    data class CrowdHazardWarning(
        val id: Long,
        val type: LiveCrowdHazardController.CrowdHazardType,
        val distanceMeters: Int,
        val lat: Double,
        val lon: Double,
    )

    /**
     * The three speed-and-bearing lookups run on the background thread; every other method is
     * called from the controller's main-thread paths.
     */
    interface NativeBridge {
        fun isSharpCurveEnabled(): Boolean
        fun getSharpCurveWarning(lat: Double, lon: Double, speed: Double, bearing: Double): CurveWarning?
        fun isTrafficLightEnabled(): Boolean
        fun getTrafficLightWarning(lat: Double, lon: Double, speed: Double, bearing: Double): TrafficLightWarning?
        fun isRoadHazardEnabled(): Boolean
        fun getRoadHazardWarning(lat: Double, lon: Double, speed: Double, bearing: Double): RoadHazardWarning?
        fun getRoundaboutWarning(lat: Double, lon: Double): RoundaboutWarning?
        fun isRoundaboutAheadWithinHorizon(): Boolean
        fun getSpeedCameraWarning(lat: Double, lon: Double): SpeedCameraWarning?
        fun getCrowdHazardWarning(location: android.location.Location): CrowdHazardWarning?
        fun getNextTurnDistanceMeters(): Int?
        fun isTtsSpeaking(): Boolean
        fun isOffroadOrEnduroMotorcycleProfile(): Boolean
        fun isNonMotorizedMasterProfile(): Boolean
    }

    /**
     * Each announcement makes one playBeep call followed by exactly one speak call.
     */
    interface AlertOutput {
        fun playBeep()
        fun speakCurveWarning(warning: CurveWarning)
        fun speakTrafficLightWarning()
        fun speakRoundaboutWarning()
        fun speakRoadHazardWarning(warning: RoadHazardWarning)
        fun speakSpeedCameraWarning()
        fun speakCrowdHazardWarning(warning: CrowdHazardWarning)
        fun speakChainedHazardWarning(first: HazardCandidate, second: HazardCandidate, gapMeters: Int)
    }

    /**
     * runMain and the delayed-post methods have to run tasks on the same thread as
     * onLocationUpdated, since the controller's fields are not synchronized.
     */
    interface Scheduler {
        fun runBackground(task: Runnable)
        fun runMain(task: Runnable)
        fun postDelayedMain(task: Runnable, delayMs: Long)
        fun cancelMain(task: Runnable)
        fun shutdown()
    }

    /**
     * The TextView is always kept gone; alerts are forwarded to the navigation controller's hazard
     * alert instead.
     */
    private class TextViewBannerDisplay(
        private val bannerView: TextView,
        private val navigationControllerProvider: NavigationControllerProvider?,
    ) : BannerDisplay {
        init {
            bannerView.visibility = View.GONE
        }

        /**
         * Directions 3 and 4 are matched before the hairpin check, so the hairpin flag is ignored
         * for them, and every direction other than 1, 3 or 4 shows as a right curve.
         */
        override fun showCurve(warning: CurveWarning, distanceM: Int) {
            bannerView.visibility = View.GONE
            val type = when {
                warning.direction == 3 -> NavigationController.HazardType.SCURVE_LR
                warning.direction == 4 -> NavigationController.HazardType.SCURVE_RL
                warning.isHairpin && warning.direction == 1 ->
                    NavigationController.HazardType.HAIRPIN_LEFT
                warning.isHairpin && warning.direction == 2 ->
                    NavigationController.HazardType.HAIRPIN_RIGHT
                warning.direction == 1 -> NavigationController.HazardType.CURVE_LEFT
                else -> NavigationController.HazardType.CURVE_RIGHT
            }
            navigationControllerProvider?.get()?.setHazardAlert(type, distanceM)
        }

        override fun showTrafficLight(distanceM: Int) {
            bannerView.visibility = View.GONE
            navigationControllerProvider?.get()?.setHazardAlert(
                NavigationController.HazardType.TRAFFIC_LIGHT,
                distanceM,
            )
        }

        override fun showRoundabout(distanceM: Int) {
            bannerView.visibility = View.GONE
            navigationControllerProvider?.get()?.setHazardAlert(
                NavigationController.HazardType.ROUNDABOUT,
                distanceM,
            )
        }

        /**
         * Unknown types clear any shown alert instead of leaving an older one in place.
         */
        override fun showRoadHazard(warning: RoadHazardWarning, distanceM: Int) {
            bannerView.visibility = View.GONE
            val type = when (warning.type) {
                1 -> NavigationController.HazardType.UNPAVED
                2 -> NavigationController.HazardType.BAD_ROAD
                3 -> NavigationController.HazardType.RAILWAY
                4 -> NavigationController.HazardType.BAD_ROAD
                5 -> NavigationController.HazardType.BAD_ROAD
                else -> {
                    navigationControllerProvider?.get()?.clearHazardAlert()
                    return
                }
            }
            navigationControllerProvider?.get()?.setHazardAlert(type, distanceM)
        }

        override fun showSpeedCamera(distanceM: Int) {
            bannerView.visibility = View.GONE
            navigationControllerProvider?.get()?.setHazardAlert(
                NavigationController.HazardType.SPEED_CAMERA,
                distanceM,
            )
        }

        /**
         * The crowd hazard's type supplies its own navigation hazard type.
         */
        override fun showCrowdHazard(warning: CrowdHazardWarning, distanceM: Int) {
            bannerView.visibility = View.GONE
            navigationControllerProvider?.get()?.setHazardAlert(warning.type.navHazardType, distanceM)
        }

        /**
         * Clears both the view and the navigation controller's alert.
         */
        override fun hide() {
            bannerView.visibility = View.GONE
            navigationControllerProvider?.get()?.clearHazardAlert()
        }
    }

    /**
     * The scheduler is shared with the controller and is used here to release tone generators.
     */
    private class AndroidAlertOutput(
        private val bannerView: TextView,
        private val scheduler: Scheduler
    ) : AlertOutput {
        /**
         * A new ToneGenerator is made for each beep at volume 85 on the notification stream, plays
         * for 220 ms and is released 350 ms later, after the tone has ended. A RuntimeException
         * from construction just skips the beep.
         */
        override fun playBeep() {
            try {
                val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 220)
                scheduler.postDelayedMain(
                    Runnable {
                        try {
                            toneGenerator.release()
                        } catch (_: RuntimeException) {
                        }
                    },
                    350L
                )
            } catch (_: RuntimeException) {
            }
        }

        /**
         * Speaks only when the player reports READY_ON; the string comes from the player's
         * localized context, not the view's.
         */
        override fun speakCurveWarning(warning: CurveWarning) {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsResId = when {
                warning.direction == 3 || warning.direction == 4 -> R.string.scurve_ahead_tts
                warning.isHairpin && warning.direction == 1 -> R.string.hairpin_left_tts
                warning.isHairpin && warning.direction == 2 -> R.string.hairpin_right_tts
                warning.direction == 1 -> R.string.sharp_curve_left_tts
                else -> R.string.sharp_curve_right_tts
            }
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)
            TtsPlayer.INSTANCE.speak(ttsContext.getString(ttsResId))
        }

        override fun speakRoundaboutWarning() {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)
            TtsPlayer.INSTANCE.speak(ttsContext.getString(R.string.roundabout_ahead_tts))
        }

        override fun speakTrafficLightWarning() {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)
            TtsPlayer.INSTANCE.speak(ttsContext.getString(R.string.traffic_light_ahead_tts))
        }

        /**
         * Unknown types are silent, matching the banner clearing them.
         */
        override fun speakRoadHazardWarning(warning: RoadHazardWarning) {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsResId = when (warning.type) {
                1 -> R.string.road_hazard_unpaved_tts
                2 -> R.string.road_hazard_rough_pavement_tts
                3 -> R.string.road_hazard_railway_crossing_tts
                4 -> R.string.road_hazard_ford_tts
                5 -> R.string.road_hazard_slippery_bridge_tts
                else -> return
            }
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)
            TtsPlayer.INSTANCE.speak(ttsContext.getString(ttsResId))
        }

        override fun speakSpeedCameraWarning() {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)
            TtsPlayer.INSTANCE.speak(ttsContext.getString(R.string.hazard_speed_camera_tts))
        }

        override fun speakCrowdHazardWarning(warning: CrowdHazardWarning) {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)
            TtsPlayer.INSTANCE.speak(ttsContext.getString(warning.type.ttsRes))
        }

        /**
         * The first hazard's phrase comes from string resources, and the second's from the
         * built-in labels chosen by locale language. Example in English: the first phrase, then ",
         * then in 140 meters traffic light". An unknown road hazard type as first speaks nothing,
         * while as second it gets a generic label.
         */
        override fun speakChainedHazardWarning(
            first: HazardCandidate,
            second: HazardCandidate,
            gapMeters: Int
        ) {
            if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
            val ttsContext = TtsPlayer.getTtsLocalizedContext(bannerView.context)

            val firstResId = when (first) {
                is HazardCandidate.Roundabout -> R.string.roundabout_ahead_tts
                is HazardCandidate.TrafficLight -> R.string.traffic_light_ahead_tts
                is HazardCandidate.SpeedCamera -> R.string.hazard_speed_camera_tts
                is HazardCandidate.CrowdHazard -> first.warning.type.ttsRes
                is HazardCandidate.Curve -> when {
                    first.warning.direction == 3 || first.warning.direction == 4 ->
                        R.string.scurve_ahead_tts
                    first.warning.isHairpin && first.warning.direction == 1 ->
                        R.string.hairpin_left_tts
                    first.warning.isHairpin && first.warning.direction == 2 ->
                        R.string.hairpin_right_tts
                    first.warning.direction == 1 -> R.string.sharp_curve_left_tts
                    else -> R.string.sharp_curve_right_tts
                }
                is HazardCandidate.RoadHazard -> when (first.warning.type) {
                    1 -> R.string.road_hazard_unpaved_tts
                    2 -> R.string.road_hazard_rough_pavement_tts
                    3 -> R.string.road_hazard_railway_crossing_tts
                    4 -> R.string.road_hazard_ford_tts
                    5 -> R.string.road_hazard_slippery_bridge_tts
                    else -> return
                }
            }
            // Strips trailing periods, exclamation marks and spaces, so the comma join reads as
            // one sentence.
            val firstText = ttsContext.getString(firstResId).trimEnd('.', '!', ' ')

            // Takes the first locale of the speech context's configuration, falling back to the
            // default locale.
            val locale = ConfigurationCompat
                .getLocales(ttsContext.resources.configuration)[0]
                ?: Locale.getDefault()
            val lang = locale.language.lowercase(Locale.ROOT)
            // Only these three language codes get the built-in local labels and connective; every
            // other language gets English.
            val isLocalized = lang == "sr" || lang == "hr" || lang == "bs"

            val secondLabel = if (isLocalized) {
                when (second) {
                    is HazardCandidate.Roundabout -> "kružni tok"
                    is HazardCandidate.TrafficLight -> "semafor"
                    is HazardCandidate.SpeedCamera -> "kamera za brzinu"
                    is HazardCandidate.CrowdHazard -> when (second.warning.type) {
                        LiveCrowdHazardController.CrowdHazardType.POLICE_RADAR -> "policijski radar"
                        LiveCrowdHazardController.CrowdHazardType.ACCIDENT -> "saobraćajna nezgoda"
                        LiveCrowdHazardController.CrowdHazardType.ROAD_OBSTACLE -> "prepreka na putu"
                        LiveCrowdHazardController.CrowdHazardType.ROADWORKS -> "radovi na putu"
                        LiveCrowdHazardController.CrowdHazardType.TRAFFIC_JAM -> "gužva u saobraćaju"
                        LiveCrowdHazardController.CrowdHazardType.ROAD_CLOSED -> "zatvoren put"
                        LiveCrowdHazardController.CrowdHazardType.WILDFIRE_SMOKE -> "požar i dim"
                        LiveCrowdHazardController.CrowdHazardType.SEVERE_WIND_MOTO_BAN -> "\ud83d\udca8 Bura / Wind Ban"
                    }
                    is HazardCandidate.Curve -> when {
                        second.warning.direction == 3 || second.warning.direction == 4 -> "S krivina"
                        second.warning.isHairpin && second.warning.direction == 1 -> "oštra lakat krivina levo"
                        second.warning.isHairpin && second.warning.direction == 2 -> "oštra lakat krivina desno"
                        second.warning.direction == 1 -> "oštra krivina levo"
                        else -> "oštra krivina desno"
                    }
                    is HazardCandidate.RoadHazard -> when (second.warning.type) {
                        1 -> "makadam"
                        2 -> "loš kolovoz"
                        3 -> "pružni prelaz"
                        4 -> "vodeni prelaz"
                        5 -> "klizav most"
                        else -> "opasnost na putu"
                    }
                }
            } else {
                when (second) {
                    is HazardCandidate.Roundabout -> "roundabout"
                    is HazardCandidate.TrafficLight -> "traffic light"
                    is HazardCandidate.SpeedCamera -> "speed camera"
                    is HazardCandidate.CrowdHazard -> when (second.warning.type) {
                        LiveCrowdHazardController.CrowdHazardType.POLICE_RADAR -> "police radar"
                        LiveCrowdHazardController.CrowdHazardType.ACCIDENT -> "accident"
                        LiveCrowdHazardController.CrowdHazardType.ROAD_OBSTACLE -> "road obstacle"
                        LiveCrowdHazardController.CrowdHazardType.ROADWORKS -> "roadworks"
                        LiveCrowdHazardController.CrowdHazardType.TRAFFIC_JAM -> "traffic jam"
                        LiveCrowdHazardController.CrowdHazardType.ROAD_CLOSED -> "road closed"
                        LiveCrowdHazardController.CrowdHazardType.WILDFIRE_SMOKE -> "wildfire smoke"
                        LiveCrowdHazardController.CrowdHazardType.SEVERE_WIND_MOTO_BAN -> "\ud83d\udca8 Bura / Wind Ban"
                    }
                    is HazardCandidate.Curve -> when {
                        second.warning.direction == 3 || second.warning.direction == 4 -> "S-curve"
                        second.warning.isHairpin && second.warning.direction == 1 -> "hairpin turn left"
                        second.warning.isHairpin && second.warning.direction == 2 -> "hairpin turn right"
                        second.warning.direction == 1 -> "sharp curve left"
                        else -> "sharp curve right"
                    }
                    is HazardCandidate.RoadHazard -> when (second.warning.type) {
                        1 -> "unpaved road"
                        2 -> "rough road"
                        3 -> "railway crossing"
                        4 -> "water crossing"
                        5 -> "slippery bridge"
                        else -> "road hazard"
                    }
                }
            }

            val message = if (isLocalized) {
                "$firstText, a zatim za $gapMeters metara $secondLabel"
            } else {
                "$firstText, then in $gapMeters meters $secondLabel"
            }
            TtsPlayer.INSTANCE.speak(message)
        }
    }

    /**
     * A single daemon worker runs queries one at a time in submission order and does not keep the
     * process alive.
     */
    private class DefaultScheduler : Scheduler {
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SharpCurveWarning").apply { isDaemon = true }
        }
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Tasks submitted after shutdown are dropped silently.
         */
        override fun runBackground(task: Runnable) {
            try {
                executor.execute(task)
            } catch (_: RejectedExecutionException) {
            }
        }

        /**
         * Runs inline when already on the main looper, so a result can be applied before this call
         * returns; otherwise it posts.
         */
        override fun runMain(task: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run()
            } else {
                mainHandler.post(task)
            }
        }

        override fun postDelayedMain(task: Runnable, delayMs: Long) {
            mainHandler.postDelayed(task, delayMs)
        }

        override fun cancelMain(task: Runnable) {
            mainHandler.removeCallbacks(task)
        }

        /**
         * Interrupts a running task and discards queued ones.
         */
        override fun shutdown() {
            executor.shutdownNow()
        }
    }

    companion object {
        @JvmStatic
        fun isEnabled(context: Context): Boolean =
            Framework.nativeIsSharpCurveWarningEnabled() ||
                Framework.nativeIsTrafficLightWarningEnabled() ||
                Framework.nativeIsRoadHazardWarningEnabled()

        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            Framework.nativeSetSharpCurveWarningEnabled(enabled)
            Framework.nativeSetTrafficLightWarningEnabled(enabled)
            Framework.nativeSetRoadHazardWarningEnabled(enabled)
        }

        @JvmStatic
        fun create(
            bannerView: TextView,
            navigationControllerProvider: NavigationControllerProvider?,
        ): SharpCurveWarningController {
            bannerView.visibility = View.GONE
            val scheduler = DefaultScheduler()
            return SharpCurveWarningController(
                bannerDisplay = TextViewBannerDisplay(bannerView, navigationControllerProvider),
                alertOutput = AndroidAlertOutput(bannerView = bannerView, scheduler = scheduler),
                bridge = DefaultNativeBridge(bannerView.context.applicationContext),
                clockMs = { SystemClock.elapsedRealtime() },
                scheduler = scheduler
            ).also { it.locationContextProvider = { bannerView.context } }
        }

        // Great-circle (haversine) distance in meters.
        internal fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius. Example: one degree of latitude apart gives about 111_195 m.
            val earthRadiusM = 6_371_000.0
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val deltaLambda = Math.toRadians(lon2 - lon1)
            // a is the haversine term and stays within 0..1 up to rounding.
            val a = sin((phi2 - phi1) / 2.0).let { it * it } +
                cos(phi1) * cos(phi2) * sin(deltaLambda / 2.0).let { it * it }
            // The clamp keeps rounding that pushes a slightly above 1 from producing a NaN square
            // root.
            val c = 2.0 * atan2(sqrt(a), sqrt((1.0 - a).coerceAtLeast(0.0)))
            return c * earthRadiusM
        }
    }
}
