/*
 * Tests backup and restore through BackupRestoreController on a bare AppCompatActivity. Export is
 * tapped in the dialog, and the zip is found through the shared intent's stream URI. The same zip
 * is then restored through a second dialog. The other tests check that a zip whose entry names
 * climb out of their folders restores nothing, and that a single preferences XML is merged into
 * existing preferences. settle waits on the controller's executor and then idles the main looper.
 * This way, results posted back from background work, such as toasts, are present before the
 * assertions run.
 */
package app.quadetix.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.quadetix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupRestoreControllerTest {
  private lateinit var activity: Activity

  @Before
  fun setUp() {
    // The same reflective clear runs again after each test through @After.
    forgetFileProviderRoots()
    activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
  }

  /** FileProvider keeps its roots for the process, but each test has new folders: before and after this one. */
  @After
  fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

  /** Lets the background work and what it posts to the main thread finish. */
  private fun settle() {
    // get blocks until the empty task has run on ioExecutor. Idling then runs whatever background
    // work posted to the main thread.
    BackupRestoreController.ioExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun tapRow(label: Int) {
    // Finds the TextView that shows the label's string. The click goes to its parent, the row.
    fun find(v: View): TextView? = when (v) {
      is TextView -> v.takeIf { it.text == activity.getString(label) }
      is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
      else -> null
    }
    (find(ShadowDialog.getLatestDialog().window!!.decorView)!!.parent as View).performClick()
  }

  @Test
  fun exportedBackupRestoresRoutesPlacesAndSettings() {
    val files = activity.filesDir
    File(files, "gpx_routes").mkdirs()
    File(files, "gpx_routes/alps.gpx").writeText("<gpx>alps</gpx>")
    File(files, "bookmarks").mkdirs()
    File(files, "bookmarks/cafes.kml").writeText("<kml>cafes</kml>")
    val cockpit = activity.getSharedPreferences("srpro_cockpit_prefs", Context.MODE_PRIVATE)
    // The cockpit preferences hold an int and a string set, so both types must survive the round
    // trip.
    cockpit.edit().putInt("car_fuel_range_km", 500).putStringSet("slots", setOf("fuel", "eat")).commit()

    var zip: File? = null
    // zip is still null here. The Runnable captures the variable, not its value, so it reads the
    // file assigned further down when the restore runs.
    val restore = Runnable { BackupRestoreController.importFullBackup(activity, Uri.fromFile(zip)) }
    BackupRestoreController.showBackupRestoreDialog(activity, restore)
    tapRow(R.string.backup_action_export)
    settle()
    // Export starts a chooser whose EXTRA_INTENT is the share intent. Its stream URI names the
    // zip, which lies in the external files folder under the URI's last segment.
    val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("dev.srpro.motomaps.provider", stream.authority)
    zip = File(activity.getExternalFilesDir(null), stream.lastPathSegment!!)
    // each file once, bookmarks only from where they are kept
    assertEquals(listOf("gpx_routes/alps.gpx", "bookmarks/cafes.kml"),
      ZipFile(zip).use { z -> z.entries().toList().map { it.name }.filterNot { it.startsWith("shared_prefs/") } })

    // The data files are deleted, one value changes, and a key is added, so the restore's effect
    // can be checked.
    File(files, "gpx_routes/alps.gpx").delete()
    File(files, "bookmarks/cafes.kml").delete()
    cockpit.edit().putInt("car_fuel_range_km", 100).putBoolean("added_later", true).commit()
    BackupRestoreController.showBackupRestoreDialog(activity, restore)
    tapRow(R.string.backup_action_restore)
    settle()

    assertEquals(activity.getString(R.string.backup_restore_success), ShadowToast.getTextOfLatestToast())
    assertEquals("<gpx>alps</gpx>", File(files, "gpx_routes/alps.gpx").readText())
    assertEquals("<kml>cafes</kml>", File(files, "bookmarks/cafes.kml").readText())
    // After the restore, the bookmarks folder must hold only cafes.kml.
    assertEquals(listOf("cafes.kml"), File(files, "bookmarks").list()!!.toList())
    assertEquals(500, cockpit.getInt("car_fuel_range_km", 0))
    assertEquals(setOf("fuel", "eat"), cockpit.getStringSet("slots", null))
    // the cockpit's preferences are replaced, not merged
    assertFalse(cockpit.contains("added_later"))
  }

  @Test
  fun entriesLeavingTheirFolderAreSkipped() {
    // Two entries climb out with "..", and one sits in a folder that is not restored. Each entry
    // carries a valid preferences XML, so a written entry would set k in prefs x.
    val zip = File(activity.cacheDir, "evil.zip")
    ZipOutputStream(zip.outputStream()).use { out ->
      for (name in listOf("gpx_routes/../evil.gpx", "shared_prefs/../../x.xml", "other/ride.gpx")) {
        out.putNextEntry(ZipEntry(name))
        out.write("<map><int name=\"k\" value=\"1\"/></map>".toByteArray())
        out.closeEntry()
      }
    }
    BackupRestoreController.importFullBackup(activity, Uri.fromFile(zip))
    settle()

    // The import must report failure as a whole, and nothing may be written outside the folders.
    assertEquals(activity.getString(R.string.backup_restore_failed), ShadowToast.getTextOfLatestToast())
    assertFalse(File(activity.filesDir, "gpx_routes/evil.gpx").exists())
    assertFalse(activity.getSharedPreferences("x", Context.MODE_PRIVATE).contains("k"))
  }

  @Test
  fun otherPreferencesAreMergedValueByValue() {
    // "kept" is not in the XML and must stay, while n changes from 1 to 7.
    val prefs = activity.getSharedPreferences("poi_layer_prefs", Context.MODE_PRIVATE)
    prefs.edit().putString("kept", "yes").putInt("n", 1).commit()
    // The XML uses every value tag. The long, 8 000 000 000, exceeds the int range. &amp; must
    // decode to &. The int with value "x" must be dropped without blocking the others.
    val xml = """<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
      <map>
        <int name="n" value="7"/><long name="l" value="8000000000"/><float name="f" value="1.5"/>
        <boolean name="b" value="true"/><string name="s">text &amp; more</string>
        <set name="set"><string>a</string><string>b</string></set>
        <int name="bad" value="x"/>
      </map>"""
    // Called directly, with no dialog or executor, so the asserts can follow immediately.
    BackupRestoreController.restoreSharedPrefsXml(activity, "poi_layer_prefs", xml.toByteArray())

    assertEquals("yes", prefs.getString("kept", null))
    assertEquals(7, prefs.getInt("n", 0))
    assertEquals(8_000_000_000L, prefs.getLong("l", 0))
    assertEquals(1.5f, prefs.getFloat("f", 0f))
    assertTrue(prefs.getBoolean("b", false))
    assertEquals("text & more", prefs.getString("s", null))
    assertEquals(setOf("a", "b"), prefs.getStringSet("set", null))
    assertFalse(prefs.contains("bad"))
  }
}
