/*
 * Drives the map screen's speed-based controllers with one synthetic GPS fix per second and checks
 * what each one does in response. Positions are given as metres north of a fixed point, and `ride`
 * turns them into latitudes. Each test sets the controllers' preferences first, then starts the
 * screen. It then checks the music stream volume, the gear button's alpha and lock toast, or the
 * map engine's monochrome flag. That flag is read straight from a private static field.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Framework;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The speed-driven ride controllers on the map screen: voice volume, motion lock, sunlight mode. */
@RunWith(RobolectricTestRunner.class)
public class RideControllersTest
{
  /**
   * 111 195 m per degree is the mean Earth radius times π/180. Only latitude changes, so no cosine
   * is needed for longitude. For example, 30 m becomes about 0.00027°.
   */
  private static final double LAT = 45.0, LON = 7.0, DEG_PER_M = 1 / 111_195.0;

  private final Context mApp = RuntimeEnvironment.getApplication();
  private final AudioManager mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);

  @Test
  public void voiceVolumeRisesWithSpeedAndReturnsToTheRidersVolume()
  {
    // `commit` writes synchronously, so the switch is stored before the screen starts.
    MwmApplication.prefs(mApp).edit().putBoolean("speed_adaptive_volume", true).commit();
    // This is the rider's own volume, the baseline the test expects to get back after stopping.
    mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    MapScreen.start();
    ride(0, 0);
    // These are five fixes 30 m apart, one second apart, at 30 m/s (108 km/h).
    for (int m = 30; m <= 150; m += 30)
      ride(m, 30);
    // The volume must have climbed at least four steps above the rider's 5.
    assertEquals(true, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC) > 8);
    // Stopping in place at speed 0 must restore exactly the rider's volume.
    ride(150, 0);
    assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void voiceVolumeStaysUnder18KmhAndWhileSwitchedOff()
  {
    mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    MapScreen.start();
    for (int m = 0; m <= 90; m += 30)
      ride(m, 30);
    // The switch is turned on while the screen is already running. The following slow fixes check
    // that it is honoured without a restart.
    MwmApplication.prefs(mApp).edit().putBoolean("speed_adaptive_volume", true).commit();
    // 4.9 m/s is 4.9 × 3.6 = 17.64 km/h, just under the 18 km/h floor.
    for (int m = 90; m <= 110; m += 5)
      ride(m, 4.9f);
    assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void gearMenuIsLockedWhileRiding()
  {
    MwmActivity activity = MapScreen.start();
    View bar = activity.findViewById(R.id.cockpit_horizontal_scroll);
    // 6 m/s is 21.6 km/h, above the 10 km/h lock threshold.
    ride(0, 6);
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    activity.findViewById(R.id.cockpit_btn_gear).performClick();
    assertEquals(activity.getString(R.string.motion_safety_lock_toast), ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, bar.getVisibility());
    // A standstill fix releases the lock, so the same gear tap now opens the bar.
    ride(6, 0);
    activity.findViewById(R.id.cockpit_btn_gear).performClick();
    assertEquals(View.VISIBLE, bar.getVisibility());
  }

  @Test
  public void motionLockHoldsFrom10KmhUntilUnder8KmhWhileSwitchedOn()
  {
    View gear = MapScreen.start().findViewById(R.id.cockpit_btn_gear);
    // 9.5 km/h does not lock. 10.5 km/h locks. 8.5 km/h stays locked because it lies between 8 and
    // 10. 7.5 km/h unlocks.
    float[] kmh = {9.5f, 10.5f, 8.5f, 7.5f};
    float[] alpha = {1f, 0.45f, 0.45f, 1f};
    for (int i = 0; i < kmh.length; i++)
    {
      // km/h divided by 3.6 gives m/s, so 10.5 km/h becomes about 2.92 m/s.
      ride(i, kmh[i] / 3.6f);
      assertEquals(alpha[i], gear.getAlpha(), 0.01f);
    }
    MwmApplication.prefs(mApp).edit().putBoolean("motion_safety_lock", false).commit();
    // At 72 km/h with the lock switched off, the gear button stays fully opaque.
    ride(10, 20);
    assertEquals(1f, gear.getAlpha(), 0.01f);
  }

  @Test
  public void sunlightModeFollowsItsSettingAndTheLayersToggle() throws Exception
  {
    MwmApplication.prefs(mApp).edit().putInt("sunlight_mono_mode", 1).commit();
    MwmActivity activity = MapScreen.start();
    assertEquals(true, monochrome());
    activity.findViewById(R.id.cockpit_btn_hamburger).performClick();
    activity.findViewById(R.id.cockpit_btn_layers).performClick();
    activity.findViewById(R.id.cockpit_horizontal_items).findViewWithTag(app.quadetix.sdk.maplayer.Mode.SUNLIGHT)
        .performClick();
    assertEquals(false, monochrome());
  }

  @Test
  @Config(qualifiers = "night")
  public void sunlightModeStaysOffInTheDarkTheme() throws Exception
  {
    MwmApplication.prefs(mApp).edit().putInt("sunlight_mono_mode", 1).commit();
    MapScreen.start();
    assertEquals(false, monochrome());
  }

  /** What the map engine was told about its monochrome mode. */
  private static boolean monochrome() throws Exception
  {
    // The field is static, so `getBoolean` takes a null receiver.
    Field f = Framework.class.getDeclaredField("sSunlightMonochrome");
    f.setAccessible(true);
    return f.getBoolean(null);
  }

  /** A fix a second after the last one (the location manager hands on one a second). */
  private static void ride(double m, float speedMps)
  {
    // One second passes before each fix, so successive fixes are one second apart.
    MapScreen.idle(1000);
    MapScreen.fix(LAT + m * DEG_PER_M, LON, speedMps, 0);
  }
}
