/*
 * Pins down the rules the GPX code relies on. These are which element kind supplies the points,
 * where the title comes from and in which encoding, how rename rewrites a file, and how a
 * simulated ride ends. Parsing goes through `parseGpxBytes` with `"file"` as the fallback title.
 * The rename and ride tests run on the map screen.
 */
package app.quadetix.routing

import app.quadetix.MapScreen
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.routing.GpxUi.enter
import app.quadetix.routing.GpxUi.settle
import app.quadetix.routing.GpxUi.tap
import app.quadetix.sdk.routing.RoutingController
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.nio.charset.Charset

/** The rules the GPX jobs rest on: which points and title a file gives, rename, the ride's end. */
@RunWith(RobolectricTestRunner::class)
class GpxRulesTest {
  /**
   * The string is encoded with the given charset, so its encoding declaration can be tested
   * against real bytes.
   */
  private fun parse(xml: String, charset: Charset = Charsets.UTF_8) =
    GpxRouteController.parseGpxBytes(xml.toByteArray(charset), "file")

  @Test
  fun trackPointsWinOverRoutePointsOverWaypoints() {
    val wpts = "<wpt lat=\"1\" lon=\"1\"><name>Fuel</name></wpt><wpt lat=\"2\" lon=\"2\"/>"
    val rte = "<rte><name>R</name><rtept lat=\"3\" lon=\"3\"/><rtept lat=\"4\" lon=\"4\"/></rte>"
    val trk = "<trk><trkseg><TRKPT lat=\"5\" lon=\"5\"/><trkpt lat=\"6,0\" lon=\"6\"/><trkpt lat=\"7\" lon=\"7\"/></trkseg></trk>"
    // The track wins over the route and the waypoints. Uppercase `TRKPT` counts as a track point,
    // while the point with the comma decimal "6,0" is dropped, which leaves 5 and 7.
    assertArrayEquals(doubleArrayOf(5.0, 7.0), parse("<gpx>$wpts$rte$trk</gpx>")!!.lats, 0.0)
    val oneTrackPoint = parse("<gpx>$wpts$rte<trk><trkpt lat=\"5\" lon=\"5\"/></trk></gpx>")!!
    // A single track point is not enough, so the route's two points and its name are used instead.
    assertArrayEquals(doubleArrayOf(3.0, 4.0), oneTrackPoint.lats, 0.0)
    assertEquals("R", oneTrackPoint.name)
    assertArrayEquals(doubleArrayOf(1.0, 2.0), parse("<gpx>$wpts</gpx>")!!.lons, 0.0)
    // When no element kind yields two points, the result is null.
    assertNull(parse("<gpx><wpt lat=\"1\" lon=\"1\"/><trkpt lat=\"2\" lon=\"2\"/></gpx>"))
    // Broken XML throws rather than returning null.
    assertThrows(XmlPullParserException::class.java) { parse("<gpx>$trk</trkseg></gpx>") }
  }

  @Test
  fun titleIsTheTracksOwnNameInTheFilesEncoding() {
    val points = "<trkseg><trkpt lat=\"1\" lon=\"1\"><name>Turn left</name></trkpt><trkpt lat=\"2\" lon=\"2\"/></trkseg>"
    val noName = "<gpx><metadata><name>Meta</name></metadata><wpt lat=\"0\" lon=\"0\"><name>W</name></wpt><trk>$points</trk></gpx>"
    // Metadata, waypoint and track-point names are ignored, so the fallback title is used.
    assertEquals("file", parse(noName)!!.name)
    val latin1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><gpx><trk><name>Straße</name>$points</trk></gpx>"
    assertEquals("Straße", parse(latin1, Charsets.ISO_8859_1)!!.name)
    // The encoding declaration is honoured for ISO-8859-1 as well as for UTF-16.
    assertEquals("Straße", parse(latin1.replace("ISO-8859-1", "UTF-16"), Charsets.UTF_16)!!.name)
  }

  @Test
  fun renameKeepsTheEncodingAndChangesOnlyTheRouteName() {
    val a = MapScreen.start()
    val dir = File(a.filesDir, "gpx_routes").apply { mkdirs() }
    // The name `Neu` is already taken, so the rename must pick `Neu_2`.
    File(dir, "Neu.gpx").writeText("taken")
    val xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><gpx><metadata><author><name>Jörg</name></author></metadata>" +
      "<trk><name>Straße</name><trkseg><trkpt lat=\"1\" lon=\"1\"><name>Kehre</name></trkpt><trkpt lat=\"2\" lon=\"2\"/></trkseg></trk></gpx>"
    val file = File(dir, "Strasse.gpx").apply { writeBytes(xml.toByteArray(Charsets.ISO_8859_1)) }

    GpxRouteController.openLocalGpxFileForRoute(a, file)
    settle()
    tap(a.getString(R.string.gpx_route_rename))
    enter("Neu", a.getString(R.string.save))
    assertFalse(file.exists())
    val renamed = File(dir, "Neu_2.gpx").readBytes()
    // Apart from the track name the bytes are unchanged: the author Jörg and the point name Kehre
    // stay, and the file is still ISO-8859-1.
    assertEquals(xml.replace("Straße", "Neu"), String(renamed, Charsets.ISO_8859_1))
    assertEquals("Neu", GpxRouteController.parseGpxBytes(renamed, "x")!!.name)
  }

  @Test
  fun rideRunsToTheTracksEndThenRealFixesCountAgain() {
    val a = MapScreen.start()
    val location = MwmApplication.from(a).locationHelper
    // The first two points are identical, and the last one carries an altitude of 120.
    val points = listOf(GpxPoint(45.0, 7.0), GpxPoint(45.0, 7.0), GpxPoint(45.001, 7.0, 120.0))
    GpxRideSimulator.startSimulation(a, points, 60.0, "Short")
    MapScreen.idle(0)
    RoutingController.get().cancel() // a cancel while the route is still starting up does not end the ride
    assertTrue(GpxRideSimulator.isSimulating())

    MapScreen.idle(30_000)
    assertFalse(GpxRideSimulator.isSimulating())
    val end = location.savedLocation!!
    assertEquals(45.001, end.latitude, 1e-9)
    // The ride ends exactly on the last point, keeping that point's altitude, with speed 0.
    assertEquals(120.0, end.altitude, 1e-9)
    assertEquals(0f, end.speed)
    MapScreen.fix(50.0, 10.0, 0f, 0f)
    // After the ride ends, a real fix is stored again.
    assertEquals(50.0, location.savedLocation!!.latitude, 0.0)
  }
}
