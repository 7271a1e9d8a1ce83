/*
 * Reacts to a Bluetooth ACL connection by comparing the connected device with the motorcycle,
 * helmet and car devices stored in shared preferences. On a match it writes the matching master
 * profile and sub-profile back to those preferences. The match, carried as a SmartProfileMatch, is
 * then applied at once on the main thread if core is initialized and the app is in the foreground.
 * Otherwise it is packed as extras into a launch intent for MwmActivity. The activity is started
 * directly, and a full-screen notification with the same intent is also posted when the direct
 * start fails, overlays are not allowed, or the screen is off or locked.
 */
package app.quadetix.routing

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.quadetix.MwmActivity
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.maplayer.FuelRangeController
import app.quadetix.maplayer.PoiLayerController
import app.quadetix.sdk.Map
import app.quadetix.sdk.Router
import app.quadetix.sdk.routing.RoutingController
import java.util.Locale

/**
 * BT-Trigger Broadcast-Receiver für Auto-Start bei Verbindung eines konfigurierten Geräts (ACL_CONNECTED).
 */
class BluetoothAutoStartReceiver : BroadcastReceiver() {

    /**
     * targetProfile is "MOTORCYCLE" or "CAR" as produced by the match methods. fuelRangeKm is read
     * from FuelRangeController at match time, and values of zero or below are never applied later.
     */
    data class SmartProfileMatch(
        val targetProfile: String,
        val subProfile: String?,
        val fuelRangeKm: Int,
    )

    /**
     * Intents other than ACTION_ACL_CONNECTED are dropped. Everything else sits inside a
     * catch-all, so a failure in any step silently ends handling.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            if (intent == null || intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) {
                return
            }

            // From Tiramisu on, the typed getParcelableExtra overload is used; older releases need
            // the deprecated untyped one. A null device simply yields no vehicle match.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }

            // This runs before any launch decision, so a matching device already has its profile
            // written to preferences. Without a vehicle match, handling continues only if generic
            // auto-start is enabled and the device is the one selected in TripTriggerHelper.
            val smartProfileMatch = applySmartVehicleProfileIfMatched(context, device)
            if (smartProfileMatch == null && !(TripTriggerHelper.isBtAutoStartAppEnabled(context) && TripTriggerHelper.matchesSelectedBluetoothDevice(context, device))) {
                return
            }

            // --- FOREGROUND + UI-PFAD ---
            val app = runCatching { MwmApplication.from(context) }.getOrNull()
            // Both checks default to false on any exception, which routes the flow to the launch
            // path instead of the in-process path.
            val corePlatformReady = runCatching { app?.quadeTix?.arePlatformAndCoreInitialized() ?: false }.getOrDefault(false)
            val appInForeground = runCatching {
                ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            }.getOrDefault(false)

            // When the app is already up and visible, no activity is launched. A vehicle match is
            // applied in place, and a connection matched only by the generic trigger ends here.
            if (corePlatformReady && appInForeground) {
                smartProfileMatch?.let { applySmartProfileInForeground(context.applicationContext, it) }
                return
            }

            // NEW_TASK is required because a receiver context has no task. SINGLE_TOP with
            // CLEAR_TOP reuses an existing MwmActivity instead of stacking a new one. The
            // sub-profile extra is omitted when empty.
            val activityIntent = Intent(context, MwmActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                smartProfileMatch?.let {
                    putExtra("extra_apply_smart_profile", it.targetProfile)
                    putExtra("extra_apply_smart_fuel_range", it.fuelRangeKm)
                    if (!it.subProfile.isNullOrEmpty()) {
                        putExtra("extra_apply_smart_sub_profile", it.subProfile)
                    }
                }
            }

            // Starting an activity from the background may throw. runCatching turns that into
            // launchedDirectly = false so the notification fallback still runs.
            val launchedDirectly = runCatching {
                context.startActivity(activityIntent)
            }.isSuccess

            val overlayGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // A missing service counts as neither off nor locked. Example: with the screen off,
            // isInteractive is false, so the notification is posted even if startActivity returned
            // normally.
            val preferFullScreenNotification = (powerManager?.isInteractive == false) || keyguardManager?.isKeyguardLocked == true

            // The notification is posted in addition to the direct start, not instead of it.
            if (!launchedDirectly || !overlayGranted || preferFullScreenNotification) {
                showFullScreenLaunchNotification(context, activityIntent)
            }

        } catch (t: Throwable) {
            // BT-Erkennung darf bei Fehlkonfiguration nie die App crashen.
        }
    }

    /**
     * Posted to the main looper and does nothing if the map engine has not been created yet.
     */
    fun applySmartProfileInForeground(context: Context, match: SmartProfileMatch) {
        Handler(Looper.getMainLooper()).post {
            try {
                if (!Map.isEngineCreated()) {
                    return@post
                }
                val controller = RoutingController.get()
                val isRoutingContext = controller.isPlanning || controller.isNavigating
                // Any other profile string gives a null router, so no router switch happens.
                val targetRouter = when (match.targetProfile) {
                    "MOTORCYCLE" -> Router.Motorcycle
                    "CAR" -> Router.Vehicle
                    else -> null
                }

                // During planning or navigation, the router is switched only if it differs from
                // lastRouterType, a positive fuel range is stored, and the change notice is sent
                // only when the router was not already the target. The POI layer and sub-profile
                // steps below are skipped. Example: navigating with Vehicle when a "CAR" match
                // arrives writes only the car fuel range.
                if (isRoutingContext) {
                    val routerUnchanged = targetRouter != null && controller.lastRouterType == targetRouter
                    if (!routerUnchanged && targetRouter != null) {
                        Router.set(targetRouter)
                    }
                    if (match.fuelRangeKm > 0) {
                        when (match.targetProfile) {
                            "MOTORCYCLE" -> FuelRangeController.setMotorcycleFuelRangeKm(context, match.fuelRangeKm)
                            "CAR" -> FuelRangeController.setCarFuelRangeKm(context, match.fuelRangeKm)
                        }
                    }
                    if (!routerUnchanged) {
                        NavigationController.notifyMasterProfileChanged(context)
                    }
                    return@post
                }

                // Outside routing, the POI master profile is set, and a non-empty motorcycle
                // sub-profile is parsed and applied. The change notice is always sent afterwards.
                when (match.targetProfile) {
                    "MOTORCYCLE" -> {
                        PoiLayerController.setActiveMasterProfile(context, Router.Motorcycle)
                        if (!match.subProfile.isNullOrEmpty()) {
                            PoiLayerController.applyMotorcycleProfileEnvironment(context, parseMotorcycleProfile(match.subProfile).type)
                        }
                        if (match.fuelRangeKm > 0) {
                            FuelRangeController.setMotorcycleFuelRangeKm(context, match.fuelRangeKm)
                        }
                    }
                    "CAR" -> {
                        PoiLayerController.setActiveMasterProfile(context, Router.Vehicle)
                        if (match.fuelRangeKm > 0) {
                            FuelRangeController.setCarFuelRangeKm(context, match.fuelRangeKm)
                        }
                    }
                }
                NavigationController.notifyMasterProfileChanged(context)
            } catch (_: Throwable) { }
        }
    }

    /**
     * The order of checks sets precedence: motorcycle, then helmet, then car, and the first
     * enabled match wins. Each autostart flag defaults to true, so a stored address or name alone
     * is enough to match.
     */
    fun applySmartVehicleProfileIfMatched(context: Context, device: BluetoothDevice?): SmartProfileMatch? {
        if (device == null) {
            return null
        }

        val prefs = context.applicationContext.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
        // Reading the address or name may throw; an error becomes an empty string, and both empty
        // means no match.
        val deviceAddress = runCatching { device.address?.trim().orEmpty() }.getOrDefault("")
        val deviceName = runCatching { device.name?.trim().orEmpty() }.getOrDefault("")
        if (deviceAddress.isEmpty() && deviceName.isEmpty()) {
            return null
        }

        val motoAutoStartEnabled = prefs.getBoolean("srpro_bt_moto_autostart", true)
        val motoAddress = prefs.getString("srpro_bt_moto_device_address", "")?.trim().orEmpty()
        val motoName = prefs.getString("srpro_bt_moto_device_name", "")?.trim().orEmpty()
        if (motoAutoStartEnabled && matchesConfiguredDevice(deviceAddress, deviceName, motoAddress, motoName)) {
            return applyMotoSmartProfile(context, prefs)
        }

        val helmetAutoStartEnabled = prefs.getBoolean("srpro_bt_helmet_autostart", true)
        val helmetAddress = prefs.getString("srpro_bt_helmet_device_address", "")?.trim().orEmpty()
        val helmetName = prefs.getString("srpro_bt_helmet_device_name", "")?.trim().orEmpty()
        if (helmetAutoStartEnabled && matchesConfiguredDevice(deviceAddress, deviceName, helmetAddress, helmetName)) {
            return applyMotoSmartProfile(context, prefs)
        }

        val carAutoStartEnabled = prefs.getBoolean("srpro_bt_car_autostart", true)
        val carAddress = prefs.getString("srpro_bt_car_device_address", "")?.trim().orEmpty()
        val carName = prefs.getString("srpro_bt_car_device_name", "")?.trim().orEmpty()
        if (carAutoStartEnabled && matchesConfiguredDevice(deviceAddress, deviceName, carAddress, carName)) {
            // The sub-profile defaults to "Standard". The preferences are written with apply(), so
            // the write finishes asynchronously while the match is returned at once.
            val carProfile = prefs.getString("srpro_bt_car_profile", "Standard")?.trim().orEmpty()
            prefs.edit()
                .putString("active_master_profile", "CAR")
                .putString("srpro_settings_active_vehicle_profile", "CAR")
                .putString("srpro_settings_active_vehicle_sub_profile", carProfile)
                .apply()
            return SmartProfileMatch(
                targetProfile = "CAR",
                subProfile = carProfile,
                fuelRangeKm = FuelRangeController.getCarFuelRangeKm(context)
            )
        }

        return null
    }

    /**
     * Shared by motorcycle and helmet matches. The sub-profile defaults to "Short", and the same
     * three keys as the car branch are written with MOTORCYCLE.
     */
    fun applyMotoSmartProfile(context: Context, prefs: SharedPreferences): SmartProfileMatch {
        val motoProfile = prefs.getString("srpro_bt_moto_profile", "Short")?.trim().orEmpty()
        prefs.edit()
            .putString("active_master_profile", "MOTORCYCLE")
            .putString("srpro_settings_active_vehicle_profile", "MOTORCYCLE")
            .putString("srpro_settings_active_vehicle_sub_profile", motoProfile)
            .apply()
        return SmartProfileMatch(
            targetProfile = "MOTORCYCLE",
            subProfile = motoProfile,
            fuelRangeKm = FuelRangeController.getMotorcycleFuelRangeKm(context)
        )
    }

    /**
     * The address is checked before the name, and an empty configured value never matches.
     * Example: an empty configured address and configured name "Bike" match a connected name
     * "BIKE", since case is ignored.
     */
    fun matchesConfiguredDevice(
        connectedAddress: String,
        connectedName: String,
        configuredAddress: String,
        configuredName: String
    ): Boolean {
        if (configuredAddress.isNotEmpty() && connectedAddress.equals(configuredAddress, ignoreCase = true)) {
            return true
        }
        return configuredName.isNotEmpty() && connectedName.equals(configuredName, ignoreCase = true)
    }

    fun showFullScreenLaunchNotification(context: Context, activityIntent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // The channel is created on every call from Oreo on, using high importance, public
        // lock-screen visibility and a request to bypass Do Not Disturb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                FULL_SCREEN_CHANNEL_ID,
                context.getString(R.string.pref_bt_autostart_app_title),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.pref_bt_autostart_app_summary)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
            manager.createNotificationChannel(channel)
        }

        // FLAG_IMMUTABLE exists only from Marshmallow. FLAG_UPDATE_CURRENT replaces the extras of
        // a pending intent left from an earlier connection with the same request code.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            BT_AUTOSTART_NOTIFICATION_ID,
            activityIntent,
            piFlags
        )

        // Alarm category, maximum priority and the full-screen intent let the system bring up the
        // activity over a dark or locked screen. The notification is removed on tap or after
        // BT_FULLSCREEN_TIMEOUT_MS.
        val notification = NotificationCompat.Builder(context, FULL_SCREEN_CHANNEL_ID)
            .setSmallIcon(app.quadetix.branding.R.drawable.ic_splash)
            .setContentTitle(context.getString(R.string.pref_bt_autostart_app_title))
            .setContentText(context.getString(R.string.pref_bt_autostart_app_summary))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setTimeoutAfter(BT_FULLSCREEN_TIMEOUT_MS)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()
        manager.notify(BT_AUTOSTART_NOTIFICATION_ID, notification)
    }

    companion object {
        private const val FULL_SCREEN_CHANNEL_ID = "srpro_bt_autostart_channel"
        /**
         * Used as both the PendingIntent request code and the notification id, so each post
         * replaces the previous one.
         */
        private const val BT_AUTOSTART_NOTIFICATION_ID = 41092
        private const val BT_FULLSCREEN_TIMEOUT_MS = 10_000L

        @JvmStatic
        fun parseMotorcycleProfile(profile: String): Router.MotorcycleProfile {
            // Lowercasing uses Locale.ROOT so the result does not depend on device language. Any
            // unrecognised string, including the default "Short", maps to Short.
            return when (profile.lowercase(Locale.ROOT)) {
                "touring" -> Router.MotorcycleProfile.Touring
                "fast" -> Router.MotorcycleProfile.Fast
                "curvy" -> Router.MotorcycleProfile.Curvy
                "offroad" -> Router.MotorcycleProfile.Offroad
                else -> Router.MotorcycleProfile.Short
            }
        }
    }

}
