package app.quadetix.sdk;

/**
 * The map's drawing style, kept by the engine: light or dark, and the vehicle or outdoors look.
 */
public enum MapStyle
{
  Clear, Dark, OutdoorsClear, OutdoorsDark, VehicleClear, VehicleDark;

  public static MapStyle get()
  {
    return values()[Framework.nativeGetMapStyle()];
  }

  public static void set(MapStyle style)
  {
    Framework.nativeSetMapStyle(style.ordinal());
  }
}
