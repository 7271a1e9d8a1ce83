/*
 * Checks distance and speed formatting in metric and imperial locales, with units chosen from the
 * default locale. tearDown restores the locale captured when the test instance was made, so one
 * test's locale does not carry into the next.
 */
package app.quadetix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();
  private final Locale mLocale = Locale.getDefault();

  @After
  public void tearDown()
  {
    Locale.setDefault(mLocale);
  }

  /**
   * Compares a Distance's units, numeric value and display string together.
   */
  private static void assertDistance(String text, Distance.Units units, double value, Distance distance)
  {
    assertEquals(units, distance.mUnits);
    assertEquals(value, distance.mDistance, 1e-9);
    assertEquals(text, distance.mDistanceStr);
  }

  @Test
  public void metricDistancesAndSpeeds()
  {
    Locale.setDefault(Locale.GERMANY);
    // 999.4 m rounds to 999 and stays in metres.
    assertDistance("999", Distance.Units.Meters, 999, StringUtils.nativeFormatDistance(999.4));
    // 1000 m switches to kilometres, written with the German decimal comma.
    assertDistance("1,0", Distance.Units.Kilometers, 1.0, StringUtils.nativeFormatDistance(1000));
    // 12 345 m is shown as whole kilometres, with the unit appended.
    assertEquals("12 km", StringUtils.nativeFormatDistance(12_345).toString(mContext));
    // A negative distance gives an invalid result.
    assertFalse(StringUtils.nativeFormatDistance(-1).isValid());
    // 10 m/s x 3.6 = 36 km/h.
    assertEquals(36, StringUtils.nativeFormatSpeed(10.0));
    assertEquals("km/h", StringUtils.nativeGetLocalizedSpeedUnits());
  }

  @Test
  public void imperialDistancesAndSpeeds()
  {
    Locale.setDefault(Locale.US);
    // 100 m / 0.3048 = 328 ft, and 161 m / 1609.344 = 0.1 mi. 4023 m is 2.4998 mi, shown as 2.5.
    assertDistance("328", Distance.Units.Feet, 328, StringUtils.nativeFormatDistance(100));
    assertDistance("0.1", Distance.Units.Miles, 0.1, StringUtils.nativeFormatDistance(161));
    assertEquals("2.5 mi", StringUtils.nativeFormatDistance(4023).toString(mContext));
    // 10 m/s is 22.37 mph, rounded to 22.
    assertEquals(22, StringUtils.nativeFormatSpeed(10.0));
    assertEquals("mph", StringUtils.nativeGetLocalizedSpeedUnits());
  }
}
