package app.quadetix.sdk;

import androidx.annotation.NonNull;

import app.quadetix.sdk.util.Config;

/**
 * Routing profiles. The router in use and the motorcycle profile are kept in the app's default
 * preferences (through {@link Config}), stored by name.
 */
public enum Router
{
  Vehicle, Pedestrian, Bicycle, Transit, Motorcycle;

  private static final String KEY_ROUTER = "router";
  private static final String KEY_MOTORCYCLE_PROFILE = "motorcycle_profile";

  /**
   * Inverse of ordinal().
   */
  @NonNull
  public static Router valueOf(int ordinal)
  {
    return values()[ordinal];
  }

  /**
   * Sets the router the engine routes and draws with.
   */
  public static void set(@NonNull Router router)
  {
    Config.prefs().edit().putString(KEY_ROUTER, router.name()).apply();
  }

  /**
   * The router last set; Motorcycle until one is set.
   */
  @NonNull
  public static Router getRender()
  {
    return valueOf(Config.prefs().getString(KEY_ROUTER, Motorcycle.name()));
  }

  /**
   * The motorcycle profile last set; Fast until one is set.
   */
  @NonNull
  public static MotorcycleProfile getMotorcycleProfile()
  {
    return MotorcycleProfile.valueOf(Config.prefs().getString(KEY_MOTORCYCLE_PROFILE, MotorcycleProfile.Fast.name()));
  }

  public static void setMotorcycleProfile(@NonNull MotorcycleProfile profile)
  {
    Config.prefs().edit().putString(KEY_MOTORCYCLE_PROFILE, profile.name()).apply();
  }

  /**
   * A profile's type is its ordinal: Fast..HardEnduro are the POI tabs 0..4 of
   * PoiLayerController, Short (no tab of its own) comes last.
   */
  public enum MotorcycleProfile
  {
    Fast, Touring, Curvy, Offroad, HardEnduro, Short;

    public int getType()
    {
      return ordinal();
    }

    @NonNull
    public static MotorcycleProfile valueOf(int type)
    {
      return values()[type];
    }
  }
}
