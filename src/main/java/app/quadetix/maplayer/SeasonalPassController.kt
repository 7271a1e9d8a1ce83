/*
 * Decides whether to warn about a possibly closed high pass after a motorcycle or vehicle route is
 * built during the winter season. A request checks the config flag and the date, then bumps a
 * generation counter. It runs the analyzer on a background executor and returns to the main
 * thread, where a stale result or one arriving after destroy is dropped. The collaborators are
 * interfaces, and create wires the Android and native defaults. The native pipe-separated result
 * becomes a SeasonalPassWarning, shown as a snackbar or toast and spoken when text-to-speech is
 * ready.
 */
package app.quadetix.maplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import app.quadetix.R
import app.quadetix.sdk.Framework
import app.quadetix.sdk.Router
import app.quadetix.sdk.sound.TtsPlayer
import app.quadetix.sdk.util.Config
import app.quadetix.util.Utils
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class SeasonalPassController(
  private val configProvider: ConfigProvider,
  private val dateProvider: DateProvider,
  private val routeSeasonalAnalyzer: RouteSeasonalAnalyzer,
  private val taskExecutor: TaskExecutor,
  private val alertOutput: AlertOutput,
) {
  interface AnchorViewProvider {
    val anchorView: View?
  }

  data class SeasonalPassWarning(
    val maxAltitudeMeters: Int,
    val passDistanceFromStartKm: Double,
    val passName: String,
    val passLat: Double,
    val passLon: Double,
  )

  data class CalendarDate(val month1To12: Int, val dayOfMonth: Int)

  private var destroyed = false
  /**
   * Set only when a result for the current generation is accepted; it lets onNavigationStarted
   * skip repeating the analysis.
   */
  private var analyzedCurrentRoute = false
  // Bumped on every new request; results of older requests are dropped.
  private var requestGeneration: Long = 0

  fun onRouteBuilt(type: Router) {
    // These early returns leave the generation and the flag untouched, so an earlier accepted
    // result for the same route still counts.
    if (destroyed || !isSupportedRouter(type) || !configProvider.isSeasonalPassWarningEnabled()) {
      return
    }

    val today = dateProvider.currentDate()
    if (!isWinterPassSeason(today.month1To12, today.dayOfMonth)) {
      return
    }

    // Cleared before the request, so navigation start retries if this result is dropped or never
    // arrives.
    analyzedCurrentRoute = false
    // The callback compares this captured value to detect a newer build, onRouteCleared or destroy
    // since the request.
    val generation = ++requestGeneration
    taskExecutor.executeBackground {
      val warning = routeSeasonalAnalyzer.checkActiveRouteSeasonalClosure(SEASONAL_ALT_THRESHOLD_METERS)
      taskExecutor.executeMain {
        if (destroyed || generation != requestGeneration) {
          return@executeMain
        }
        analyzedCurrentRoute = true
        // The threshold is checked again, so a returned 1400 m pass is ignored; the distance is
        // rounded, so 12.5 km is shown as 13.
        if (warning != null && warning.maxAltitudeMeters >= SEASONAL_ALT_THRESHOLD_METERS) {
          alertOutput.showSeasonalClosureWarning(
            warning.passName,
            warning.maxAltitudeMeters,
            warning.passDistanceFromStartKm.roundToInt(),
          )
        }
      }
    }
  }

  fun onNavigationStarted(type: Router) {
    // Reruns the build path only when no result was accepted for the current route; that path
    // still applies the router, config and season checks.
    if (destroyed || analyzedCurrentRoute) return
    onRouteBuilt(type)
  }

  fun onRouteCleared() {
    // Invalidates any analysis still in flight, so its result is not shown.
    requestGeneration++
    analyzedCurrentRoute = false
  }

  fun destroy() {
    destroyed = true
    // Bumping the generation drops callbacks that are already queued; after shutdown the default
    // executor ignores new background work.
    requestGeneration++
    taskExecutor.shutdown()
  }

  fun isSupportedRouter(type: Router): Boolean = type == Router.Motorcycle || type == Router.Vehicle

  fun interface AlertOutput {
    fun showSeasonalClosureWarning(passName: String, maxAltitudeMeters: Int, distanceKm: Int)
  }

  fun interface ConfigProvider {
    fun isSeasonalPassWarningEnabled(): Boolean
  }

  fun interface DateProvider {
    fun currentDate(): CalendarDate
  }

  fun interface RouteSeasonalAnalyzer {
    fun checkActiveRouteSeasonalClosure(thresholdMeters: Int): SeasonalPassWarning?
  }

  interface TaskExecutor {
    fun executeBackground(runnable: () -> Unit)

    fun executeMain(runnable: () -> Unit)

    fun shutdown()
  }

  private class DefaultConfigProvider : ConfigProvider {
    override fun isSeasonalPassWarningEnabled(): Boolean = Config.isSeasonalPassWarningEnabled()
  }

  private class SystemDateProvider : DateProvider {
    /**
     * Calendar.MONTH is zero-based, so adding one gives 1 to 12.
     */
    override fun currentDate(): CalendarDate =
      Calendar.getInstance().let { CalendarDate(it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH)) }
  }

  private class NativeRouteSeasonalAnalyzer : RouteSeasonalAnalyzer {
    override fun checkActiveRouteSeasonalClosure(thresholdMeters: Int): SeasonalPassWarning? {
      val result = Framework.nativeCheckActiveRouteSeasonalClosure(thresholdMeters)
      return parseNativeResult(result)
    }
  }

  private class DefaultTaskExecutor : TaskExecutor {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs analyses one at a time in submission order and does not keep the
     * process alive.
     */
    private val executor: ExecutorService =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SeasonalClosureAnalyzer").apply { isDaemon = true }
      }

    override fun executeBackground(runnable: () -> Unit) {
      // Work submitted after shutdown is skipped instead of letting execute throw
      // RejectedExecutionException.
      if (!executor.isShutdown) {
        executor.execute(runnable)
      }
    }

    override fun executeMain(runnable: () -> Unit) {
      mainHandler.post(runnable)
    }

    override fun shutdown() {
      // A null token removes every pending callback on this handler; shutdownNow also interrupts a
      // running analysis.
      mainHandler.removeCallbacksAndMessages(null)
      executor.shutdownNow()
    }
  }

  private class AndroidAlertOutput(context: Context, private val anchorViewProvider: AnchorViewProvider) : AlertOutput {
    /**
     * The application context is used so the alert does not hold the passed-in context.
     */
    private val appContext = context.applicationContext

    override fun showSeasonalClosureWarning(passName: String, maxAltitudeMeters: Int, distanceKm: Int) {
      val name = passName.ifBlank { appContext.getString(R.string.seasonal_pass_fallback_name) }
      val msg = appContext.getString(R.string.seasonal_pass_closure_warning, name, maxAltitudeMeters, distanceKm)

      // A snackbar is shown when an anchor view exists; otherwise a long toast is shown.
      anchorViewProvider.anchorView?.let { Utils.showSnackbar(it, msg) }
        ?: Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show()

      // The spoken text is rebuilt with the TTS-localized context, so it can differ in language
      // from the on-screen message.
      speakAlert { ctx ->
        ctx.getString(R.string.seasonal_pass_closure_warning, passName.ifBlank {
          ctx.getString(R.string.seasonal_pass_fallback_name)
        }, maxAltitudeMeters, distanceKm)
      }
    }

    private fun speakAlert(buildAnnouncement: (Context) -> String) {
      // Nothing is spoken unless the player state is READY_ON.
      if (TtsPlayer.getState() != TtsPlayer.State.READY_ON) return
      val ttsContext = TtsPlayer.getTtsLocalizedContext(appContext)
      // The leading snowflake emoji is not meant to be spoken.
      val spokenText =
        buildAnnouncement(ttsContext)
          .removePrefix("\u2744\uFE0F")
          .trim()
      if (spokenText.isNotEmpty()) {
        TtsPlayer.INSTANCE.speak(spokenText)
      }
    }
  }
  companion object {
    private const val SEASONAL_ALT_THRESHOLD_METERS = 1500

    private val WINTER_FULL_MONTHS = setOf(11, 12, 1, 2, 3, 4)

    @JvmStatic
    fun create(context: Context, anchorViewProvider: AnchorViewProvider): SeasonalPassController =
      SeasonalPassController(DefaultConfigProvider(), SystemDateProvider(), NativeRouteSeasonalAnalyzer(),
        DefaultTaskExecutor(), AndroidAlertOutput(context, anchorViewProvider))

    /**
     * For example, May 20 is in season, May 21 is not, and October 31 is not.
     */
    fun isWinterPassSeason(month1To12: Int, dayOfMonth: Int): Boolean =
      month1To12 in WINTER_FULL_MONTHS || (month1To12 == 5 && dayOfMonth in 1..20)

    /**
     * Expects altitude|distanceKm|name|lat|lon, for example 2100|12.5|X|46.5|8.4. Extra fields are
     * ignored, and a blank input or an unparsable number gives null.
     */
    internal fun parseNativeResult(result: String?): SeasonalPassWarning? {
      if (result.isNullOrBlank()) return null
      val parts = result.split('|')
      if (parts.size < 5) return null
      return SeasonalPassWarning(
        maxAltitudeMeters = parts[0].toIntOrNull() ?: return null,
        passDistanceFromStartKm = parts[1].toDoubleOrNull() ?: return null,
        passName = parts[2].trim(),
        passLat = parts[3].toDoubleOrNull() ?: return null,
        passLon = parts[4].toDoubleOrNull() ?: return null,
      )
    }
  }
}
