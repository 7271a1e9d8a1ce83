/*
 * Checks a remote JSON manifest for a newer build, offers the update in a custom dark dialog,
 * downloads the APK with a cancellable progress dialog and hands it to the system package
 * installer. checkForUpdates gates the check, runs fetchReleaseInfo on ioExecutor and posts the
 * decision back through mainHandler to showUpdateDialog. From that dialog, downloadAndInstallApk
 * streams the file on the same executor and calls launchApkInstaller on the main thread. Because
 * the executor has a single thread, a check and a download never run at the same time; queued work
 * waits its turn. The two volatile flags are shared state that stop duplicate checks.
 */
package app.quadetix.updater

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import app.quadetix.R
import app.quadetix.backup.BackupRestoreController
import app.quadetix.sdk.util.Config

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object OtaUpdateController {
    private const val HOST = "updates.example"
    private const val VERSION_JSON_URL = "https://$HOST/motomaps_version.json"

    private const val PREFS = "srpro_cockpit_prefs"
    private const val KEY_LAST_CHECK_MS = "ota_last_check_ms"
    private const val KEY_LAST_INSTALLED_VERSION_CODE = "last_installed_ota_version_code"

    /**
     * Built-in version of this app; a remote versionCode above this number is enough on its own to
     * offer an update.
     */
    private const val CURRENT_VERSION_CODE = 26120606
    private const val CURRENT_VERSION_NAME = "2026.12.06-6-FDroid"

    /**
     * Single worker thread for all network and file I/O, so a download started while a check is
     * still running waits until that check finishes.
     */
    @JvmField
    val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set before the first automatic fetch runs, even if that fetch later fails, so automatic
     * checks happen at most once while this process lives.
     */
    @JvmField
    @Volatile
    var autoCheckedThisSession = false

    /**
     * Raised on the calling thread and lowered only inside runnables posted to mainHandler, so a
     * new check is refused until the previous result or failure has been delivered.
     */
    @JvmField
    @Volatile
    var checkInProgress = false

    /**
     * Parsed manifest; missing fields become 0 or blank, and each changelog falls back to the
     * shared "changelog" key when its own key is blank.
     */
    data class ReleaseInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelogEn: String,
        val changelogSr: String,
    )

    /**
     * Automatic calls skip silently when a check has already happened this session, a check is
     * running, there is no network, or the device is roaming without permission; manual calls only
     * respect a running check and report every outcome with a toast.
     */
    @JvmStatic
    fun checkForUpdates(activity: Activity, manual: Boolean) {
        val appContext = activity.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        if (!manual) {
            if (autoCheckedThisSession || checkInProgress) return
            if (!isNetworkConnected(appContext)) return

            // Roaming is allowed if either the Config switch or the weather roaming preference
            // permits it; the update check reuses that setting rather than keeping its own.
            val allowRoaming = Config.isRouteWeatherRoamingAllowed() ||
                prefs.getBoolean("route_weather_allow_roaming", false)
            if (isRoaming(appContext) && !allowRoaming) return

            autoCheckedThisSession = true
        } else {
            if (checkInProgress) return
            Toast.makeText(activity, R.string.ota_checking_updates, Toast.LENGTH_SHORT).show()
        }

        /**
         * Set before queueing, so a second call made before the worker starts is already blocked.
         */
        checkInProgress = true
        ioExecutor.execute {
            runCatching {
                val remote = fetchReleaseInfo()
                // The timestamp is written only after a successful fetch and parse; a thrown
                // exception skips it and goes to onFailure.
                prefs.edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()

                val lastInstalled = prefs.getInt(KEY_LAST_INSTALLED_VERSION_CODE, 0)
                // Since && binds tighter than ||, an update is offered when the APK URL is present
                // and either the remote code beats CURRENT_VERSION_CODE, or it beats the last
                // downloaded code and the version name compares newer. Example: remote code 5 with
                // lastInstalled 0 passes the second branch only if isRemoteNewer agrees.
                val hasUpdate = remote.apkUrl.isNotBlank() &&
                    (remote.versionCode > CURRENT_VERSION_CODE || remote.versionCode > lastInstalled && remote.versionName.isNotBlank() && isRemoteNewer(remote.versionName, CURRENT_VERSION_NAME))

                mainHandler.post {
                    checkInProgress = false
                    // The activity was captured before the network call and may have gone away
                    // since; the flag is still cleared first so later checks are not blocked.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    if (hasUpdate) {
                        showUpdateDialog(activity, remote)
                    } else if (manual) {
                        Toast.makeText(activity, R.string.ota_up_to_date, Toast.LENGTH_SHORT).show()
                    }
                }
            }.onFailure {
                // Any failure, including HTTP errors and malformed JSON, ends here; automatic
                // checks fail quietly and only manual ones show a toast.
                mainHandler.post {
                    checkInProgress = false
                    if (manual && !activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, R.string.ota_check_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun fetchReleaseInfo(): ReleaseInfo {
        // A millisecond timestamp query parameter, together with the no-cache headers, makes every
        // request distinct so intermediate caches cannot serve an old manifest.
        val bustUrl = "$VERSION_JSON_URL?t=${System.currentTimeMillis()}"
        val connection = URL(bustUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.useCaches = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Pragma", "no-cache")
        connection.setRequestProperty("User-Agent", "SRProMotoMaps/$CURRENT_VERSION_NAME")

        try {
            val code = connection.responseCode
            // Non-2xx responses become IOException so checkForUpdates handles them through the
            // same failure path as network errors.
            if (code !in 200..299) throw IOException("HTTP $code")

            val json = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            val defaultChangelog = root.optString("changelog", "").trim()
            return ReleaseInfo(
                versionCode = root.optInt("versionCode", 0),
                versionName = root.optString("versionName", "").trim(),
                apkUrl = root.optString("apkUrl", "").trim(),
                changelogEn = root.optString("changelog_en", "").trim().ifBlank { defaultChangelog },
                changelogSr = root.optString("changelog_sr", "").trim().ifBlank { defaultChangelog },
            )
        } finally {
            // Runs on both success and failure, so the connection is released even when parsing
            // throws.
            connection.disconnect()
        }
    }

    /**
     * Must be called on the main thread with a live activity; checkForUpdates guarantees both
     * before calling it.
     */
    fun showUpdateDialog(activity: Activity, info: ReleaseInfo) {
        val density = activity.resources.displayMetrics.density
        val container = createDarkCard(activity, density)

        val title = TextView(activity).apply {
            text = activity.getString(
                R.string.ota_update_available_title,
                info.versionName.ifBlank { info.versionCode.toString() },
            )
            setTextColor(0xFFF3F4F6.toInt())
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, (8 * density).toInt())
        }
        container.addView(title)

        // The changelog block is added only when the chosen language or its fallback has text, so
        // an empty manifest changelog leaves no empty scroll area.
        val localizedChangelog = pickLocalizedChangelog(activity, info)
        if (localizedChangelog.isNotBlank()) {
            val scrollView = ScrollView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = (14 * density).toInt()
                }
            }
            val changelogView = TextView(activity).apply {
                text = localizedChangelog
                setTextColor(0xFF9CA3AF.toInt())
                textSize = 13.5f
                setLineSpacing(0f, 1.25f)
            }
            scrollView.addView(changelogView)
            container.addView(scrollView)
        }

        // The click handlers below capture this variable before it is assigned; clicks can only
        // arrive after show, by which time it holds the dialog.
        var dialog: AlertDialog? = null

        val downloadButton = createFullWidthButton(
            activity = activity,
            text = activity.getString(R.string.ota_download_install),
            backgroundColor = 0xFFFF6D00.toInt(),
            textColor = Color.WHITE,
            density = density,
        ) {
            dialog?.dismiss()
            downloadAndInstallApk(activity, info)
        }
        container.addView(downloadButton)

        val backupAndUpdateButton = createFullWidthButton(
            activity = activity,
            text = activity.getString(R.string.ota_backup_first_and_update),
            backgroundColor = 0xFF1B1E24.toInt(),
            textColor = 0xFFF3F4F6.toInt(),
            density = density,
        ) {
            dialog?.dismiss()
            Toast.makeText(activity, R.string.backup_creating_notice, Toast.LENGTH_SHORT).show()
            // The download starts whether or not the backup produced a result; a null result only
            // skips the confirmation toast.
            BackupRestoreController.exportFullBackupSilently(activity) { result ->
                if (activity.isFinishing || activity.isDestroyed) return@exportFullBackupSilently
                if (result != null) {
                    Toast.makeText(activity, R.string.backup_saved_local_notice, Toast.LENGTH_SHORT).show()
                }
                downloadAndInstallApk(activity, info)
            }
        }
        container.addView(backupAndUpdateButton)

        val laterButton = createFullWidthButton(
            activity = activity,
            text = activity.getString(R.string.later),
            backgroundColor = Color.TRANSPARENT,
            textColor = 0xFF9CA3AF.toInt(),
            density = density,
        ) {
            dialog?.dismiss()
        }
        container.addView(laterButton)

        // A transparent window background lets the rounded card from createDarkCard show as the
        // dialog's visible shape.
        dialog = AlertDialog.Builder(activity)
            .setView(container)
            .setCancelable(true)
            .create()
            .also { alert ->
                alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        dialog.show()
    }

    fun downloadAndInstallApk(activity: Activity, info: ReleaseInfo) {
        val density = activity.resources.displayMetrics.density
        // Shared between the cancel button on the main thread and the copy loop on the worker;
        // once set, it stops the loop and suppresses the failure toast.
        val cancelled = AtomicBoolean(false)
        val progressContainer = createDarkCard(activity, density)

        val progressTitle = TextView(activity).apply {
            text = activity.getString(
                R.string.ota_downloading_title,
                info.versionName.ifBlank { info.versionCode.toString() },
            )
            setTextColor(0xFFF3F4F6.toInt())
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, (12 * density).toInt())
        }
        progressContainer.addView(progressTitle)

        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Stays indeterminate until the server reports a positive content length and the first
            // progress update arrives.
            isIndeterminate = true
            max = 100
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = (8 * density).toInt()
            }
        }
        progressContainer.addView(progressBar)

        val progressText = TextView(activity).apply {
            text = activity.getString(R.string.ota_downloading_starting)
            setTextColor(0xFF9CA3AF.toInt())
            textSize = 13f
            setPadding(0, 0, 0, (12 * density).toInt())
        }
        progressContainer.addView(progressText)

        var dialog: AlertDialog? = null

        val cancelButton = createFullWidthButton(
            activity = activity,
            text = activity.getString(R.string.cancel),
            backgroundColor = 0xFF1B1E24.toInt(),
            textColor = 0xFFF3F4F6.toInt(),
            density = density,
        ) {
            cancelled.set(true)
            dialog?.dismiss()
        }
        progressContainer.addView(cancelButton)

        // Not cancelable by back press or outside touch, so the Cancel button is the only way to
        // stop the download and set the flag.
        dialog = AlertDialog.Builder(activity)
            .setView(progressContainer)
            .setCancelable(false)
            .create()
            .also { alert ->
                alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        dialog.show()

        val appContext = activity.applicationContext
        ioExecutor.execute {
            var connection: HttpURLConnection? = null
            // Every earlier .apk in the update folder is deleted first, so at most one downloaded
            // package is kept; the new file is named after the version code.
            val updateDir = File(appContext.getExternalFilesDir(null), "update").apply { mkdirs() }
            updateDir.listFiles { file -> file.isFile && file.name.endsWith(".apk", ignoreCase = true) }?.forEach { it.delete() }
            val apkFile = File(updateDir, "${info.versionCode}.apk")

            try {
                // Keeps any query already in the URL: "x.apk?a=1" gets "&" plus the timestamp,
                // while "x.apk" gets "?" plus the timestamp.
                val separator = if (info.apkUrl.contains('?')) "&" else "?"
                val bustedApkUrl = "${info.apkUrl}${separator}${System.currentTimeMillis()}"
                val apkUrl = URL(bustedApkUrl)
                // Only https URLs are downloaded; any other scheme throws and is reported through
                // the catch block like a network failure.
                if (!apkUrl.protocol.equals("https", ignoreCase = true)) {
                    throw IllegalStateException("Unsupported scheme ${apkUrl.protocol}")
                }
                connection = (apkUrl.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    useCaches = false
                    instanceFollowRedirects = true
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("User-Agent", "SRProMotoMaps/$CURRENT_VERSION_NAME")
                }

                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    throw IllegalStateException("HTTP ${connection.responseCode}")
                }

                // contentLengthLong exists only from API 24; both variants return -1 when the
                // server sends no length, which later selects the branch without a percentage.
                val total = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connection.contentLengthLong
                } else {
                    connection.contentLength.toLong()
                }

                var downloaded = 0L
                var lastProgressAt = 0L
                val buffer = ByteArray(16 * 1024)

                BufferedInputStream(connection.inputStream).use { input ->
                    FileOutputStream(apkFile).use { output ->
                        while (!cancelled.get()) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            downloaded += read

                            val now = System.currentTimeMillis()
                            // UI updates are throttled to one post every 150 ms so the main thread
                            // is not flooded with a runnable per buffer.
                            if (now - lastProgressAt >= 150L) {
                                lastProgressAt = now
                                val currentDownloaded = downloaded
                                mainHandler.post {
                                    if (total > 0L) {
                                        // Example: 5,242,880 of 20,971,520 bytes gives 25; the
                                        // coercion keeps the value in 0..100 if the server sent a
                                        // length smaller than the real body.
                                        val percent = ((currentDownloaded * 100L) / total).toInt().coerceIn(0, 100)
                                        progressBar.isIndeterminate = false
                                        progressBar.progress = percent
                                        progressText.text = String.format(
                                            Locale.US,
                                            "",
                                            percent,
                                            currentDownloaded / 1_048_576.0,
                                            total / 1_048_576.0,
                                        )
                                    } else {
                                        progressText.text = String.format(
                                            Locale.US,
                                            "",
                                            currentDownloaded / 1_048_576.0,
                                        )
                                    }
                                }
                            }
                        }
                        output.flush()
                    }
                }

                // A cancelled download leaves its partial file behind, records nothing and posts
                // nothing, because the dialog was already dismissed.
                if (cancelled.get()) return@execute

                // The code is recorded once the file is fully written, before the installer runs,
                // so checkForUpdates compares against this value from then on whether or not the
                // install completes.
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_LAST_INSTALLED_VERSION_CODE, info.versionCode)
                    .apply()

                mainHandler.post {
                    dialog?.dismiss()
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        launchApkInstaller(activity, apkFile)
                    }
                }
            } catch (_: Throwable) {
                // Catches everything, including the scheme and HTTP exceptions thrown above; no
                // toast is shown when the user cancelled or the activity is gone.
                mainHandler.post {
                    dialog?.dismiss()
                    if (!cancelled.get() && !activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, R.string.ota_download_failed, Toast.LENGTH_LONG).show()
                    }
                }
            } finally {
                // Runs on every path, including the early return after cancellation.
                connection?.disconnect()
            }
        }
    }

    fun launchApkInstaller(activity: Activity, file: File) {
        runCatching {
            // getUriForFile throws if no provider with this authority is declared or if its paths
            // do not cover the update folder; runCatching then shows the failure toast instead of
            // crashing.
            val uri = FileProvider.getUriForFile(activity, "dev.srpro.motomaps.provider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK starts the installer in its own task; the read grant lets it open the
                // content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        }.onFailure {
            Toast.makeText(activity, R.string.ota_download_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the stored interface language and decides whether the Serbian changelog should be
     * shown.
     */
    fun pickLocalizedChangelog(context: Context, info: ReleaseInfo): String {
        val savedLanguage = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("app_ui_language", "")
            .orEmpty()
            .lowercase(Locale.US)

        val userWantsSerbian = when {
            savedLanguage.startsWith("") -> true
            savedLanguage.isNotEmpty() -> false
            else -> Locale.getDefault().language.lowercase(Locale.US).startsWith("")
        }

        // Whichever language is preferred, a blank changelog in that language falls back to the
        // other one, so text appears whenever either one has any.
        return if (userWantsSerbian) {
            info.changelogSr.ifBlank { info.changelogEn }
        } else {
            info.changelogEn.ifBlank { info.changelogSr }
        }
    }

    /**
     * Returns true only when the remote version is strictly greater; equal versions return false.
     */
    fun isRemoteNewer(remoteVersion: String, currentVersion: String): Boolean {
        fun tokens(value: String): List<Int> {
            return value.split(*charArrayOf())
                .mapNotNull { token -> token.toIntOrNull() }
        }

        val remote = tokens(remoteVersion)
        val current = tokens(currentVersion)
        // The shorter list is padded with zeros, so [2026, 12] and [2026, 12, 0] compare equal,
        // and [2026, 12, 7] beats [2026, 12, 6] at the third position.
        val size = maxOf(remote.size, current.size)
        for (i in 0 until size) {
            val remotePart = remote.getOrElse(i) { 0 }
            val currentPart = current.getOrElse(i) { 0 }
            if (remotePart == currentPart) continue
            // The first position that differs decides the result; later positions are never looked
            // at.
            return remotePart > currentPart
        }
        return false
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the check requires the active network to have the internet capability;
            // it does not test whether that network has been validated.
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            cm.activeNetworkInfo?.isConnected == true
        }
    }

    fun isRoaming(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // From API 28 only an active cellular network can count as roaming, and Wi-Fi returns
        // false even while the SIM is roaming abroad.
        if (connectivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val network = connectivity.activeNetwork
            val caps = network?.let { connectivity.getNetworkCapabilities(it) }
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            }
            return false
        }

        // Before API 28, or when no ConnectivityManager is available, the result comes from
        // TelephonyManager; a missing service counts as not roaming.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return telephony?.isNetworkRoaming == true
    }

    /**
     * Vertical container shared by both dialogs; dp values are multiplied by density, so 18 dp
     * padding is 36 px at density 2.0.
     */
    fun createDarkCard(activity: Activity, density: Float): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (18 * density).toInt(),
                (18 * density).toInt(),
                (18 * density).toInt(),
                (18 * density).toInt(),
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 18 * density
                setColor(0xFF22262E.toInt())
                // Dividing by density and truncating can round a 1 dp stroke down to 0 px on
                // screens with density below 1.
                setStroke((1 * density).toInt(), 0x2EFFFFFF)
            }
        }
    }

    /**
     * Styled TextView used as a button; it fills the card width, and onClick runs on the main
     * thread from the view's click listener.
     */
    fun createFullWidthButton(
        activity: Activity,
        text: CharSequence,
        backgroundColor: Int,
        textColor: Int,
        density: Float,
        onClick: () -> Unit,
    ): TextView {
        return TextView(activity).apply {
            this.text = text
            setTextColor(textColor)
            textSize = 14.5f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(
                (14 * density).toInt(),
                (12 * density).toInt(),
                (14 * density).toInt(),
                (12 * density).toInt(),
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * density
                setColor(backgroundColor)
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // The top margin spaces the stacked buttons from each other and from the content
                // above them.
                topMargin = (8 * density).toInt()
            }
            setOnClickListener { onClick() }
        }
    }
}
