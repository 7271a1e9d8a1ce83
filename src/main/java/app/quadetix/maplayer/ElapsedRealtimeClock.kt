/*
 * Returns the current time in milliseconds from SystemClock.elapsedRealtime each time it is
 * invoked.
 */
package app.quadetix.maplayer

import android.os.SystemClock

object ElapsedRealtimeClock : () -> Long {
  override fun invoke(): Long = SystemClock.elapsedRealtime()
}
