/*
 * Renders the home-screen track recording widget from the recording service's live state. update()
 * stamps the time the statistics were taken and then calls render. render does nothing when no
 * widgets exist, and pushes idle views when nothing is recording. Otherwise it builds content and
 * uses TrackRecordingWidgetContent to throttle pushes, so a ticking widget is refreshed at most
 * once per tick interval. Deferred refreshes go to a single pending main-thread callback. All
 * state lives in the companion object and is shared by every widget instance. On API 31+ the views
 * get a compact variant without header and stats.
 */
package app.quadetix.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import app.quadetix.MwmActivity
import app.quadetix.R
import app.quadetix.location.TrackRecordingService
import app.quadetix.sdk.Framework
import app.quadetix.sdk.bookmarks.data.TrackStatistics
import app.quadetix.sdk.util.StringUtils

class TrackRecordingWidget : AppWidgetProvider()
{
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray)
  {
    // Requires rendering even without changes.
    render(context, true)
  }

  override fun onEnabled(context: Context)
  {
    // The system calls onEnabled for the first widget added and onDisabled for the last one
    // removed, which keeps hasWidgets current after render's lazy initialization.
    hasWidgets = true
  }

  override fun onDisabled(context: Context)
  {
    hasWidgets = false
  }

  companion object
  {
    private val IDLE_TEXTS = TrackRecordingWidgetContent.Texts("—", "—", "—", "—", "—")
    private val COMPACT_SIZE = SizeF(250f, 110f)
    private val FULL_SIZE = SizeF(250f, 180f)
    private val mainHandler = Handler(Looper.getMainLooper())
    // Null means not yet known; render fills it from AppWidgetManager on first use.
    private var hasWidgets: Boolean? = null
    // Holds the last content pushed while recording. It is reset to null when idle, so the first
    // render of the next recording is never throttled.
    private var lastContent: TrackRecordingWidgetContent? = null
    // Elapsed-realtime moment of the last update() call, used as the reference point for the
    // chronometer base.
    private var statisticsTimeMs: Long = 0
    // Ensures at most one delayed render is pending at a time.
    private var updateScheduled = false

    private fun scheduleUpdate(context: Context, delayMs: Long)
    {
      // A request made while a render is pending is dropped, even if its delay is shorter; the
      // pending render recomputes everything from current state anyway.
      if (updateScheduled) return
      updateScheduled = true
      // The delayed callback holds only the application context.
      val appContext = context.applicationContext
      mainHandler.postDelayed({
        updateScheduled = false
        render(appContext)
      }, delayMs)
    }

    @JvmStatic
    fun update(context: Context)
    {
      // Only update() refreshes statisticsTimeMs; scheduled and forced renders reuse the stamp
      // from the last update() call.
      statisticsTimeMs = SystemClock.elapsedRealtime()
      render(context)
    }

    private fun render(context: Context, force: Boolean = false)
    {
      val manager = AppWidgetManager.getInstance(context) ?: return
      val componentName = ComponentName(context, TrackRecordingWidget::class.java)
      if (hasWidgets == null)
      {
        // 'No widgets => don't update' optimization relies on the hasWidgets field.
        // It's initialized lazily on the first widget updates and then maintained in onEnabled()/onDisabled().
        hasWidgets = manager.getAppWidgetIds(componentName).isNotEmpty()
      }
      if (hasWidgets != true) return

      val views = if (TrackRecordingService.isRecording().value == true)
      {
        // Recording
        val statistics = TrackRecordingService.getStatistics().value
        val updatedAtMs = SystemClock.elapsedRealtime()
        // Example: last content created at 100000 ms, still ticking, same elevation mode. A render
        // at 104000 ms gets 6000 and is deferred by 6 s. If the ticking state or elevation mode
        // changed, the result is 0 and the render happens now.
        val nextContentUpdateMs = TrackRecordingWidgetContent.nextUpdateDelayMs(lastContent, statistics?.duration ?: 0.0,
          statistics?.hasElevationInfo() ?: false, updatedAtMs)
        // force bypasses both the throttle and the unchanged-content check below.
        if (!force && nextContentUpdateMs > 0)
        {
          scheduleUpdate(context, nextContentUpdateMs)
          return
        }
        val content = createContent(context, statistics, updatedAtMs)
        // Only a change in ticking state or texts triggers a push; a new chronometer base alone
        // does not.
        if (!force && !content.needsPush(lastContent))
          return
        lastContent = content
        createRecordingViews(context, content)
      }
      else
      {
        // Idle
        lastContent = null
        // Idle views are pushed on every render, with no throttling.
        createIdleViews(context)
      }

      // Updating by the provider's ComponentName sends the same views to all of its widget
      // instances.
      manager.updateAppWidget(componentName, withCompactLayout(views))
    }

    private fun createContent(
      context: Context,
      statistics: TrackStatistics?,
      updatedAtMs: Long
    ): TrackRecordingWidgetContent
    {
      val distance = StringUtils.nativeFormatDistance(statistics?.length ?: 0.0).toString(context)
      // Without elevation info, the elevation fields keep the idle dashes. showElevation stays
      // true, so the stats row still shows, with dashes and a real distance.
      val texts = if (statistics?.hasElevationInfo() == true)
        TrackRecordingWidgetContent.Texts(
          distance,
          formatAltitude(statistics.ascent.toInt()),
          formatAltitude(statistics.descent.toInt()),
          formatAltitude(statistics.maxElevation),
          formatAltitude(statistics.minElevation)
        )
      else
        IDLE_TEXTS.copy(distance = distance)
      // duration is in seconds; create turns it into a chronometer base relative to
      // statisticsTimeMs.
      return TrackRecordingWidgetContent.create(texts, statistics?.duration ?: 0.0, statistics?.hasElevationInfo() == true,
        statisticsTimeMs, updatedAtMs)
    }

    private fun createIdleViews(context: Context): RemoteViews
    {
      val views = createViews(context, false)
      val elapsedRealtime = SystemClock.elapsedRealtime()
      // The chronometer is stopped at the current time, then setStoppedTime sets its text to zero
      // elapsed time.
      views.setChronometer(R.id.chronometer, elapsedRealtime, null, false)
      setStoppedTime(views)
      setTexts(views, IDLE_TEXTS)

      // The start tap goes through TrackRecordingStartActivity, which starts the service or falls
      // back to the main activity.
      views.setOnClickPendingIntent(R.id.start, TrackRecordingStartActivity.createPendingIntent(context))

      views.setOnClickPendingIntent(R.id.widget_root, TrackRecordingService.createContentPendingIntent(context))
      return views
    }

    private fun createRecordingViews(context: Context, content: TrackRecordingWidgetContent): RemoteViews
    {
      val views = createViews(context, true)
      views.setChronometer(R.id.chronometer, content.chronometerBase, null, content.isTicking)
      if (!content.isTicking)
        // A non-ticking chronometer shows zero instead of a value derived from its base.
        setStoppedTime(views)
      setTexts(views, content.texts)
      val finishIntent = createFinishPendingIntent(context)
      views.setOnClickPendingIntent(R.id.finish, finishIntent)

      // While recording, tapping elsewhere on the widget opens the app; only the finish button ends
      // the recording.
      views.setOnClickPendingIntent(R.id.widget_root, TrackRecordingService.createContentPendingIntent(context))
      return views
    }

    private fun setTexts(views: RemoteViews, texts: TrackRecordingWidgetContent.Texts)
    {
      views.setTextViewText(R.id.distance, texts.distance)
      views.setViewVisibility(R.id.stats, if (texts.showElevation) View.VISIBLE else View.GONE)
      if (!texts.showElevation) return
      views.setTextViewText(R.id.ascent, texts.ascent)
      views.setTextViewText(R.id.descent, texts.descent)
      views.setTextViewText(R.id.max_elevation, texts.maxElevation)
      views.setTextViewText(R.id.min_elevation, texts.minElevation)
    }

    private fun createViews(context: Context, recording: Boolean): RemoteViews
    {
      val views = RemoteViews(context.packageName, R.layout.widget_track_recording)
      // While recording, the recording title and finish button take the place of the idle title and
      // start button.
      views.setViewVisibility(R.id.title_idle, if (recording) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.title_recording, if (recording) View.VISIBLE else View.GONE)
      views.setViewVisibility(R.id.start, if (recording) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.finish, if (recording) View.VISIBLE else View.GONE)
      return views
    }

    private fun withCompactLayout(full: RemoteViews): RemoteViews
    {
      // Size-mapped RemoteViews exist only from API 31; older hosts get the full layout at every
      // size.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        return full
      // Hide header and stats on small sizes.
      val compact = RemoteViews(full)
      compact.setViewVisibility(R.id.header, View.GONE)
      compact.setViewVisibility(R.id.stats, View.GONE)
      // The host chooses between the two variants according to the widget's current size.
      return RemoteViews(mapOf(
        COMPACT_SIZE to compact,
        FULL_SIZE to full
      ))
    }

    private fun setStoppedTime(views: RemoteViews)
    {
      views.setTextViewText(R.id.chronometer, DateUtils.formatElapsedTime(0))
    }

    private fun formatAltitude(altitude: Int): String = Framework.nativeFormatAltitude(altitude)

    private fun createFinishPendingIntent(context: Context): PendingIntent
    {
      val updateFlags = PendingIntent.FLAG_UPDATE_CURRENT or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
      val intent = Intent(context, MwmActivity::class.java)
        .putExtra("finish_track_recording", true)
      // Opens MwmActivity with the finish_track_recording extra. Request code 1 with
      // FLAG_UPDATE_CURRENT reuses one PendingIntent for it.
      return PendingIntent.getActivity(context, 1, intent, updateFlags)
    }
  }
}
