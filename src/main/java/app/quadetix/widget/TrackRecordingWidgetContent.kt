/*
 * An immutable snapshot of what the track recording widget shows, plus the rules for when it must
 * be pushed again. needsPush compares content by texts and ticking state only. nextUpdateDelayMs
 * returns how long a ticking widget must wait before its next render.
 */
package app.quadetix.widget

internal data class TrackRecordingWidgetContent(
  val texts: Texts,
  val chronometerBase: Long,
  val isTicking: Boolean,
  val hasElevation: Boolean,
  val createdAtMs: Long,
)
{
  data class Texts(
    val distance: String,
    val ascent: String,
    val descent: String,
    val maxElevation: String,
    val minElevation: String,
    val showElevation: Boolean = true
  )

  /**
   * chronometerBase and createdAtMs are ignored, so a ticking chronometer is not pushed again just
   * because time passed.
   */
  fun needsPush(last: TrackRecordingWidgetContent?): Boolean =
    last == null || isTicking != last.isTicking || texts != last.texts

  companion object
  {
    /** Minimal interval between content updates of a ticking widget. */
    private const val TICK_INTERVAL_MS = 10_000L

    fun create(texts: Texts, duration: Double, hasElevation: Boolean, statisticsTimeMs: Long, createdAtMs: Long): TrackRecordingWidgetContent =
      TrackRecordingWidgetContent(
        texts = texts,
        chronometerBase = statisticsTimeMs - (duration * 1000).toLong(),
        isTicking = duration > 0.0,
        hasElevation = hasElevation,
        createdAtMs = createdAtMs,
      )

    fun nextUpdateDelayMs(last: TrackRecordingWidgetContent?, duration: Double, hasElevation: Boolean, updatedAtMs: Long): Long =
      if (last == null || last.isTicking != (duration > 0.0) || last.hasElevation != hasElevation)
        0L
      else
        (last.createdAtMs + TICK_INTERVAL_MS - updatedAtMs).coerceAtLeast(0L)
  }
}
