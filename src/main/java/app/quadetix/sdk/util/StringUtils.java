package app.quadetix.sdk.util;

import androidx.annotation.NonNull;

import java.util.Locale;

import app.quadetix.sdk.settings.UnitLocale;

/**
 * Distance and speed formatting in the user's units ({@link UnitLocale}).
 */
public class StringUtils
{
  private static final double METERS_PER_FOOT = 0.3048;
  private static final double METERS_PER_MILE = 1609.344;

  /**
   * Metric: whole metres below 1 km, then kilometres. Imperial: whole feet below 0.1 mile, then
   * miles. Kilometres and miles get one decimal below 10, none from 10 on. A negative or unknown
   * length gives an invalid distance.
   */
  @NonNull
  public static Distance nativeFormatDistance(double meters)
  {
    if (!(meters >= 0.0))
      return new Distance(-1.0, "", Distance.Units.Meters);
    final boolean imperial = UnitLocale.getUnits() == UnitLocale.IMPERIAL;
    if (imperial ? meters < 0.1 * METERS_PER_MILE : meters < 1000.0)
    {
      final long small = Math.round(imperial ? meters / METERS_PER_FOOT : meters);
      return new Distance(small, String.valueOf(small), imperial ? Distance.Units.Feet : Distance.Units.Meters);
    }
    final double large = imperial ? meters / METERS_PER_MILE : meters / 1000.0;
    final int decimals = large < 10.0 ? 1 : 0;
    final double rounded = decimals == 1 ? Math.round(large * 10.0) / 10.0 : Math.round(large);
    return new Distance(rounded, String.format(Locale.getDefault(), "%." + decimals + "f", rounded),
        imperial ? Distance.Units.Miles : Distance.Units.Kilometers);
  }

  /**
   * Speed in whole km/h, or mph for imperial units.
   */
  public static int nativeFormatSpeed(double metersPerSecond)
  {
    final double perHour = metersPerSecond * 3600.0;
    return (int) Math.round(UnitLocale.getUnits() == UnitLocale.IMPERIAL
                            ? perHour / METERS_PER_MILE
                            : perHour / 1000.0);
  }

  @NonNull
  public static String nativeGetLocalizedSpeedUnits()
  {
    return UnitLocale.getUnits() == UnitLocale.IMPERIAL ? "mph" : "km/h";
  }
}
