package app.quadetix.util;

import android.content.Context;

import androidx.annotation.NonNull;

import app.quadetix.sdk.MapStyle;
import app.quadetix.sdk.maplayer.Mode;

/** Keeps the map style in line with the app theme (dark or clear) and the Outdoors / Driving layers. */
public final class ThemeSwitcher
{
  public static final ThemeSwitcher INSTANCE = new ThemeSwitcher();

  private ThemeSwitcher() {}

  /**
   * Outdoors wins over Driving, and Driving over the plain style; e.g. a dark theme with the
   * Driving layer gives VehicleDark. force sets the style even when it is already the current
   * one, which reloads it.
   */
  public void synchronizeMapStyle(@NonNull Context context, boolean force)
  {
    final boolean dark = ThemeUtils.isDarkTheme(context);
    final MapStyle target;
    if (Mode.OUTDOORS.isEnabled(context))
      target = dark ? MapStyle.OutdoorsDark : MapStyle.OutdoorsClear;
    else if (Mode.DRIVING.isEnabled(context))
      target = dark ? MapStyle.VehicleDark : MapStyle.VehicleClear;
    else
      target = dark ? MapStyle.Dark : MapStyle.Clear;
    if (force || MapStyle.get() != target)
      MapStyle.set(target);
  }
}
