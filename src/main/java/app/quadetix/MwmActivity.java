/*
 * Hosts the map screen and connects it to the map engine, the routing controller, the location
 * helper and the cockpit controllers. onCreate builds the controllers, adds the map-buttons
 * fragment once, registers this activity as a routing listener and observes whether a track is
 * recording. Each location fix goes to the fuel-range, navigation and POI-layer controllers and
 * then refreshes the my-position button. Route events switch the buttons' layout mode and update
 * the route-aware controllers. The activity also intercepts touches for the rain lock and keys for
 * the handlebar remote before normal dispatch. Location listening runs from onStart to onStop, and
 * routing listening from onCreate to onDestroy.
 */
package app.quadetix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.bookmarks.BookmarkCategoriesActivity;
import app.quadetix.help.HelpActivity;
import app.quadetix.location.TrackRecordingService;
import app.quadetix.maplayer.FuelRangeController;
import app.quadetix.maplayer.HandlebarRemoteController;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.MapButtonsViewModel;
import app.quadetix.maplayer.PoiLayerController;
import app.quadetix.maplayer.RainLockController;
import app.quadetix.maplayer.SeasonalPassController;
import app.quadetix.maplayer.SunlightModeController;
import app.quadetix.routing.BluetoothAutoStartReceiver;
import app.quadetix.routing.GpxRouteController;
import app.quadetix.routing.NavigationController;
import app.quadetix.routing.TunnelNavigationController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Map;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.location.LocationState;
import app.quadetix.sdk.location.LocationUtils;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.settings.SettingsActivity;
import app.quadetix.updater.OtaUpdateController;
import app.quadetix.widget.menu.MyPositionButton;
import app.quadetix.widget.menu.NavMenu;

/**
 * The main map screen: the map surface with the cockpit over it. It creates the cockpit's
 * controllers, feeds them location fixes and route events, and answers the map buttons.
 */
public class MwmActivity extends AppCompatActivity
    implements MapButtonsController.MapButtonClickListener, LocationListener, RoutingController.Listener,
               FuelRangeController.AnchorViewProvider, SeasonalPassController.AnchorViewProvider
{
  /**
   * Tag of the single MapButtonsController fragment; showMapButtons adds it only while
   * findFragmentByTag finds nothing, and getMapButtons looks it up by this tag.
   */
  private static final String MAP_BUTTONS_TAG = "map_buttons";

  private NavigationController mNavigationController;
  private FuelRangeController mFuelRangeController;
  private SeasonalPassController mSeasonalPassController;
  private SunlightModeController mSunlightModeController;
  private TunnelNavigationController mTunnelNavigationController;
  private RainLockController mRainLockController;
  private MapButtonsViewModel mMapButtonsViewModel;
  private View mCompass;
  // a touch that began while the rain lock held it is swallowed until it ends
  private boolean mSwallowTouch;
  // a track recording asked for before the location permission was granted
  private boolean mStartTrackRecordingWhenGranted;

  /**
   * The launcher is registered as a field initializer because activity-result launchers must be
   * registered before the activity reaches STARTED. On a grant the location helper starts, and a
   * track recording asked for earlier is retried.
   */
  private final ActivityResultLauncher<String> mLocationPermission = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted)
          getLocationHelper().start();
        if (granted && mStartTrackRecordingWhenGranted)
          onTrackRecordingOptionSelected();
        // The flag is cleared whether or not permission was granted, so a denied request never
        // starts a recording later.
        mStartTrackRecordingWhenGranted = false;
      });
  private final ActivityResultLauncher<Intent> mGpxFilePicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled picker returns no data intent, so the null checks leave uri null and nothing
        // is opened.
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (uri != null)
          GpxRouteController.handleGpxUri(this, uri);
      });
  private final ActivityResultLauncher<Intent> mGpxExportPicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        // Writes the export that GpxRouteController is holding into the document the user chose;
        // on cancel nothing is written.
        if (uri != null)
          GpxRouteController.writePendingExportToUri(this, uri);
      });

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout must be inflated before findViewById and before any controller that looks up
    // views.
    setContentView(R.layout.activity_map);
    mCompass = findViewById(R.id.map_compass);

    mRainLockController = new RainLockController();
    // Both controllers receive this activity as their AnchorViewProvider, so both anchor to
    // map_buttons_container through getAnchorView.
    mFuelRangeController = FuelRangeController.create(this, this);
    mSeasonalPassController = SeasonalPassController.create(this, this);
    mSunlightModeController = SunlightModeController.create(this);
    mTunnelNavigationController = new TunnelNavigationController(this);
    // The navigation panel's two click callbacks open the app settings and the system
    // text-to-speech settings; the menu-size listener uses only its default methods.
    mNavigationController = new NavigationController(this, v -> onSettingsOptionSelected(),
        v -> startActivity(new Intent("com.android.settings.TTS_SETTINGS")), new NavMenu.OnMenuSizeChangedListener() {});
    mNavigationController.show(true);

    // The view model is scoped to the activity and survives configuration changes. It must exist
    // before updateMyPositionMode and showMapButtons, which write into it.
    mMapButtonsViewModel = new ViewModelProvider(this).get(MapButtonsViewModel.class);
    updateMyPositionMode();
    // The buttons start in the layout that matches whether a route is already being navigated, for
    // example after the activity is recreated mid-route.
    showMapButtons(RoutingController.get().isNavigating());
    // Removed again in onDestroy; without that removal the routing singleton would keep calling a
    // destroyed activity.
    RoutingController.get().addListener(this);
    // The observer is bound to this activity's lifecycle, so it stops on its own and is never
    // removed by hand.
    TrackRecordingService.isRecording().observe(this, mMapButtonsViewModel::setTrackRecorderState);

    // The helper starts at once when fine location is already granted; otherwise the permission
    // callback starts it after the user grants it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      getLocationHelper().start();
    else
      mLocationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    OtaUpdateController.checkForUpdates(this, false);
    // The launching intent goes through the same handling as intents delivered later through
    // onNewIntent.
    handleIntent(getIntent());
  }

  /**
   * The map buttons follow the route state through their layout mode; they pick their layout (the same views in
   * both modes) when they are added, so they are added once and keep running while the mode changes.
   */
  private void showMapButtons(boolean navigating)
  {
    // The layout mode is set on every call. The fragment is committed with commitNow, so a
    // getMapButtons call straight afterwards already finds it.
    mMapButtonsViewModel.setLayoutMode(navigating ? MapButtonsController.LayoutMode.navigation
                                                  : MapButtonsController.LayoutMode.regular);
    if (getMapButtons() == null)
      getSupportFragmentManager().beginTransaction()
          .add(R.id.map_buttons_container, new MapButtonsController(), MAP_BUTTONS_TAG)
          .commitNow();
  }

  @Nullable
  private MapButtonsController getMapButtons()
  {
    // Returns null until showMapButtons has added the fragment.
    return (MapButtonsController) getSupportFragmentManager().findFragmentByTag(MAP_BUTTONS_TAG);
  }

  @NonNull
  private LocationHelper getLocationHelper()
  {
    // Every caller gets the single helper held by the application, so listeners added here and
    // elsewhere share one location source.
    return MwmApplication.from(this).getLocationHelper();
  }

  private void updateMyPositionMode()
  {
    // Until the helper has a saved fix, the button shows PENDING_POSITION instead of the engine's
    // mode; the first fix switches it to the engine's mode.
    mMapButtonsViewModel.setMyPositionMode(getLocationHelper().getSavedLocation() == null
                                           ? MyPositionButton.PENDING_POSITION : LocationState.nativeGetMode());
  }

  @Override
  protected void onNewIntent(@NonNull Intent intent)
  {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest intent, so later reads, including after
    // recreation, see this one and its removed extras.
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(@Nullable Intent intent)
  {
    if (intent == null)
      return;
    Uri data = intent.getData();
    // Only VIEW intents whose data the resolver recognises as GPX are opened as a route.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
        && GpxRouteController.isGpxUri(getContentResolver(), data))
      GpxRouteController.handleGpxUri(this, data);
    // the track recording widget's start (when it could not start itself) and finish; handled once
    boolean recording = Boolean.TRUE.equals(TrackRecordingService.isRecording().getValue());
    // Each extra acts only in its own direction. Example: a finish request while nothing is
    // recording does nothing, and a start request while already recording does nothing.
    if ((intent.getBooleanExtra("start_track_recording", false) && !recording)
        || (intent.getBooleanExtra("finish_track_recording", false) && recording))
      onTrackRecordingOptionSelected();
    // The extras are removed so the same intent, read again from getIntent after a recreation,
    // cannot toggle recording a second time.
    intent.removeExtra("start_track_recording");
    intent.removeExtra("finish_track_recording");
    // the riding profile a Bluetooth connection chose while the app was not in front
    String smartProfile = intent.getStringExtra("extra_apply_smart_profile");
    // The sub-profile may be null, and the fuel range falls back to 0 when the extra is missing.
    if (smartProfile != null)
      new BluetoothAutoStartReceiver().applySmartProfileInForeground(getApplicationContext(),
          new BluetoothAutoStartReceiver.SmartProfileMatch(smartProfile, intent.getStringExtra("extra_apply_smart_sub_profile"),
                                                           intent.getIntExtra("extra_apply_smart_fuel_range", 0)));
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // This activity receives fixes only while it is visible; onStop removes it in the reverse
    // order of this method.
    getLocationHelper().addListener(this);
    mTunnelNavigationController.onStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    mSunlightModeController.onResume();
    PoiLayerController.onResume(this);
  }

  @Override
  protected void onPause()
  {
    // The controllers pause in the reverse of the order onResume started them.
    PoiLayerController.onPause();
    mSunlightModeController.onPause();
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    mTunnelNavigationController.onStop();
    getLocationHelper().removeListener(this);
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    // The routing listener is removed first so no route event reaches controllers that are being
    // destroyed.
    RoutingController.get().removeListener(this);
    mFuelRangeController.destroy();
    mSeasonalPassController.destroy();
    mSunlightModeController.destroy();
    super.onDestroy();
  }

  @Override
  public void onLocationUpdated(@NonNull Location location)
  {
    // Each fix updates fuel range with the active master profile, then the navigation panel, then
    // the POI layer.
    mFuelRangeController.onLocationUpdated(location, PoiLayerController.getActiveMasterProfile(this));
    mNavigationController.onLocationUpdated(location);
    PoiLayerController.onLocationUpdated(this, location);
    // While navigating, the panel is also refreshed with the routing controller's cached info on
    // every fix.
    if (RoutingController.get().isNavigating())
      mNavigationController.update(RoutingController.get().getCachedRoutingInfo());
    // Refreshed on every fix because the first fix moves the button out of PENDING_POSITION.
    updateMyPositionMode();
  }

  @Override
  public void onRouteBuilt(@NonNull Router router)
  {
    // A built route is passed to fuel range and seasonal pass before navigation starts, so both
    // can prepare for it.
    mFuelRangeController.onRouteBuilt(router);
    mSeasonalPassController.onRouteBuilt(router);
  }

  @Override
  public void onNavigationStarted(@NonNull Router router)
  {
    mFuelRangeController.onNavigationStarted(router);
    mSeasonalPassController.onNavigationStarted(router);
    // Only the layout mode changes; the buttons fragment is already present and is reused.
    showMapButtons(true);
    mNavigationController.show(true);
  }

  @Override
  public void onNavigationCancelled()
  {
    // Both route-aware controllers drop their route state before the buttons return to the regular
    // layout.
    mFuelRangeController.onRouteCleared();
    mSeasonalPassController.onRouteCleared();
    showMapButtons(false);
    mNavigationController.show(true);
  }

  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent event)
  {
    // While the rain lock holds, only its whitelisted views and the Quick-POI controls take touches.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
    {
      MapButtonsController buttons = getMapButtons();
      mSwallowTouch = mRainLockController.isLocked()
                      && (buttons == null || !buttons.isTouchOnQuickPoiControls(event.getRawX(), event.getRawY()));
    }
    // Returning true claims the event without passing it to any view.
    if (mSwallowTouch)
      return true;
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(@NonNull KeyEvent event)
  {
    // Typing into a text field and moving through the cockpit dock keep their keys; otherwise the handlebar remote
    // claims its keys first.
    final View dock = findViewById(R.id.cockpit_xmb_root);
    // The remote is skipped when a text field has focus or when focus is inside the cockpit dock;
    // when the dock is missing from the layout, only the text-field check applies.
    if (!(getCurrentFocus() instanceof EditText) && (dock == null || dock.findFocus() == null)
        && HandlebarRemoteController.INSTANCE.handleKeyEvent(this, event))
    {
      // The position mode is read again after every key the remote consumes.
      updateMyPositionMode();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Nullable
  @Override
  public View getAnchorView()
  {
    // This one method satisfies both AnchorViewProvider interfaces.
    return findViewById(R.id.map_buttons_container);
  }

  @Nullable
  public NavigationController getNavigationController()
  {
    return mNavigationController;
  }

  @Nullable
  public FuelRangeController getFuelRangeController()
  {
    return mFuelRangeController;
  }

  @Nullable
  public RainLockController getRainLockController()
  {
    return mRainLockController;
  }

  public boolean launchGpxFilePicker(@NonNull Intent intent)
  {
    // Always returns true once the picker is launched; the result arrives in mGpxFilePicker's
    // callback.
    mGpxFilePicker.launch(intent);
    return true;
  }

  public boolean launchGpxExportPicker(@NonNull Intent intent)
  {
    // Always returns true; the chosen document is handled in mGpxExportPicker's callback.
    mGpxExportPicker.launch(intent);
    return true;
  }

  public void refreshSunlightMode()
  {
    // Forwards to the controller with true.
    mSunlightModeController.refresh(true);
  }

  public void setCompassHidden(boolean hidden)
  {
    mCompass.setVisibility(hidden ? View.GONE : View.VISIBLE);
  }

  public void setCompassOnLeft(boolean left)
  {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCompass.getLayoutParams();
    // Replaces any earlier gravity: the horizontal side comes from the flag, and the compass is
    // always vertically centred.
    lp.gravity = (left ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
    mCompass.setLayoutParams(lp);
  }

  public void clearCompassAnchor()
  {
    // Resets only the vertical offset; gravity and visibility stay as they are.
    mCompass.setTranslationY(0);
  }

  @Override
  public void onMapButtonClick(@NonNull MapButtonsController.MapButtons button)
  {
    // Looked up once for the whole switch; when the fragment is absent, the menu cases skip their
    // toggles.
    MapButtonsController buttons = getMapButtons();
    switch (button)
    {
    case zoomIn -> Map.zoomIn();
    case zoomOut -> Map.zoomOut();
    case myPosition ->
    {
      // The engine steps to its next mode, and the button then shows that mode, or
      // PENDING_POSITION while there is no fix.
      LocationState.nativeSwitchToNextMode();
      updateMyPositionMode();
    }
    // Search is reached by clicking the navigation panel's search view, so it takes the same path
    // as a direct tap.
    case search -> findViewById(R.id.nav_top_search).performClick();
    case menu ->
    {
      if (buttons != null)
        buttons.toggleCockpitMenu();
    }
    case toggleMapLayer ->
    {
      // the cockpit's LAYERS bar is the layers menu
      if (buttons != null && !buttons.isCockpitMenuExpanded())
        buttons.toggleCockpitMenu();
      // The layers button is clicked even when the buttons fragment is missing and the menu could
      // not be expanded.
      findViewById(R.id.cockpit_btn_layers).performClick();
    }
    case trackRecordingStatus -> onTrackRecordingOptionSelected();
    case help -> startActivity(new Intent(this, HelpActivity.class));
    case bookmarks -> BookmarkCategoriesActivity.start(this);
    // Buttons not listed here are ignored.
    default -> { }
    }
  }

  @Override
  public void onLockedWhileMoving()
  {
    MapButtonsController buttons = getMapButtons();
    // Collapses the cockpit menu when the fragment exists; otherwise nothing happens.
    if (buttons != null)
      buttons.collapseCockpitMenu();
  }

  /** Starts track recording, or stops it and saves the track. */
  public void onTrackRecordingOptionSelected()
  {
    // The checks run in order: a running recording stops; missing permission is asked for;
    // location services that are off show a toast; otherwise the foreground service starts.
    // Example: the first tap without permission sets the flag, the grant callback calls this
    // method again, and it now reaches the start.
    if (Boolean.TRUE.equals(TrackRecordingService.isRecording().getValue()))
      TrackRecordingService.stopService(this);
    else if (!LocationUtils.checkFineLocationPermission(this))
    {
      mStartTrackRecordingWhenGranted = true;
      mLocationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    else if (!LocationUtils.areLocationServicesTurnedOn(this))
      Toast.makeText(this, R.string.enable_location_services, Toast.LENGTH_SHORT).show();
    else
      TrackRecordingService.startForegroundService(this);
  }

  public void onDownloadMapsOptionSelected()
  {
    // the engine's maps come with it: the downloader has nothing to fetch
    Toast.makeText(this, R.string.downloader_no_downloaded_maps_message, Toast.LENGTH_LONG).show();
  }

  public void onSettingsOptionSelected()
  {
    startActivity(new Intent(this, SettingsActivity.class));
  }

  public void onShareLocationOptionSelected()
  {
    // Only the last saved fix is shared; with no fix a toast is shown and nothing is sent.
    Location location = getLocationHelper().getSavedLocation();
    if (location == null)
    {
      Toast.makeText(this, R.string.unknown_current_position, Toast.LENGTH_SHORT).show();
      return;
    }
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
        "geo:" + location.getLatitude() + "," + location.getLongitude());
    startActivity(Intent.createChooser(share, getString(R.string.share_my_location)));
  }

  public void onAddPlaceOptionSelected()
  {
    // the place at the map's centre joins the saved places
    double[] center = Framework.nativeGetScreenRectCenter();
    // Saves a bookmark at the two coordinates returned for the visible map's centre, then confirms
    // with a toast.
    BookmarkManager.INSTANCE.addNewBookmark(center[0], center[1]);
    Toast.makeText(this, R.string.cockpit_location_saved, Toast.LENGTH_SHORT).show();
  }
}
