/*
 * Checks that Config reads back what it saves: trip statistics, the motorcycle fuel range that the
 * fuel-range controller reads, and the smart GPX logger options with their defaults. Config is
 * initialised against the Robolectric application before each test.
 */
package app.quadetix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.maplayer.FuelRangeController;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();

  @Before
  public void setUp()
  {
    Config.init(mContext);
  }

  @Test
  public void tripStatsAreReadBackAsSaved()
  {
    // The values include a fractional distance and an epoch time beyond the int range, so both
    // must be stored without narrowing to pass the exact checks.
    Config.saveTripStats(12345.6, 3_600_000L, 600_000L, 1_700_000_000_000L);
    assertEquals(12345.6, Config.getTripDistanceMeters(), 0.0);
    assertEquals(3_600_000L, Config.getTripDriveDurationMs());
    assertEquals(600_000L, Config.getTripStandDurationMs());
    assertEquals(1_700_000_000_000L, Config.getTripLastResetEpochMs());
  }

  @Test
  public void fuelRangeFallsBackToConfigUntilTheCockpitStoresOne()
  {
    // With nothing stored, the controller reports a 300 km range.
    assertEquals(300, FuelRangeController.getMotorcycleFuelRangeKm(mContext));
    // Once Config holds a range, the controller returns it instead.
    Config.setMotorcycleFuelRangeKm(180);
    assertEquals(180, FuelRangeController.getMotorcycleFuelRangeKm(mContext));
  }

  @Test
  public void smartGpxOptionsKeepTheDialogDefaultsAndEachSavedValue()
  {
    // The defaults are 1 s, 10 m, 40 m accuracy and 4 km/h, the same values the recording test
    // passes to the engine.
    assertEquals(1, Config.SmartGpxLogger.getMinTimeSec());
    assertEquals(10, Config.SmartGpxLogger.getMinDistM());
    assertEquals(40, Config.SmartGpxLogger.getMaxAccM());
    assertEquals(4, Config.SmartGpxLogger.getMinSpeedKmh());

    Config.SmartGpxLogger.setAutoStart(true);
    Config.SmartGpxLogger.setAdaptiveCurve(false);
    // The four numeric options get values that differ from their defaults, so each read-back shows
    // a stored value.
    Config.SmartGpxLogger.setMinTimeSec(5);
    Config.SmartGpxLogger.setMinDistM(25);
    Config.SmartGpxLogger.setMaxAccM(30);
    Config.SmartGpxLogger.setMinSpeedKmh(7);
    Config.SmartGpxLogger.setDailyFile(true);
    assertTrue(Config.SmartGpxLogger.isAutoStart());
    assertFalse(Config.SmartGpxLogger.isAdaptiveCurve());
    assertEquals(5, Config.SmartGpxLogger.getMinTimeSec());
    assertEquals(25, Config.SmartGpxLogger.getMinDistM());
    assertEquals(30, Config.SmartGpxLogger.getMaxAccM());
    assertEquals(7, Config.SmartGpxLogger.getMinSpeedKmh());
    assertTrue(Config.SmartGpxLogger.isDailyFile());
  }
}
