package app.quadetix.routing

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.quadetix.MwmApplication
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.sdk.routing.RoutingController
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Round trip from the rider's position: a direction, then a distance, and the loop is routed and
 * started like a GPX route.
 */
object RoundTripGeneratorController {
  // Accent colour of the menu rows (0xFFFF6D00).
  private const val COLOR_ACTION_PRIMARY = 0xFFFF6D00.toInt()
  // The loop is a regular polygon of this many equal legs.
  private const val LEGS = 6
  private const val EARTH_RADIUS_M = 6_371_000.0
  private const val DEFAULT_DISTANCE_KM = "100"

  @JvmStatic
  fun showDialog(activity: FragmentActivity) {
    val start = MwmApplication.from(activity).locationHelper.savedLocation
    if (start == null) {
      Toast.makeText(activity, R.string.round_trip_error_no_start, Toast.LENGTH_SHORT).show()
      return
    }
    // Clockwise from north, 45° apart.
    val directions = intArrayOf(
      R.string.round_trip_dir_north, R.string.round_trip_dir_northeast, R.string.round_trip_dir_east,
      R.string.round_trip_dir_southeast, R.string.round_trip_dir_south, R.string.round_trip_dir_southwest,
      R.string.round_trip_dir_west, R.string.round_trip_dir_northwest,
    )
    val items = directions.mapIndexed { i, label ->
      CockpitActionDialog.ActionItem(activity.getString(label), R.drawable.ic_cockpit_round_trip, COLOR_ACTION_PRIMARY) {
        askDistance(activity, start.latitude, start.longitude, i * 45.0)
      }
    } + CockpitActionDialog.ActionItem(
      activity.getString(R.string.round_trip_dir_random), R.drawable.ic_cockpit_round_trip, COLOR_ACTION_PRIMARY,
    ) {
      askDistance(activity, start.latitude, start.longitude, Random.nextDouble(360.0))
    }
    CockpitActionDialog.showMenu(
      activity,
      activity.getString(R.string.round_trip_dialog_title),
      items,
      activity.getString(R.string.round_trip_direction_label),
    )
  }

  private fun askDistance(activity: FragmentActivity, lat: Double, lon: Double, bearingDeg: Double) {
    CockpitActionDialog.showInput(
      activity,
      activity.getString(R.string.round_trip_distance_label),
      DEFAULT_DISTANCE_KM,
      activity.getString(R.string.round_trip_generate_action),
      onPositive = { text ->
        val km = text.replace(',', '.').toDoubleOrNull()
        val loop = km?.takeIf { it > 0 }?.let { loopWaypoints(lat, lon, it * 1000, bearingDeg) }
        // The loop starts at the rider, so the route is taken from its first point, forwards.
        if (loop != null && RoutingController.get().buildGpxRouteAndAutoStart(loop.first, loop.second, false, false)) {
          val title = activity.getString(R.string.round_trip_dialog_title)
          NavigationController.showTemporaryNowMessage(activity.getString(R.string.gpx_route_building_notice, title), 4000L)
        } else {
          Toast.makeText(activity, R.string.round_trip_error_generation_failed, Toast.LENGTH_SHORT).show()
        }
      },
    )
  }

  /**
   * The loop's points (lats, lons): a regular polygon of [LEGS] equal legs whose perimeter is
   * [totalMeters], from ([lat], [lon]) with the first leg heading [bearingDeg] and right turns
   * after it, back to the start.
   */
  @JvmStatic
  fun loopWaypoints(lat: Double, lon: Double, totalMeters: Double, bearingDeg: Double): Pair<DoubleArray, DoubleArray> {
    val lats = DoubleArray(LEGS + 1)
    val lons = DoubleArray(LEGS + 1)
    lats[0] = lat
    lons[0] = lon
    val legRad = totalMeters / LEGS / EARTH_RADIUS_M
    for (i in 1 until LEGS) {
      // Great-circle destination from the previous corner.
      val phi1 = Math.toRadians(lats[i - 1])
      val theta = Math.toRadians(bearingDeg + (i - 1) * 360.0 / LEGS)
      val phi2 = asin(sin(phi1) * cos(legRad) + cos(phi1) * sin(legRad) * cos(theta))
      val dLambda = atan2(sin(theta) * sin(legRad) * cos(phi1), cos(legRad) - sin(phi1) * sin(phi2))
      lats[i] = Math.toDegrees(phi2)
      lons[i] = (lons[i - 1] + Math.toDegrees(dLambda) + 540.0) % 360.0 - 180.0
    }
    lats[LEGS] = lat
    lons[LEGS] = lon
    return lats to lons
  }
}
