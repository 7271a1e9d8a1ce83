/*
 * Decides when trip counters may start, using two optional triggers kept in one private
 * SharedPreferences file: sustained GPS speed and a connected Bluetooth audio device. The getters
 * and setters read and write that file through the application context. The device selection is
 * stored as comma-joined addresses and pipe-joined names, and older single-value keys are kept in
 * step so the readers can fall back to them. shouldUnlockTripCounters is meant to be called on
 * each location update: it advances the in-memory moving-tick counter, then combines the speed
 * result with a live Bluetooth check according to the enabled flags and the require-both flag.
 * onTripReset clears that counter.
 */
package app.quadetix.routing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit

object TripTriggerHelper {

    /**
     * Uses the application context so the returned prefs hold no Activity; the other methods open
     * the same file by name directly.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)

    /**
     * Counts consecutive calls to shouldUnlockTripCounters whose speed was in the moving range. It
     * is kept in memory only, so it starts again at zero with each process. Volatile makes a write
     * on one thread visible to readers on other threads.
     */
    @JvmField @Volatile var consecutiveMovingTicks = 0

    @JvmStatic
    fun isSpeedEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .getBoolean("trip_trigger_speed_enabled", true)
    }

    @JvmStatic
    fun setSpeedEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .edit {
                putBoolean("trip_trigger_speed_enabled", enabled)
            }
    }

    @JvmStatic
    fun isBtEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .getBoolean("trip_trigger_bt_enabled", false)
    }

    @JvmStatic
    fun setBtEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .edit {
                putBoolean("trip_trigger_bt_enabled", enabled)
            }
    }

    @JvmStatic
    fun isBtAutoStartAppEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .getBoolean("srpro_bt_autostart_app_enabled", false)
    }

    @JvmStatic
    fun setBtAutoStartAppEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .edit { putBoolean("srpro_bt_autostart_app_enabled", enabled) }
    }

    @JvmStatic
    fun getBtAddresses(context: Context): Set<String> {
        val prefs = context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)

        val encoded = prefs.getString("srpro_trip_bt_device_addresses", null)
        if (!encoded.isNullOrBlank()) {
            val addresses = encoded.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toCollection(linkedSetOf())
            if (addresses.isNotEmpty()) return addresses
        }

        // Fall back to the single-address prefs.
        val legacySingle = prefs.getString("srpro_trip_bt_device_address", null)?.trim()
        if (!legacySingle.isNullOrEmpty()) return linkedSetOf(legacySingle)
        // The oldest key defaults to "ANY", so a fresh install reads as any-device mode.
        val legacySingleOld = prefs.getString("trip_trigger_bt_address", "ANY")?.trim()
        if (!legacySingleOld.isNullOrEmpty()) return linkedSetOf(legacySingleOld)

        return linkedSetOf("ANY")
    }

    @JvmStatic
    fun getBtNames(context: Context): List<String> {
        val prefs = context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
        val encoded = prefs.getString("srpro_trip_bt_device_names", null)
        if (!encoded.isNullOrBlank()) {
            val names = encoded.split("|")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            if (names.isNotEmpty()) return names
        }

        val legacy = prefs.getString("trip_trigger_bt_name", "Any Bluetooth Audio/Moto Device")?.trim()
        return if (legacy.isNullOrEmpty()) listOf("Any Bluetooth Audio/Moto Device") else listOf(legacy)
    }

    @JvmStatic
    fun isAnyBtDeviceSelected(context: Context): Boolean {
        val addresses = getBtAddresses(context)
        return addresses.isEmpty() || addresses.any { it.equals("ANY", ignoreCase = true) }
    }

    @JvmStatic
    fun getBtNamesSummary(context: Context, anyLabel: String): String {
        // Any mode shows the caller's label instead of the stored placeholder name.
        if (isAnyBtDeviceSelected(context)) return anyLabel
        val names = getBtNames(context)
        return if (names.isEmpty()) anyLabel else names.joinToString(", ")
    }

    @JvmStatic
    fun setBtDevice(context: Context, address: String, name: String) {
        setBtDevices(context, listOf(address), listOf(name))
    }

    @JvmStatic
    fun setBtDevices(context: Context, selectedAddresses: List<String>, selectedNames: List<String>) {
        val cleanAddresses = selectedAddresses
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val cleanNames = selectedNames
            .map { it.trim().replace("|", " ") }
            .filter { it.isNotEmpty() }

        val anyMode = cleanAddresses.isEmpty() || cleanAddresses.any { it.equals("ANY", ignoreCase = true) }
        prefs(context).edit {
            if (anyMode) {
                putString("srpro_trip_bt_device_addresses", "ANY")
                putString("srpro_trip_bt_device_names", "Any Bluetooth Audio/Moto Device")
                putString("srpro_trip_bt_device_address", "ANY")
                putString("trip_trigger_bt_address", "ANY")
                putString("trip_trigger_bt_name", "Any Bluetooth Audio/Moto Device")
            } else {
                val names = if (cleanNames.isNotEmpty()) cleanNames else cleanAddresses
                putString("srpro_trip_bt_device_addresses", cleanAddresses.joinToString(","))
                putString("srpro_trip_bt_device_names", names.joinToString("|"))
                putString("srpro_trip_bt_device_address", cleanAddresses.first())
                putString("trip_trigger_bt_address", cleanAddresses.first())
                putString("trip_trigger_bt_name", names.joinToString(", "))
            }
        }
    }

    @JvmStatic
    fun matchesSelectedBluetoothDevice(context: Context, device: BluetoothDevice?): Boolean {
        if (isAnyBtDeviceSelected(context)) return true
        if (device == null) return false

        val selectedAddresses = getBtAddresses(context)
        val deviceAddress = runCatching { device.address }.getOrNull()
        if (!deviceAddress.isNullOrBlank() && selectedAddresses.any { it.equals(deviceAddress, ignoreCase = true) }) return true

        val deviceName = runCatching { device.name }.getOrNull()
        if (!deviceName.isNullOrBlank()) {
            val selectedNames = getBtNames(context)
            if (selectedNames.any { it.equals(deviceName, ignoreCase = true) }) return true
        }

        return false
    }

    @JvmStatic
    fun isRequireBoth(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .getBoolean("trip_trigger_require_both", true)
    }

    @JvmStatic
    fun setRequireBoth(context: Context, require: Boolean) {
        context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .edit {
                putBoolean("trip_trigger_require_both", require)
            }
    }

    @JvmStatic
    fun isTripStartedLatched(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .getBoolean("trip_started_moving", false)
    }

    @JvmStatic
    fun setTripStartedLatched(context: Context, latched: Boolean) {
        context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
            .edit {
                putBoolean("trip_started_moving", latched)
            }
    }

    @JvmStatic
    fun onTripReset() {
        consecutiveMovingTicks = 0
    }

    @JvmStatic
    fun isTargetBluetoothConnected(context: Context): Boolean {
        val selectedAddresses = getBtAddresses(context)
        val selectedNames = getBtNames(context)
        val anyMode = selectedAddresses.isEmpty() || selectedAddresses.any { it.equals("ANY", ignoreCase = true) }

        if (isAudioBluetoothConnected(context, anyMode, selectedAddresses, selectedNames)) return true
        return isBluetoothAdapterDeviceConnected(context, anyMode, selectedAddresses)
    }

    /**
     * Looks through the current audio output devices (API 23+) for a Bluetooth audio type. In any
     * mode the first such output matches. Otherwise its product name must equal a selected name,
     * or on API 28+ its address must equal a selected address. Any exception yields false.
     */
    fun isAudioBluetoothConnected(
        context: Context,
        anyMode: Boolean,
        selectedAddresses: Set<String>,
        selectedNames: List<String>
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return try {
            val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return false
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
                if (!isBluetoothAudioType(device.type)) return@any false
                if (anyMode) return@any true

                val deviceName = device.productName?.toString().orEmpty()
                val nameMatches = deviceName.isNotBlank() && selectedNames.any { it.equals(deviceName, ignoreCase = true) }
                // AudioDeviceInfo.getAddress exists only from API 28, so on lower levels only
                // names can match.
                val addressMatches = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    selectedAddresses.any { it.equals(device.address, ignoreCase = true) }
                nameMatches || addressMatches
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A2DP and SCO count on every level; the BLE headset and speaker types count only from API 31,
     * where those constants were added.
     */
    fun isBluetoothAudioType(type: Int): Boolean {
        return when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
            else -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
        }
    }

    /**
     * On API 31+ it returns false unless BLUETOOTH_CONNECT is granted, and it needs an enabled
     * adapter. In any mode, a connected HEADSET or A2DP profile is enough. Otherwise, each bonded
     * device whose address is selected is asked through reflection whether it is connected; in any
     * mode every bonded device is asked. Any Throwable, including a missing method, yields false.
     */
    fun isBluetoothAdapterDeviceConnected(
        context: Context,
        anyMode: Boolean,
        selectedAddresses: Set<String>
    ): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }

            val adapter = getBluetoothAdapter(context) ?: return false
            if (!adapter.isEnabled) return false

            if (anyMode &&
                (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                    adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
            ) {
                return true
            }

            val devices = adapter.bondedDevices ?: return false
            // invoke returns an Object, so only a boxed true counts as connected.
            val isConnectedMethod = BluetoothDevice::class.java.getMethod("isConnected")
            devices.any { device ->
                val addressMatches = anyMode || selectedAddresses.any { it.equals(device.address, ignoreCase = true) }
                if (!addressMatches) false else isConnectedMethod.invoke(device) == true
            }
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        val manager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    @JvmStatic
    fun shouldUnlockTripCounters(context: Context, speedMps: Float, hasSpeed: Boolean): Boolean {
        if (hasSpeed && speedMps >= 1.39f && speedMps < 85.0f) {
            consecutiveMovingTicks++
        } else {
            consecutiveMovingTicks = 0
        }

        val speedEnabled = isSpeedEnabled(context)
        val btEnabled = isBtEnabled(context)
        // With both triggers off, counters are never gated.
        if (!speedEnabled && !btEnabled) return true

        val speedMetConsecutive = consecutiveMovingTicks >= 3
        // Skipped when the Bluetooth trigger is off, so a disabled trigger always reads as not
        // connected.
        val btConnected = if (btEnabled) isTargetBluetoothConnected(context) else false

        return when {
            speedEnabled && !btEnabled -> speedMetConsecutive
            !speedEnabled && btEnabled -> btConnected
            else -> if (isRequireBoth(context)) speedMetConsecutive && btConnected else speedMetConsecutive || btConnected
        }
    }

    @JvmStatic
    fun shouldUnlockWithoutGps(context: Context): Boolean {
        val speedEnabled = isSpeedEnabled(context)
        val btEnabled = isBtEnabled(context)
        if (!speedEnabled && !btEnabled) return true
        if (!btEnabled) return false // Speed trigger rely peka GPS speed huabun; GPS offline speed bantu detect.

        if (speedEnabled && isRequireBoth(context)) return false

        return isTargetBluetoothConnected(context)
    }
}
