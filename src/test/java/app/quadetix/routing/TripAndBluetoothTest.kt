/*
 * Robolectric tests of TripTriggerHelper, which decides when trip counters unlock, and of what
 * happens when a stored motorcycle connects over Bluetooth. The first two tests feed fixes through
 * MapScreen or call the helper directly. They check that three consecutive accurate moving fixes
 * are needed, and that the speed and Bluetooth triggers combine according to their stored
 * switches. The last two set the process lifecycle by hand, store a device address with a profile,
 * and broadcast an ACL connection. In front, the profile changes at once. In the background, the
 * map screen is started with a notification and applies the profile when it comes up.
 */
package app.quadetix.routing

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.quadetix.MapScreen
import app.quadetix.MwmActivity
import app.quadetix.sdk.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trip counters that unlock once the ride starts, and the Bluetooth auto-start. */
@RunWith(RobolectricTestRunner::class)
class TripAndBluetoothTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each read asks the helper again and sees the latch as it is now.
   */
  private val latched get() = TripTriggerHelper.isTripStartedLatched(app)

  /** A fix a second after the last one (the location manager hands on one a second). */
  private fun fix(lat: Double) {
    MapScreen.idle(1000)
    MapScreen.fix(lat, 7.0, 10f, 0f)
  }

  @Test
  fun tripCountersUnlockOnTheThirdMovingFixAndResetLocksThem() {
    MapScreen.start()
    // Starts from a locked state, whatever the launch left behind.
    NavigationController.resetAllTripStats(app)
    fix(45.0)
    fix(45.0001)
    assertFalse(latched)
    // The third consecutive moving fix, one second after the second, sets the latch.
    fix(45.0002)
    assertTrue(latched)

    // A reset relocks the counters and restarts the count, so two more fixes are not enough.
    NavigationController.resetAllTripStats(app)
    fix(45.0003)
    fix(45.0004)
    assertFalse(latched)
  }

  @Test
  fun speedAndBluetoothTriggersCombineAsSet() {
    // Calls the helper n times with speed 10 and an accurate fix, and returns only the last
    // answer.
    fun moving(fixes: Int) = (1..fixes).map { TripTriggerHelper.shouldUnlockTripCounters(app, 10f, true) }.last()
    // Clears the running count so the calls below start from zero.
    TripTriggerHelper.onTripReset()
    moving(2)
    assertFalse(TripTriggerHelper.shouldUnlockTripCounters(app, 10f, false)) // an inaccurate fix starts the count again
    // After the break, two accurate fixes are not enough. The next one, the third of the new run,
    // unlocks.
    assertFalse(moving(2))
    assertTrue(moving(1))
    assertFalse(TripTriggerHelper.shouldUnlockTripCounters(app, 90f, true))
    assertFalse(TripTriggerHelper.shouldUnlockWithoutGps(app))

    TripTriggerHelper.setBtEnabled(app, true) // both required, no device connected
    assertFalse(moving(3))
    // With either trigger enough, three moving fixes unlock again even with no device connected.
    TripTriggerHelper.setRequireBoth(app, false)
    assertTrue(moving(3))
    // With only the Bluetooth trigger left and no device connected, moving fixes no longer unlock.
    TripTriggerHelper.setSpeedEnabled(app, false)
    assertFalse(moving(3))
    assertFalse(TripTriggerHelper.shouldUnlockWithoutGps(app))

    // A granted permission, an enabled adapter and a connected A2DP profile let Bluetooth alone
    // unlock, even at speed 0 with an inaccurate fix.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
    assertTrue(TripTriggerHelper.shouldUnlockTripCounters(app, 0f, false))
    assertTrue(TripTriggerHelper.shouldUnlockWithoutGps(app))

    TripTriggerHelper.setBtEnabled(app, false)
    // With both triggers switched off, the helper answers true even at speed 0 with an inaccurate
    // fix.
    assertTrue(TripTriggerHelper.shouldUnlockTripCounters(app, 0f, false))
  }

  /**
   * Robolectric creates the manifest's providers only on first use, so androidx.startup does not track the
   * app: each test says whether it is in front.
   */
  private fun inFront(front: Boolean) {
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState =
      if (front) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
  }

  private fun connect(address: String) {
    // The stored device address and Touring profile are the same on every call. Only the broadcast
    // device varies, so only a matching address counts.
    app.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE).edit()
      .putString("srpro_bt_moto_device_address", "00:11:22:33:AA:BB").putString("srpro_bt_moto_profile", "Touring").commit()
    val device = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(address)
    // The connection broadcast carries the device under the standard extra, as the platform sends
    // it.
    app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    MapScreen.idle(0)
  }

  @Test
  fun motorcycleConnectingWhileTheAppIsInFrontAppliesItsProfileInPlace() {
    MapScreen.start()
    inFront(true)
    Router.setMotorcycleProfile(Router.MotorcycleProfile.Short)
    // A matching device while in front switches the profile in place.
    connect("00:11:22:33:AA:BB")
    assertEquals(Router.MotorcycleProfile.Touring, Router.getMotorcycleProfile())
    // No activity is started while the app is already in front.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun motorcycleConnectingInTheBackgroundStartsTheMapScreenWhichAppliesItsProfile() {
    inFront(false)
    Router.setMotorcycleProfile(Router.MotorcycleProfile.Short)
    // A device other than the stored one starts nothing.
    connect("00:00:00:00:00:01")
    assertNull(shadowOf(app).nextStartedActivity)

    connect("00:11:22:33:AA:BB")
    val start = shadowOf(app).nextStartedActivity
    assertEquals(MwmActivity::class.java.name, start.component!!.className)
    // The background start comes with exactly one notification.
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    // The profile stays unchanged until the started screen runs.
    assertEquals(Router.MotorcycleProfile.Short, Router.getMotorcycleProfile())
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The activity is built from the very intent that was started. Its setup applies the Touring
    // profile.
    Robolectric.buildActivity(MwmActivity::class.java, start).setup()
    MapScreen.idle(0)
    assertEquals(Router.MotorcycleProfile.Touring, Router.getMotorcycleProfile())
  }
}
