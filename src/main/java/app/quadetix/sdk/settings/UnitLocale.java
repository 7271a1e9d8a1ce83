package app.quadetix.sdk.settings;

import java.util.Locale;

/**
 * The user's measurement units, taken from the device locale.
 */
public class UnitLocale
{
  public static final int METRIC = 0;
  public static final int IMPERIAL = 1;

  /**
   * {@link #IMPERIAL} (miles, feet, mph) in the countries whose roads are signed that way,
   * {@link #METRIC} elsewhere.
   */
  public static int getUnits()
  {
    switch (Locale.getDefault().getCountry())
    {
      case "US":
      case "GB":
      case "LR":
      case "MM":
        return IMPERIAL;
      default:
        return METRIC;
    }
  }
}
