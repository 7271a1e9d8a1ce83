/*
 * Starts track recording from a widget tap without showing any UI of its own. onCreate tries to
 * start the recording service directly. If that fails, it opens MwmActivity with the
 * start_track_recording extra so the main app can handle it. The activity finishes itself in both
 * cases. createPendingIntent builds the intent that the widget's start button fires.
 */
package app.quadetix.widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.quadetix.MwmActivity
import app.quadetix.MwmApplication
import app.quadetix.location.TrackRecordingService
import app.quadetix.sdk.location.LocationUtils
import app.quadetix.sdk.util.log.Logger
import java.io.IOException

class TrackRecordingStartActivity : Activity()
{
  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    if (!startTrackRecording())
    {
      Intent(this, MwmActivity::class.java)
          .putExtra("start_track_recording", true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .let { startActivity(it) }
    }
    finish()
  }

  private fun startTrackRecording(): Boolean
  {
    // Missing fine location permission or disabled location services make this return false, so
    // onCreate falls back to the main activity.
    if (!LocationUtils.checkFineLocationPermission(this) ||
        !LocationUtils.areLocationServicesTurnedOn(this))
      return false
    val app = MwmApplication.from(this)
    // The platform and core are initialized only if not already done; an IOException is logged and
    // treated as failure, which again triggers the fallback.
    if (!app.quadeTix.arePlatformAndCoreInitialized())
    {
      try
      {
        app.initQuadeTix()
      }
      catch (e: IOException)
      {
        Logger.e(TAG, "Failed to initialize the app", e)
        return false
      }
    }
    TrackRecordingService.startForegroundService(this)
    return true
  }

  companion object
  {
    val TAG: String = TrackRecordingStartActivity::class.java.simpleName
    fun createPendingIntent(context: Context): PendingIntent
    {
      val intent = Intent(context, TrackRecordingStartActivity::class.java)
      val updateFlags = PendingIntent.FLAG_UPDATE_CURRENT or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
      // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0. FLAG_IMMUTABLE is only
      // available from API 23.
      return PendingIntent.getActivity(context, 0 , intent, updateFlags)
    }
  }
}
