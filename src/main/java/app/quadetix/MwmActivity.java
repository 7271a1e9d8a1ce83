package app.quadetix;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.quadetix.maplayer.FuelRangeController;
import app.quadetix.maplayer.HandlebarRemoteController;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.PoiLayerController;
import app.quadetix.maplayer.RainLockController;
import app.quadetix.maplayer.SeasonalPassController;
import app.quadetix.maplayer.SunlightModeController;
import app.quadetix.routing.GpxRouteController;
import app.quadetix.routing.NavigationController;
import app.quadetix.routing.TunnelNavigationController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Map;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.routing.RoutingController;

/**
 * The main map screen: the map surface with the cockpit over it. It creates the cockpit's
 * controllers, feeds them location fixes and route events, and answers the map buttons.
 */
public class MwmActivity extends AppCompatActivity
    implements MapButtonsController.MapButtonClickListener, LocationListener,
               FuelRangeController.AnchorViewProvider, SeasonalPassController.AnchorViewProvider
{
  private static final String MAP_BUTTONS_TAG = "map_buttons";

  private NavigationController mNavigationController;
  private FuelRangeController mFuelRangeController;
  private SeasonalPassController mSeasonalPassController;
  private SunlightModeController mSunlightModeController;
  private TunnelNavigationController mTunnelNavigationController;
  private RainLockController mRainLockController;
  private View mCompass;

  private final ActivityResultLauncher<Intent> mGpxFilePicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (uri != null)
          GpxRouteController.handleGpxUri(this, uri);
      });
  private final ActivityResultLauncher<Intent> mGpxExportPicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (uri != null)
          GpxRouteController.writePendingExportToUri(this, uri);
      });

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
    mCompass = findViewById(R.id.map_compass);

    mRainLockController = new RainLockController();
    mFuelRangeController = FuelRangeController.create(this, this);
    mSeasonalPassController = SeasonalPassController.create(this, this);
    mSunlightModeController = SunlightModeController.create(this);
    mTunnelNavigationController = new TunnelNavigationController(this);
    mNavigationController = new NavigationController(this, v -> onSettingsOptionSelected(),
        v -> startActivity(new Intent("com.android.settings.TTS_SETTINGS")), new NavMenuSizeListener());
    mNavigationController.show(true);

    if (getSupportFragmentManager().findFragmentByTag(MAP_BUTTONS_TAG) == null)
      getSupportFragmentManager().beginTransaction()
          .add(R.id.map_buttons_container, new MapButtonsController(), MAP_BUTTONS_TAG)
          .commitNow();

    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(@NonNull Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(@Nullable Intent intent)
  {
    if (intent == null)
      return;
    Uri data = intent.getData();
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
        && GpxRouteController.isGpxUri(getContentResolver(), data))
      GpxRouteController.handleGpxUri(this, data);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    MwmApplication.from(this).getLocationHelper().addListener(this);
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
    PoiLayerController.onPause();
    mSunlightModeController.onPause();
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    mTunnelNavigationController.onStop();
    MwmApplication.from(this).getLocationHelper().removeListener(this);
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    mFuelRangeController.destroy();
    mSeasonalPassController.destroy();
    mSunlightModeController.destroy();
    super.onDestroy();
  }

  @Override
  public void onLocationUpdated(@NonNull Location location)
  {
    mNavigationController.onLocationUpdated(location);
    mFuelRangeController.onLocationUpdated(location, PoiLayerController.getActiveMasterProfile(this));
    PoiLayerController.onLocationUpdated(this, location);
    if (RoutingController.get().isNavigating())
      mNavigationController.update(Framework.nativeGetRouteFollowingInfo());
  }

  @Override
  public boolean dispatchKeyEvent(@NonNull KeyEvent event)
  {
    // Typing into a text field keeps its keys; otherwise the handlebar remote claims its keys first.
    if (!(getCurrentFocus() instanceof EditText)
        && HandlebarRemoteController.INSTANCE.handleKeyEvent(this, event))
      return true;
    return super.dispatchKeyEvent(event);
  }

  @Nullable
  @Override
  public View getAnchorView()
  {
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
    mGpxFilePicker.launch(intent);
    return true;
  }

  public boolean launchGpxExportPicker(@NonNull Intent intent)
  {
    mGpxExportPicker.launch(intent);
    return true;
  }

  public void refreshSunlightMode()
  {
    mSunlightModeController.refresh(true);
  }

  public void setCompassHidden(boolean hidden)
  {
    mCompass.setVisibility(hidden ? View.GONE : View.VISIBLE);
  }

  public void setCompassOnLeft(boolean left)
  {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCompass.getLayoutParams();
    lp.gravity = (left ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
    mCompass.setLayoutParams(lp);
  }

  public void clearCompassAnchor()
  {
    mCompass.setTranslationY(0);
  }

  @Override
  public void onMapButtonClick(@NonNull MapButtonsController.MapButtons button)
  {
    switch (button)
    {
    case zoomIn -> Map.zoomIn();
    case zoomOut -> Map.zoomOut();
    default -> { }
    }
  }

  @Override
  public void onLockedWhileMoving()
  {
    MapButtonsController buttons = (MapButtonsController) getSupportFragmentManager().findFragmentByTag(MAP_BUTTONS_TAG);
    if (buttons != null)
      buttons.collapseCockpitMenu();
  }

  public void onTrackRecordingOptionSelected() {}

  public void onDownloadMapsOptionSelected() {}

  public void onSettingsOptionSelected() {}

  public void onShareLocationOptionSelected() {}

  public void onAddPlaceOptionSelected() {}

  private static class NavMenuSizeListener implements app.quadetix.widget.menu.NavMenu.OnMenuSizeChangedListener {}
}
