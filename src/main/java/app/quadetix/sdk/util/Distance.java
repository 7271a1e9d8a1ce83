package app.quadetix.sdk.util;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A distance as shown to the user: the number in its unit and that number as text.
 */
public class Distance
{
  public enum Units
  {
    Meters("m"), Kilometers("km"), Feet("ft"), Miles("mi");

    @NonNull
    final String mSymbol;

    Units(@NonNull String symbol)
    {
      mSymbol = symbol;
    }
  }

  /**
   * Value in {@link #mUnits}; negative for an unknown distance.
   */
  public double mDistance;
  @NonNull
  public String mDistanceStr;
  @NonNull
  public Units mUnits;

  public Distance(double distance, @NonNull String distanceStr, @NonNull Units units)
  {
    mDistance = distance;
    mDistanceStr = distanceStr;
    mUnits = units;
  }

  public boolean isValid()
  {
    return mDistance >= 0.0;
  }

  /**
   * Number and unit, e.g. "12.3 km".
   */
  @NonNull
  public String toString(@NonNull Context context)
  {
    return mDistanceStr + " " + mUnits.mSymbol;
  }
}
