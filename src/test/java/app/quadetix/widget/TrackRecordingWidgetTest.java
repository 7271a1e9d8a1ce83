/*
 * Exercises the track-recording home-screen widget on Robolectric. A shadow AppWidgetManager
 * records every RemoteViews pushed by provider, and show() applies the latest ones at a chosen
 * size, as a host would. Each test starts from an enabled provider with one widget and location
 * permission. TrackRecordingService is then driven with simulated GPS fixes and MapScreen.idle.
 * The tests check the idle and recording contents, the start and finish buttons, the fallback
 * without permission, the ten-second refresh limit and the compact size.
 */
package app.quadetix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.location.TrackRecordingService;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget on a Robolectric home screen: what it shows, its buttons, its refresh rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackRecordingWidgetTest.WidgetManager.class)
public class TrackRecordingWidgetTest
{
  /** Robolectric's widget manager, also taking the updates by provider (which the system's widget service takes). */
  @Implements(AppWidgetManager.class)
  public static class WidgetManager extends ShadowAppWidgetManager
  {
    /**
     * Every RemoteViews pushed by provider, in order; show() reads the last.
     */
    final List<RemoteViews> pushed = new ArrayList<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views)
    {
      pushed.add(views);
      // Also hands the views to the per-id update for each widget of the provider, so widgets made
      // by createWidget receive them.
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }

  /**
   * Sizes passed to RemoteViews.apply: COMPACT hides header and stats, FULL shows them (see the
   * last test).
   */
  private static final SizeF COMPACT = new SizeF(250, 120);
  private static final SizeF FULL = new SizeF(300, 200);
  private final Application mApp = RuntimeEnvironment.getApplication();
  private WidgetManager mManager;

  @Before
  public void addWidget()
  {
    // Granted so the widget's start path needs no permission detour; the permission test denies it
    // again.
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // the system enables the provider for its first widget, then asks it for its views
    new TrackRecordingWidget().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    // The shadow registered in @Config, extracted to read its pushed list.
    mManager = Shadow.extract(AppWidgetManager.getInstance(mApp));
    // Creating the widget makes the provider push its first views, so show() has something to
    // read.
    mManager.createWidget(TrackRecordingWidget.class, R.layout.widget_track_recording);
  }

  @After
  public void removeWidget()
  {
    // Lets pending delayed work run out before the provider is disabled.
    MapScreen.idle(20_000);
    new TrackRecordingWidget().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
  }

  @Test
  public void widgetShowsTheRecordingThenIdleAgain()
  {
    View idle = show(FULL);
    assertEquals(View.VISIBLE, idle.findViewById(R.id.start).getVisibility());
    assertEquals(View.GONE, idle.findViewById(R.id.finish).getVisibility());
    // An idle widget shows zero time and a dash for no distance.
    assertEquals("00:00", text(idle, R.id.chronometer));
    assertEquals("—", text(idle, R.id.distance));

    TrackRecordingService.startForegroundService(mApp);
    ServiceController<TrackRecordingService> service = MapScreen.startedService(TrackRecordingService.class);
    // Altitudes 100, 120, 110: 20 m ascent, 10 m descent, maximum 120, minimum 100, as checked
    // below.
    fix(45.0, 100);
    MapScreen.idle(1000);
    fix(45.001, 120);
    MapScreen.idle(1000);
    fix(45.002, 110);
    // Ten seconds let the throttled widget refresh with the latest statistics.
    MapScreen.idle(10_000);
    View recording = show(FULL);
    assertEquals(View.GONE, recording.findViewById(R.id.start).getVisibility());
    assertEquals(View.VISIBLE, recording.findViewById(R.id.finish).getVisibility());
    assertEquals(View.VISIBLE, recording.findViewById(R.id.title_recording).getVisibility());
    // The distance is matched against the service's own statistics, formatted the same way, not a
    // fixed number.
    double length = TrackRecordingService.getStatistics().getValue().getLength();
    assertEquals(StringUtils.nativeFormatDistance(length).toString(mApp), text(recording, R.id.distance));
    assertEquals(Framework.nativeFormatAltitude(20), text(recording, R.id.ascent));
    assertEquals(Framework.nativeFormatAltitude(10), text(recording, R.id.descent));
    assertEquals(Framework.nativeFormatAltitude(120), text(recording, R.id.max_elevation));
    assertEquals(Framework.nativeFormatAltitude(100), text(recording, R.id.min_elevation));

    // Destroying the service brings back the start button.
    service.destroy();
    assertEquals(View.VISIBLE, show(FULL).findViewById(R.id.start).getVisibility());
  }

  @Test
  public void startButtonRecordsAndFinishButtonStopsInTheApp()
  {
    show(FULL).findViewById(R.id.start).performClick();
    // The start tap launches TrackRecordingStartActivity; building it from that intent starts the
    // service.
    Robolectric.buildActivity(TrackRecordingStartActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
    ServiceController<TrackRecordingService> service = MapScreen.startedService(TrackRecordingService.class);
    assertEquals(Boolean.TRUE, TrackRecordingService.isRecording().getValue());

    show(FULL).findViewById(R.id.widget_root).performClick();
    // Tapping elsewhere on the widget opens the app without the finish extra.
    assertFalse(shadowOf(mApp).getNextStartedActivity().getBooleanExtra("finish_track_recording", false));
    show(FULL).findViewById(R.id.finish).performClick();
    Intent finish = shadowOf(mApp).getNextStartedActivity();
    assertTrue(finish.getBooleanExtra("finish_track_recording", false));
    // The app, given the finish extra, stops the service.
    Robolectric.buildActivity(MwmActivity.class, finish).setup();
    assertEquals(TrackRecordingService.class.getName(),
                 shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    service.destroy();
  }

  @Test
  public void startWithoutLocationPermissionFallsBackToTheApp()
  {
    shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // With permission denied, the activity forwards to MwmActivity with the start extra and starts
    // no service itself.
    Robolectric.buildActivity(TrackRecordingStartActivity.class, new Intent(mApp, TrackRecordingStartActivity.class)).setup();
    Intent fallback = shadowOf(mApp).getNextStartedActivity();
    assertEquals(MwmActivity.class.getName(), fallback.getComponent().getClassName());
    assertTrue(fallback.getBooleanExtra("start_track_recording", false));
    assertEquals(null, shadowOf(mApp).getNextStartedService());

    // the app, once the rider granted the permission, starts the recording
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // MwmActivity, now with permission, starts the service; destroying it leaves nothing running
    // for the next test.
    Robolectric.buildActivity(MwmActivity.class, fallback).setup();
    MapScreen.startedService(TrackRecordingService.class).destroy();
  }

  @Test
  public void tickingWidgetIsRefreshedAtMostEveryTenSeconds()
  {
    TrackRecordingService.startForegroundService(mApp);
    ServiceController<TrackRecordingService> service = MapScreen.startedService(TrackRecordingService.class);
    MapScreen.fix(45.0, 7.0, 10, 0);
    MapScreen.idle(1000);
    // The second fix starts the chronometer, which pushes at once; the count taken next is the
    // baseline.
    MapScreen.fix(45.001, 7.0, 10, 0);
    // the chronometer started ticking: pushed at once
    int pushes = mManager.pushed.size();
    // Four more fixes a second apart, about 4 s in all, push nothing.
    for (int i = 2; i < 6; i++)
    {
      MapScreen.idle(1000);
      MapScreen.fix(45.0 + i * 0.001, 7.0, 10, 0);
    }
    assertEquals(pushes, mManager.pushed.size());
    // 6.5 s more makes about 10.5 s since the last push: exactly one refresh.
    MapScreen.idle(6500);
    assertEquals(pushes + 1, mManager.pushed.size());
    double length = TrackRecordingService.getStatistics().getValue().getLength();
    // That one refresh carries the latest distance.
    assertEquals(StringUtils.nativeFormatDistance(length).toString(mApp), text(show(FULL), R.id.distance));
    service.destroy();
  }

  @Test
  public void smallWidgetShowsNeitherHeaderNorStats()
  {
    View compact = show(COMPACT);
    assertEquals(View.GONE, compact.findViewById(R.id.header).getVisibility());
    assertEquals(View.GONE, compact.findViewById(R.id.stats).getVisibility());
    // The compact size hides header and stats but keeps the start button.
    assertEquals(View.VISIBLE, compact.findViewById(R.id.start).getVisibility());
    View full = show(FULL);
    assertEquals(View.VISIBLE, full.findViewById(R.id.header).getVisibility());
    assertEquals(View.VISIBLE, full.findViewById(R.id.stats).getVisibility());
  }

  /** The last views pushed, as a host shows them at this size. */
  private View show(SizeF size)
  {
    // Applies the last pushed views into a fresh FrameLayout; the size selects among size-mapped
    // layouts when the views hold them.
    return mManager.pushed.get(mManager.pushed.size() - 1).apply(mApp, new FrameLayout(mApp), null, size);
  }

  private static String text(View root, int id)
  {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** A GPS fix with an altitude. */
  private void fix(double lat, double altitude)
  {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(7.0);
    l.setAltitude(altitude);
    l.setAccuracy(5);
    // Timestamped with the current elapsed-realtime clock.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    // Idle 0 delivers the simulated fix without moving time.
    MapScreen.idle(0);
  }
}
