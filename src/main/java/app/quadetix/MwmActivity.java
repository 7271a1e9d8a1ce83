package app.quadetix;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.quadetix.maplayer.FuelRangeController;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.RainLockController;
import app.quadetix.routing.NavigationController;

/**
 * The main map screen: the map surface with the cockpit over it.
 */
public class MwmActivity extends AppCompatActivity implements MapButtonsController.MapButtonClickListener
{
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
  }

  // SKELETON
  public void clearCompassAnchor() {}
  public FuelRangeController getFuelRangeController() { return null; }
  public NavigationController getNavigationController() { return null; }
  public RainLockController getRainLockController() { return null; }
  public boolean launchGpxExportPicker(Intent intent) { return false; }
  public boolean launchGpxFilePicker(Intent intent) { return false; }
  public void onAddPlaceOptionSelected() {}
  public void onDownloadMapsOptionSelected() {}
  @Override public void onLockedWhileMoving() {}
  @Override public void onMapButtonClick(@NonNull MapButtonsController.MapButtons button) {}
  public void onSettingsOptionSelected() {}
  public void onShareLocationOptionSelected() {}
  public void onTrackRecordingOptionSelected() {}
  public void refreshSunlightMode() {}
  public void setCompassHidden(boolean hidden) {}
  public void setCompassOnLeft(boolean left) {}
}
