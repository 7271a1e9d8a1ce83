/*
 * Runs the over-the-air updater against a local update server that serves the files of a temporary
 * folder. Each test publishes a version document there and calls checkForUpdates or
 * downloadAndInstallApk. It then waits in settle() before looking at dialogs, toasts or the next
 * started activity. The controller's static flags outlive a test, so setUp and the automatic-check
 * test reset them. A plain HttpServer on loopback checks that a non-HTTPS download is refused, and
 * isRemoteNewer is checked on its own.
 */
package app.quadetix.updater

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.quadetix.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import updateserver.UpdateServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The updater against the update server's stand-in, reached as https://updates.example (see pom.xml). */
@RunWith(RobolectricTestRunner::class)
class OtaUpdateControllerTest {
  /**
   * The update server's document root; JUnit deletes it after each test.
   */
  @get:Rule
  val folder = TemporaryFolder()

  private lateinit var server: UpdateServer
  private lateinit var activity: Activity
  /**
   * 100,000 bytes cycling through every byte value, so a shortened or altered download fails the
   * array comparison.
   */
  private val apk = ByteArray(100_000) { it.toByte() }

  @Before
  fun setUp() {
    // Listens on 443, the HTTPS port, and answers from the files written into the folder.
    server = UpdateServer(folder.root, 443)
    File(folder.root, "moto.apk").writeBytes(apk)
    activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    // Cleared so each test's check starts as if none were running.
    OtaUpdateController.checkInProgress = false
  }

  @After
  fun tearDown() = server.close()

  /**
   * Writes the version document the updater fetches. Only versionCode varies between tests, and
   * the APK link always names moto.apk, written in setUp.
   */
  private fun publish(versionCode: Int) = File(folder.root, "motomaps_version.json").writeText(
    """{"versionCode": $versionCode, "versionName": "2026.12.20-9-FDroid",
       "apkUrl": "https://updates.example/moto.apk", "changelog": "Faster routing"}""")

  /** Lets the updater's background work and what it posts to the main thread finish. */
  private fun settle() {
    // Waits for an empty task queued on ioExecutor after the updater's own work, then runs what
    // that work posted to the main looper.
    OtaUpdateController.ioExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Every TextView under a view, depth first, so dialog texts and buttons can be found by text
   * without ids.
   */
  private fun texts(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  @Test
  fun manualCheckOffersNewerReleaseAndDownloadStartsInstaller() {
    publish(26120607)
    // true marks a manual check; the automatic test passes false.
    OtaUpdateController.checkForUpdates(activity, true)
    settle()

    val offer = ShadowDialog.getLatestDialog()
    assertTrue(offer.isShowing)
    val shown = texts(offer.window!!.decorView)
    // The offer's title is formatted with the published versionName.
    assertTrue(shown.any { it.text == activity.getString(R.string.ota_update_available_title, "2026.12.20-9-FDroid") })
    // The download runs in the background, so a second settle is needed before the file and the
    // install intent exist.
    shown.first { it.text == activity.getString(R.string.ota_download_install) }.performClick()
    settle()

    // The APK is stored under update/ in the app's external files folder, named after the version
    // code.
    val saved = File(activity.getExternalFilesDir(null), "update/26120607.apk")
    assertArrayEquals(apk, saved.readBytes())
    val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("application/vnd.android.package-archive", install.type)
    // A content URI of the app's file provider with a read grant, so the installer can open a file
    // in app storage.
    assertEquals("dev.srpro.motomaps.provider", install.data!!.authority)
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun manualCheckWithoutNewerReleaseSaysUpToDate() {
    // One below the version offered in the first test: no dialog, only the up-to-date toast.
    publish(26120606)
    OtaUpdateController.checkForUpdates(activity, true)
    settle()

    assertNull(ShadowDialog.getLatestDialog())
    assertEquals(activity.getString(R.string.ota_up_to_date), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun serverErrorSaysTheCheckFailed() {
    // no motomaps_version.json: the server answers 404
    OtaUpdateController.checkForUpdates(activity, true)
    settle()

    // A failed fetch shows no offer and reports through a toast instead.
    assertNull(ShadowDialog.getLatestDialog())
    assertEquals(activity.getString(R.string.ota_check_failed), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun automaticCheckRunsOncePerRun() {
    publish(26120607)
    // The once-per-run flag is static and is cleared here so this test sees a fresh run.
    OtaUpdateController.autoCheckedThisSession = false // as at the app's start
    val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
    val online = ShadowNetworkCapabilities.newInstance()
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Gives the active network internet capability before the automatic (false) check.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    OtaUpdateController.checkForUpdates(activity, false)
    settle()
    val offer = ShadowDialog.getLatestDialog()
    assertTrue(offer.isShowing)
    offer.dismiss()

    OtaUpdateController.checkForUpdates(activity, false)
    settle()
    // The latest dialog is still the dismissed offer, so the second automatic check showed
    // nothing.
    assertTrue(ShadowDialog.getLatestDialog() === offer)
  }

  @Test
  fun plainHttpApkIsRefused() {
    // a plain HTTP server that would hand out the APK
    val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Answers every path with the full APK, so only the plain-HTTP scheme can make this download
    // fail.
    plain.createContext("/") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
    plain.start()
    // Port 0 above lets the system choose a free port, read back here.
    val url = "http://updates.example:${plain.address.port}/moto.apk"
    try {
      OtaUpdateController.downloadAndInstallApk(activity, OtaUpdateController.ReleaseInfo(26120607, "v", url, "", ""))
      settle()
    } finally {
      // Stopped even if the call throws, so the port is freed.
      plain.stop(0)
    }

    assertEquals(activity.getString(R.string.ota_download_failed), ShadowToast.getTextOfLatestToast())
    // No installer was launched.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
  }

  @Test
  fun versionNamesCompareNumerically() {
    // Compared as numbers: as strings, "9" would sort after "10".
    assertTrue(OtaUpdateController.isRemoteNewer("10", "9"))
    assertFalse(OtaUpdateController.isRemoteNewer("9", "10"))
    assertFalse(OtaUpdateController.isRemoteNewer("7", "7"))
  }
}
