/*
 * Runs the GPX jobs end to end on the map screen. These are the route hub list, load with reverse
 * or join-nearest, import from a viewing intent or the document picker, and save as route, track,
 * device file or share. It also covers starting from a quick slot and the simulated ride. Files go
 * under the app's files folders, and picker results are faked with content URIs from a
 * FileProvider. Each check reads the active route back as a flat lat/lon array. The static root
 * cache of FileProvider is cleared around every test so each test's URIs resolve against its own
 * folders.
 */
package app.quadetix.routing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.quadetix.MapScreen
import app.quadetix.MwmActivity
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.routing.GpxUi.dialogTexts
import app.quadetix.routing.GpxUi.enter
import app.quadetix.routing.GpxUi.gpx
import app.quadetix.routing.GpxUi.settle
import app.quadetix.routing.GpxUi.star
import app.quadetix.routing.GpxUi.tap
import app.quadetix.sdk.Framework
import app.quadetix.sdk.routing.RoutingController
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The GPX jobs as the map screen joins them: load, import, save, quick slot, ride simulation. */
@RunWith(RobolectricTestRunner::class)
class GpxRouteJobsTest {
  /**
   * This is a three-point track running north along 7.0° in 0.01° steps.
   */
  private val coast = gpx("Coast", 45.0 to 7.0, 45.01 to 7.0, 45.02 to 7.0)

  /**
   * The points come back as one flat array in the order lat, lon, lat, lon.
   */
  private fun route() = Framework.nativeGetActiveRoutePoints()

  /** FileProvider keeps each authority's roots in a static map, and every test's app has its own folders. */
  @Before @After
  fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

  /** A file as a document picker answers it: a content:// URI of a provider. */
  private fun picked(a: Context, file: File) = FileProvider.getUriForFile(a, "dev.srpro.motomaps.provider", file)

  /**
   * Creates the folder when it is missing and returns the written file. By default the file is
   * `gpx_routes/Coast.gpx`.
   */
  private fun saved(a: Context, text: String, dir: String = "gpx_routes", name: String = "Coast.gpx") =
    File(File(a.filesDir, dir).apply { mkdirs() }, name).apply { writeText(text) }

  @Test
  fun hubListsTracksAndFilesAndStartsThePick() {
    val a = MapScreen.start()
    saved(a, coast)
    saved(a, gpx("alps", 1.0 to 1.0, 1.1 to 1.0), name = "alps.gpx") // same name as the saved track: hidden
    val track = File(a.cacheDir, "Alps.gpx").apply { writeText(gpx("Alps", 46.0 to 8.0, 46.01 to 8.0, 46.02 to 8.0)) }
    // Alps is loaded into the engine as a track, not saved as a route file.
    Framework.nativeLoadTrackFile(track.path)

    star(a, R.string.cockpit_load_route)
    val rows = dialogTexts()
    assertTrue(rows.toString(), rows.containsAll(listOf(a.getString(R.string.gpx_route_open_file), "Coast")))
    // The Alps track row (with its km suffix) and the `alps.gpx` route row share a name, so only
    // one of them may be listed.
    assertEquals(1, rows.count { it.startsWith("Alps (") || it == "alps" })

    tap("Coast")
    tap(a.getString(R.string.gpx_route_action_reverse))
    assertTrue(RoutingController.get().isNavigating)
    // Reverse starts navigation with the points in the opposite order.
    assertArrayEquals(doubleArrayOf(45.02, 7.0, 45.01, 7.0, 45.0, 7.0), route(), 1e-9)

    // The rider is placed between the track's second and third points.
    MapScreen.fix(46.011, 8.0, 0f, 0f)
    star(a, R.string.cockpit_load_route)
    tap("Alps")
    tap(a.getString(R.string.gpx_route_action_join_nearest))
    // Join-nearest starts at the rider's fix and goes on from the nearest point, 46.01. The first
    // point, 46.0, is dropped.
    assertArrayEquals(doubleArrayOf(46.011, 8.0, 46.01, 8.0, 46.02, 8.0), route(), 1e-9)
  }

  @Test
  fun gpxOpenedFromAnotherAppOrPickedIsCopiedAndStarted() {
    val a = MapScreen.start()
    val shared = File(a.cacheDir, "in/Ride Day.gpx").apply { parentFile!!.mkdirs(); writeText(coast) }
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "application/gpx+xml")
    // `single()` fails unless exactly one activity takes the intent, and that activity must be the
    // map screen.
    assertEquals(MwmActivity::class.java.name,
      a.packageManager.queryIntentActivities(view, 0).single().activityInfo.name)

    Robolectric.buildActivity(MwmActivity::class.java, view).setup()
    settle()
    // The copy keeps the file name, including its space, and the text unchanged.
    assertEquals(coast, File(a.filesDir, "gpx_routes/Ride Day.gpx").readText())
    tap(a.getString(R.string.gpx_route_action_start))
    assertArrayEquals(doubleArrayOf(45.0, 7.0, 45.01, 7.0, 45.02, 7.0), route(), 1e-9)

    star(a, R.string.cockpit_load_route)
    tap(a.getString(R.string.gpx_route_open_file))
    val pick = shadowOf(a).nextStartedActivityForResult
    // The open-file row launches the document picker for a result.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
    val other = File(a.cacheDir, "Hills.gpx").apply { writeText(gpx("Hills", 44.0 to 9.0, 44.1 to 9.0)) }
    // The picker's answer is a content URI, not a file path.
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked(a, other)))
    settle()
    assertTrue(File(a.filesDir, "gpx_routes/Hills.gpx").isFile)
    assertTrue(dialogTexts().contains("Hills"))
    tap(a.getString(R.string.gpx_route_action_start))
    assertArrayEquals(doubleArrayOf(44.0, 9.0, 44.1, 9.0), route(), 1e-9)
  }

  @Test
  fun activeRouteIsSavedAsRouteTrackDeviceFileOrShared() {
    val a = MapScreen.start()
    // Two points 0.01° apart are about 1112 m apart.
    RoutingController.get().buildGpxRouteAndAutoStart(doubleArrayOf(45.0, 45.01), doubleArrayOf(7.0, 7.0), false, false)
    MapScreen.idle(0)
    val point = "<trkpt lat=\"45.010000\" lon=\"7.000000\"/>"

    star(a, R.string.cockpit_save_route)
    tap(a.getString(R.string.routing_save_as_route))
    val defaultName = dialogTexts().first { it.startsWith("Route_") }
    // 1112 m rounds to 1 km, which gives the `_1km` suffix of the default name.
    assertTrue(defaultName, defaultName.endsWith("_1km"))
    tap(a.getString(R.string.save))
    assertTrue(File(a.filesDir, "gpx_routes/$defaultName.gpx").readText().contains(point))

    star(a, R.string.cockpit_save_route)
    tap(a.getString(R.string.routing_save_as_track))
    enter("Lake <1>", a.getString(R.string.save))
    // Angle brackets become underscores in the file name. Inside the XML they are escaped as
    // entities.
    assertTrue(File(a.filesDir, "gpx/Lake _1_.gpx").readText().contains("<name>Lake &lt;1&gt;</name>"))

    star(a, R.string.cockpit_save_route)
    tap(a.getString(R.string.routing_save_to_device))
    enter("Lake", a.getString(R.string.save))
    val create = shadowOf(a).nextStartedActivityForResult
    // The create-document request is titled with the entered name plus `.gpx`.
    assertEquals("Lake.gpx", create.intent.getStringExtra(Intent.EXTRA_TITLE))
    val out = File(a.cacheDir, "picked.gpx")
    shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(picked(a, out)))
    settle()
    assertTrue(out.readText().contains(point))
    assertEquals(a.getString(R.string.gpx_route_saved_named, "Lake"), ShadowToast.getTextOfLatestToast())

    star(a, R.string.cockpit_save_route)
    tap(a.getString(R.string.routing_share_gpx))
    enter("Lake", a.getString(R.string.ok))
    // The started intent is a chooser, and the actual send intent is inside its `EXTRA_INTENT`.
    val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The shared file is exposed through the app's own FileProvider authority and is readable
    // through the content resolver.
    assertEquals("dev.srpro.motomaps.provider", uri.authority)
    assertTrue(a.contentResolver.openInputStream(uri)!!.reader().readText().contains(point))
  }

  @Test
  fun pickAndSaveToDeviceFromAnotherFragmentActivityGetTheirResults() {
    // A plain FragmentActivity stands in here, so picking and exporting must not need the map
    // screen to receive their results.
    val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    GpxRouteController.openGpxFilePicker(a)
    val pick = shadowOf(a).nextStartedActivityForResult
    val hills = File(a.cacheDir, "Hills.gpx").apply { writeText(gpx("Hills", 44.0 to 9.0, 44.1 to 9.0)) }
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked(a, hills)))
    settle()
    assertTrue(File(a.filesDir, "gpx_routes/Hills.gpx").isFile)

    // The route is passed as a flat lat/lon array, the same layout the engine returns.
    GpxRouteController.launchExportRouteToDevice(a, "Lake", doubleArrayOf(45.0, 7.0, 45.01, 7.0))
    val create = shadowOf(a).nextStartedActivityForResult
    val out = File(a.cacheDir, "picked.gpx")
    shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(picked(a, out)))
    settle()
    assertTrue(out.readText().contains("<trkpt lat=\"45.010000\" lon=\"7.000000\"/>"))
  }

  @Test
  fun quickPoiSlotOfTypeGpxRouteStartsItAtOnce() {
    val a = MapScreen.start()
    val file = saved(a, coast)
    a.getSharedPreferences("quick_poi_slots", Context.MODE_PRIVATE).edit()
      .putString("slot_2_type", "GPX_ROUTE").putString("slot_2_label", "Coast").putString("slot_2_file", file.path).commit()
    a.findViewById<android.view.View>(R.id.btn_quick_poi)!!.performClick()
    MapScreen.idle(1000)
    a.findViewById<android.view.View>(R.id.search_eat)!!.performClick()
    settle()
    // The slot starts navigation directly, without the load dialog.
    assertArrayEquals(doubleArrayOf(45.0, 7.0, 45.01, 7.0, 45.02, 7.0), route(), 1e-9)
    assertTrue(RoutingController.get().isNavigating)
  }

  @Test
  fun simulatedRideFollowsTheRouteUntilTheRouteIsCancelled() {
    val a = MapScreen.start()
    saved(a, coast)
    val location = MwmApplication.from(a).locationHelper
    star(a, R.string.cockpit_load_route)
    tap("Coast")
    tap(a.getString(R.string.gpx_route_action_simulate))
    tap(a.getString(R.string.gpx_sim_speed_city))
    assertTrue(RoutingController.get().isNavigating)

    // After three simulated seconds the fix has moved more than about 22 m north (0.0002°) along
    // 7.0°.
    MapScreen.idle(3000)
    val fake = location.savedLocation!!
    assertEquals("SRProSimulator", fake.provider)
    assertTrue(fake.latitude > 45.0002 && fake.longitude == 7.0)
    // A real fix does not replace the simulated location while the simulation runs.
    MapScreen.fix(50.0, 10.0, 0f, 0f) // real GPS is ignored while simulating
    assertEquals("SRProSimulator", location.savedLocation!!.provider)

    MapScreen.idle(2000)
    RoutingController.get().cancel()
    assertFalse(GpxRideSimulator.isSimulating())
    MapScreen.idle(1000)
    MapScreen.fix(50.0, 10.0, 0f, 0f)
    // Once the route is cancelled and a second passes, real fixes are stored again.
    assertEquals(50.0, location.savedLocation!!.latitude, 0.0)
  }
}
