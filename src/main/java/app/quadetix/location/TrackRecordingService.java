/*
 * Runs track recording as a foreground location service and publishes its progress through two
 * static LiveData values. startForegroundService leads to onStartCommand, which posts the ongoing
 * notification. On the first start only, it also starts the native recorder, registers as a
 * LocationHelper listener and resets the statistics. Each fix then grows the TrackStatistics and
 * refreshes the widget. stopService leads to onDestroy, which unregisters the listener, stops the
 * native recorder and publishes false.
 */
package app.quadetix.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.TrackStatistics;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.location.TrackRecorder;
import app.quadetix.widget.TrackRecordingWidget;

/**
 * Records the rider's track in the foreground. While it runs, the engine's track recorder records each fix that
 * LocationHelper hands on, and the statistics of those fixes are published with the recording state; when it
 * stops, the recording becomes a saved track.
 */
public class TrackRecordingService extends Service implements LocationListener
{
  private static final String CHANNEL_ID = "track_recording";
  private static final int NOTIFICATION_ID = 1;

  /**
   * These are static, so callers observe the recording without binding, since onBind returns null.
   * They outlive each service instance, which is why onStartCommand resets the statistics at each
   * new recording.
   */
  private static final MutableLiveData<Boolean> sRecording = new MutableLiveData<>(false);
  private static final MutableLiveData<TrackStatistics> sStatistics = new MutableLiveData<>();

  /**
   * Stops a repeated onStartCommand on the running service from starting the recorder and adding
   * the listener a second time. onDestroy reads it so it tears down only what was set up.
   */
  private boolean mRecording;

  @NonNull
  public static LiveData<Boolean> isRecording()
  {
    return sRecording;
  }

  /** The statistics of the current recording; null before its first fix. */
  @NonNull
  public static LiveData<TrackStatistics> getStatistics()
  {
    return sStatistics;
  }

  public static void startForegroundService(@NonNull Context context)
  {
    ContextCompat.startForegroundService(context, new Intent(context, TrackRecordingService.class));
  }

  /** Ends the recording: the service stops and saves the track. */
  public static void stopService(@NonNull Context context)
  {
    context.stopService(new Intent(context, TrackRecordingService.class));
  }

  /** Opens the map screen. */
  @NonNull
  public static PendingIntent createContentPendingIntent(@NonNull Context context)
  {
    // SINGLE_TOP reuses the map activity when it is already on top instead of stacking a new one.
    // Request code 2 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this intent and
    // refreshes its extras.
    Intent intent = new Intent(context, MwmActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, 2, intent,
                                     PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId)
  {
    NotificationManagerCompat.from(this).createNotificationChannel(
        new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(getString(R.string.track_recording)).build());
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_track_recording_on)
        .setContentTitle(getString(R.string.track_recording_title))
        .setContentIntent(createContentPendingIntent(this))
        .setOngoing(true)
        .build();
    // A service started through startForegroundService must call startForeground soon after, so
    // this runs on every command, even a repeated one. The location type lets the service keep
    // receiving fixes in the foreground.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    if (!mRecording)
    {
      mRecording = true;
      TrackRecorder.nativeStartTrackRecording();
      LocationHelper helper = MwmApplication.from(this).getLocationHelper();
      helper.addListener(this);
      helper.start();
      // Statistics are cleared before the new state is published, so observers see null rather
      // than the last recording's numbers until the first fix arrives.
      sStatistics.setValue(null);
      sRecording.setValue(true);
      TrackRecordingWidget.update(this);
    }
    // With START_NOT_STICKY, the system does not recreate the service if the process is killed, so
    // a recording does not resume on its own.
    return START_NOT_STICKY;
  }

  @Override
  public void onLocationUpdated(@NonNull Location location)
  {
    // The first fix of a recording creates the statistics, and later fixes are added to the same
    // object. That object is then set again so observers are notified each time.
    TrackStatistics statistics = sStatistics.getValue();
    if (statistics == null)
      statistics = new TrackStatistics(location);
    else
      statistics.add(location);
    sStatistics.setValue(statistics);
    TrackRecordingWidget.update(this);
  }

  @Override
  public void onDestroy()
  {
    if (mRecording)
    {
      mRecording = false;
      // The listener is removed before the native recorder stops, so no further fix reaches
      // onLocationUpdated once recording has ended.
      MwmApplication.from(this).getLocationHelper().removeListener(this);
      TrackRecorder.nativeStopTrackRecording();
      sRecording.setValue(false);
      TrackRecordingWidget.update(this);
    }
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
