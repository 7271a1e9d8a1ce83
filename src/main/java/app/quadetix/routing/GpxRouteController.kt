/*
 * Imports GPX files, lists saved tracks, starts navigation or a ride simulation from their points,
 * and exports the active route as GPX. Inputs are a picked content URI, local files under
 * filesDir/gpx_routes and filesDir/gpx, or bookmark tracks fetched from Framework as flat lat/lon
 * arrays. File I/O and parsing run on the single ioExecutor, and results are posted to
 * mainHandler, where the activity is checked before any dialog opens. Parsing reduces a GPX to
 * parallel lat/lon arrays, preferring trkpt, then rtept, then wpt points. Those arrays feed the
 * action menu or go straight to RoutingController.buildGpxRouteAndAutoStart. Export to the device
 * stores the GPX bytes in two volatile fields between launching the document picker and
 * writePendingExportToUri, so those two calls must run in that order.
 */
package app.quadetix.routing

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Xml
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.quadetix.MwmActivity
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.sdk.Framework
import app.quadetix.sdk.bookmarks.data.BookmarkManager
import app.quadetix.sdk.routing.RoutingController
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * The shared state is mainHandler, ioExecutor and the two pending export fields. Every other
 * method works only from its arguments and the app's files.
 */
object GpxRouteController {
  /**
   * lats and lons are parallel arrays, and index i of each is one vertex. parseGpxBytes returns an
   * instance only when the chosen source has at least two points. hasTrackGeometry is true only
   * when the points came from trkpt elements. waypoints holds named wpt entries whichever source
   * supplied the geometry.
   */
  data class ParsedGpx(
    val name: String,
    val lats: DoubleArray,
    val lons: DoubleArray,
    val waypoints: List<GpxWaypoint>,
    val hasTrackGeometry: Boolean,
  )

  /**
   * description holds the first non-blank cmt or desc text of the wpt, or an empty string when
   * there is none.
   */
  data class GpxWaypoint(val lat: Double, val lon: Double, val name: String, val description: String)

  /** Элемент списка хаба: трек из закладок или локальный .gpx. */
  sealed class SavedTrackEntry(val displayTitle: String) {
    /**
     * trackId is the key passed to Framework.nativeGetTrackPointsById. trackName is also used to
     * look for a local .gpx file with the same name when the native lookup yields no geometry.
     */
    class BookmarkTrack(
      val trackId: Long,
      val trackName: String,
      displayTitle: String,
    ) : SavedTrackEntry(displayTitle)

    /**
     * trackName is the file stem. It becomes the route name when the GPX has no trk or rte name of
     * its own.
     */
    class LocalGpxFile(
      val file: File,
      val trackName: String,
      displayTitle: String,
    ) : SavedTrackEntry(displayTitle)
  }

  // Цвета пунктов меню: акцентный (0xFFFF6D00) и нейтральный (0xFFF3F4F6).
  private const val COLOR_ACTION_PRIMARY = 0xFFFF6D00.toInt()
  private const val COLOR_ACTION_NEUTRAL = 0xFFF3F4F6.toInt()

  /**
   * Worker lambdas post every Toast, dialog and routing call through this handler, because that
   * work must run on the main thread.
   */
  @JvmField
  val mainHandler = Handler(Looper.getMainLooper())

  // Single daemon worker thread for GPX import/export I/O.
  @JvmField
  val ioExecutor: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "GpxRouteLoader").apply { isDaemon = true } }

  /**
   * Открывает системный выбор GPX-файла. Из [MwmActivity] — через [MwmActivity.launchGpxFilePicker],
   * для других FragmentActivity — через их ActivityResultRegistry.
   */
  @JvmStatic
  fun openGpxFilePicker(activity: Activity) {
    val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      putExtra(
        Intent.EXTRA_MIME_TYPES,
        arrayOf(
          "application/gpx+xml",
          "application/octet-stream",
          "text/xml",
          "*/*"
        )
      )
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // MwmActivity starts the picker through its own launcher so the result comes back to it; other
    // fragment activities get the result through their result registry.
    if (activity is MwmActivity) {
      activity.launchGpxFilePicker(pickIntent)
    } else if (activity is FragmentActivity) {
      launchForUri(activity, pickIntent) { handleGpxUri(activity, it) }
    } else {
      // A plain startActivity returns no result, so this branch never passes a picked URI to
      // handleGpxUri.
      activity.startActivity(pickIntent)
    }
  }

  /** Starts [intent] through the activity's result registry; the URI it returns goes to [onUri]. */
  private fun launchForUri(activity: ComponentActivity, intent: Intent, onUri: (Uri) -> Unit) {
    // The launcher is declared before it is registered so that its own callback can unregister it
    // after the single result. A launcher registered directly on the registry is not tied to a
    // lifecycle, so it must be released by hand. The key includes the intent action, which gives
    // the open picker and the create-document picker separate keys.
    var launcher: ActivityResultLauncher<Intent>? = null
    launcher = activity.activityResultRegistry.register("gpx_" + intent.action, ActivityResultContracts.StartActivityForResult()) {
      launcher?.unregister()
      // When the user cancels, the result has no data URI, so onUri is skipped and the launcher is
      // simply released.
      it.data?.data?.let(onUri)
    }
    launcher.launch(intent)
  }

  @JvmStatic
  fun isGpxUri(resolver: android.content.ContentResolver, uri: Uri): Boolean {
    val name = queryDisplayName(resolver, uri)
    if (!name.isNullOrBlank() && name.lowercase(Locale.US).endsWith(".gpx")) return true
    val path = uri.path.orEmpty()
    if (path.lowercase(Locale.US).endsWith(".gpx")) return true
    val type = runCatching { resolver.getType(uri) }.getOrNull()
    if (!type.isNullOrBlank() && type.lowercase(Locale.US).contains("gpx")) return true
    return false
  }

  @JvmStatic
  fun handleGpxUri(activity: FragmentActivity, uri: Uri) {
    importGpxRouteAndConvert(activity, uri, null)
  }

  /** Импорт выбранного .gpx в gpx_routes и сразу диалог действий. */
  @JvmStatic
  fun importGpxRouteAndConvert(
    activity: FragmentActivity,
    uri: Uri,
    beforeConvert: Runnable?,
  ) {
    // The worker uses only the application context, so the import keeps running if the activity
    // goes away. The activity itself is touched only after the post to the main thread.
    val appContext = activity.applicationContext
    val resolver = appContext.contentResolver
    ioExecutor.execute {
      runCatching {
        // A null stream shows the error toast, and return@execute ends the whole worker task, so
        // nothing is written.
        val bytes =
          resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: run {
              showToastOnMain(appContext, R.string.gpx_route_empty_error)
              return@execute
            }
        // An empty file is rejected the same way, before a copy is made in gpx_routes.
        if (bytes.isEmpty()) {
          showToastOnMain(appContext, R.string.gpx_route_empty_error)
          return@execute
        }
        // The name comes from the provider's display name, else the last path segment, else a
        // timestamped name. It is then sanitized into a file name.
        val displayName =
          queryDisplayName(resolver, uri)
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "route_${System.currentTimeMillis()}.gpx"
        val safeName = sanitizeGpxFileName(displayName)
        val gpxDir = File(appContext.filesDir, "gpx_routes").apply { mkdirs() }
        val destFile = File(gpxDir, safeName)
        // The copy is written before parsing, so a file that later fails to parse still stays in
        // gpx_routes and appears in the hub list. FileOutputStream truncates, so an import with
        // the same sanitized name replaces the earlier copy.
        FileOutputStream(destFile).use { out -> out.write(bytes) }

        // The stem of the saved name is used as the route name only when the GPX has no trk or rte
        // name of its own.
        val parsed = parseGpxBytes(bytes, safeName.removeSuffix(".gpx"))
        mainHandler.post {
          // beforeConvert runs on the main thread before the result is checked, so it runs even
          // when parsing failed. The dialog callback below runs it again after a successful
          // rename.
          beforeConvert?.run()
          val gpx = parsed
          // parseGpxBytes already returns null below two points. This check covers that null and
          // also rejects any geometry that cannot form a route.
          if (gpx == null || gpx.lats.size < 2) {
            Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
            return@post
          }
          // The activity may have finished during the I/O, so the dialog is skipped then. The
          // error toast above uses the application context and still shows.
          if (activity.isFinishing || activity.isDestroyed) return@post
          // Passing destFile lets the action menu offer rename for the copy that was just saved.
          showConvertGpxToRouteDialog(activity, gpx.name, gpx.lats, gpx.lons, destFile) { _, _ ->
            beforeConvert?.run()
          }
        }
      }.onFailure {
        // Any exception from reading, writing or parsing ends up here as the generic error toast,
        // posted to the main thread.
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  /** Хаб: импорт .gpx + список сохранённых маршрутов (bookmark tracks + gpx_routes / gpx). */
  @JvmStatic
  fun showGpxHubDialog(activity: FragmentActivity) {
    val items = ArrayList<SavedTrackEntry>()
    val bookmarkNames = HashSet<String>()
    // Each record is split on '|' and needs at least five fields. Field 0 is the numeric id, 2 the
    // name, 3 the category and 4 the distance; field 1 is not read. For example,
    // "42|…|Coast|Trips|128.4" gives "Coast (128.4 km • Trips)". A category equal to the name,
    // ignoring case, gives "Coast (128.4 km)". Records that are short or have a non-numeric id are
    // skipped.
    val saved = runCatching { Framework.nativeGetAllSavedTracksInfo() }.getOrNull()
    if (saved != null) {
      for (s in saved) {
        val p = s.split('|')
        if (p.size < 5) continue
        val id = p[0].toLongOrNull() ?: continue
        val trackName = p[2].trim().ifEmpty { "Track" }
        val category = p[3].trim()
        val distance = p[4].trim()
        val subtitle =
          if (category.isNotEmpty() && !category.equals(trackName, ignoreCase = true)) {
            "$trackName ($distance km • $category)"
          } else {
            "$trackName ($distance km)"
          }
        items += SavedTrackEntry.BookmarkTrack(id, trackName, subtitle)
        // Names are stored in lowercase so that a local file whose stem matches a bookmark track
        // is left out of the list. For example, bookmark "Coast" hides gpx/coast.gpx.
        bookmarkNames.add(trackName.lowercase(Locale.US))
      }
    }
    // The final order is bookmark tracks first, then gpx_routes files newest first, then gpx files
    // newest first. A missing directory makes listFiles return null, and the safe call skips it.
    val roots = listOf(File(activity.filesDir, "gpx_routes"), File(activity.filesDir, "gpx"))
    for (root in roots) {
      root.listFiles()
        ?.filter { it.isFile && it.name.lowercase(Locale.US).endsWith(".gpx") }
        ?.sortedByDescending { it.lastModified() }
        ?.forEach { file ->
          val stem = file.name.removeSuffix(".gpx").removeSuffix(".GPX")
          if (stem.lowercase(Locale.US) in bookmarkNames) return@forEach
          items += SavedTrackEntry.LocalGpxFile(file, stem, stem)
        }
    }
    // One extra slot holds the "open file" action, which is always first in the menu.
    val actions = ArrayList<CockpitActionDialog.ActionItem>(items.size + 1)
    actions +=
      CockpitActionDialog.ActionItem(
        activity.getString(R.string.gpx_route_open_file),
        R.drawable.ic_import,
        COLOR_ACTION_PRIMARY,
      ) {
        openGpxFilePicker(activity)
      }
    for (item in items) {
      // This is a when expression over the sealed class, so the compiler requires a branch for
      // every subtype. A new entry type cannot be added without giving it an icon.
      val icon =
        when (item) {
          is SavedTrackEntry.BookmarkTrack -> R.drawable.ic_motorcycle
          is SavedTrackEntry.LocalGpxFile -> R.drawable.ic_file_gpx
        }
      actions +=
        CockpitActionDialog.ActionItem(item.displayTitle, icon, COLOR_ACTION_NEUTRAL) {
          when (item) {
            is SavedTrackEntry.BookmarkTrack -> openSavedBookmarkTrack(activity, item)
            is SavedTrackEntry.LocalGpxFile -> openLocalGpxFile(activity, item)
          }
        }
    }
    CockpitActionDialog.showMenu(
      activity,
      activity.getString(R.string.gpx_route_hub_title),
      actions,
    )
  }

  /**
   * The native call runs on the caller's thread. The flat array alternates lat and lon, so at
   * least 4 doubles means at least two vertices. For example, 6 doubles give 3 vertices, and
   * integer division drops an unpaired trailing value. If there is no usable geometry, a local
   * file with the track's name is tried, and otherwise the error toast shows.
   */
  fun openSavedBookmarkTrack(activity: FragmentActivity, entry: SavedTrackEntry.BookmarkTrack) {
    val points = runCatching { Framework.nativeGetTrackPointsById(entry.trackId) }.getOrNull()
    if (points != null && points.size >= 4) {
      val vertexCount = points.size / 2
      val lats = DoubleArray(vertexCount)
      val lons = DoubleArray(vertexCount)
      for (i in 0 until vertexCount) {
        lats[i] = points[i * 2]
        lons[i] = points[i * 2 + 1]
      }
      showConvertGpxToRouteDialog(activity, entry.trackName, lats, lons)
      return
    }
    val localSibling = findLocalGpxFileByName(activity, entry.trackName)
    if (localSibling != null) {
      openLocalGpxFile(
        activity,
        SavedTrackEntry.LocalGpxFile(localSibling, entry.trackName, entry.trackName),
      )
      return
    }
    Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
  }

  /**
   * This follows the same worker-then-main pattern as the import, but with no copy step. The
   * original file is passed to the dialog, so rename acts on that file itself.
   */
  fun openLocalGpxFile(activity: FragmentActivity, entry: SavedTrackEntry.LocalGpxFile) {
    val appContext = activity.applicationContext
    ioExecutor.execute {
      runCatching {
        val bytes = entry.file.readBytes()
        val parsed = parseGpxBytes(bytes, entry.trackName)
        mainHandler.post {
          val gpx = parsed
          if (gpx == null || gpx.lats.size < 2) {
            Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
            return@post
          }
          if (activity.isFinishing || activity.isDestroyed) return@post
          showConvertGpxToRouteDialog(activity, gpx.name, gpx.lats, gpx.lons, entry.file)
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  @JvmStatic
  fun openBookmarkTrackForRoute(activity: FragmentActivity, trackId: Long, trackName: String) {
    openSavedBookmarkTrack(
      activity,
      SavedTrackEntry.BookmarkTrack(trackId, trackName, trackName),
    )
  }

  /** Сразу диалог действий для сохранённого в приложении локального .gpx. */
  @JvmStatic
  fun openLocalGpxFileForRoute(activity: FragmentActivity, file: File) {
    // Only a lowercase ".gpx" or an uppercase ".GPX" suffix is stripped to form the display name.
    val stem = file.name.removeSuffix(".gpx").removeSuffix(".GPX")
    openLocalGpxFile(
      activity,
      SavedTrackEntry.LocalGpxFile(file, stem, stem),
    )
  }

  /**
   * Записывает bookmark-трек (точки из BM) во временный .gpx в cache/gpx_export.
   */
  @JvmStatic
  fun writeTrackToTempGpxFile(
    context: Context,
    trackId: Long,
    trackName: String,
  ): File? {
    // Returns null when the native call throws, returns null, or yields fewer than two vertices,
    // so callers must handle the absence of a file.
    val flat = runCatching { Framework.nativeGetTrackPointsById(trackId) }.getOrNull() ?: return null
    if (flat.size < 4) return null
    val n = flat.size / 2
    // The capacity is only a size estimate to limit StringBuilder growth and does not affect the
    // output.
    val sb = StringBuilder(n * 48 + 256)
    val escapedName = trackName
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
    sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
    sb.append("""<gpx version="1.1" creator="SRProMotoMaps" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
    sb.append("  <trk>\n")
    sb.append("    <name>").append(escapedName).append("</name>\n")
    sb.append("    <trkseg>\n")
    for (i in 0 until n) {
      val lat = flat[i * 2]
      val lon = flat[i * 2 + 1]
      // Coordinates are appended with Double's own string form, at full precision.
      // buildActiveRouteGpxXml instead formats them to six decimals.
      sb.append("      <trkpt lat=\"").append(lat).append("\" lon=\"").append(lon).append("\"/>\n")
    }
    sb.append("    </trkseg>\n  </trk>\n</gpx>\n")
    val exportDir = File(context.cacheDir, "gpx_export").apply { mkdirs() }
    // The file goes into cacheDir/gpx_export under the sanitized track name, replacing any earlier
    // export with the same name.
    val outFile = File(exportDir, sanitizeGpxFileName(trackName))
    outFile.writeText(sb.toString(), Charsets.UTF_8)
    return outFile
  }

  /** Старт маршрута по локальному .gpx. */
  @JvmStatic
  fun startLocalGpxRoute(activity: FragmentActivity, file: File, joinNearest: Boolean, reverse: Boolean) {
    // This skips the action menu and starts navigation directly, with the caller's joinNearest and
    // reverse flags.
    val appContext = activity.applicationContext
    val name = file.name.removeSuffix(".gpx").removeSuffix(".GPX")
    ioExecutor.execute {
      runCatching {
        val bytes = file.readBytes()
        val parsed = parseGpxBytes(bytes, name)
        mainHandler.post {
          val gpx = parsed
          if (gpx == null || gpx.lats.size < 2) {
            Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
            return@post
          }
          if (activity.isFinishing || activity.isDestroyed) return@post
          startGpxVoiceRoute(activity, gpx.name, gpx.lats, gpx.lons, joinNearest, reverse)
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  /** Старт маршрута по bookmark-треку (по id; fallback — локальный .gpx с тем же именем). */
  @JvmStatic
  fun startBookmarkTrackRoute(
    activity: FragmentActivity,
    trackId: Long,
    trackName: String,
    joinNearest: Boolean,
    reverse: Boolean,
  ) {
    // Bookmark geometry is read synchronously on the caller's thread. Only the fallback to a
    // same-named local file moves to the worker, because it reads and parses a file.
    val points = runCatching { Framework.nativeGetTrackPointsById(trackId) }.getOrNull()
    if (points != null && points.size >= 4) {
      val vertexCount = points.size / 2
      val lats = DoubleArray(vertexCount)
      val lons = DoubleArray(vertexCount)
      for (i in 0 until vertexCount) {
        lats[i] = points[i * 2]
        lons[i] = points[i * 2 + 1]
      }
      startGpxVoiceRoute(activity, trackName, lats, lons, joinNearest, reverse)
      return
    }
    val localSibling = findLocalGpxFileByName(activity, trackName)
    if (localSibling != null) {
      val appContext = activity.applicationContext
      ioExecutor.execute {
        runCatching {
          val bytes = localSibling.readBytes()
          val parsed = parseGpxBytes(bytes, trackName)
          mainHandler.post {
            val gpx = parsed
            if (gpx == null || gpx.lats.size < 2) {
              Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
              return@post
            }
            if (activity.isFinishing || activity.isDestroyed) return@post
            startGpxVoiceRoute(activity, gpx.name, gpx.lats, gpx.lons, joinNearest, reverse)
          }
        }.onFailure {
          showToastOnMain(appContext, R.string.gpx_route_empty_error)
        }
      }
      return
    }
    Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
  }

  /**
   * Меню действий после выбора или загрузки GPX.
   * Receives the source [file] (if known) so the menu can offer rename for
   * a local file. [invalidateListAfter] вызывается после успешного переименования.
   */
  @JvmStatic
  fun showConvertGpxToRouteDialog(
    activity: FragmentActivity,
    name: String,
    lats: DoubleArray,
    lons: DoubleArray,
    file: File? = null,
    invalidateListAfter: ((File, String) -> Unit)? = null,
  ) {
    // When no file is given, a local copy is looked up by name, so a bookmark track that also has
    // a local .gpx can still be renamed. Rename is offered only when the file exists.
    var currentFile = file
    if (currentFile == null) {
      currentFile = findLocalGpxFileByName(activity, name)
    }

    val actions = ArrayList<CockpitActionDialog.ActionItem>()
    actions +=
      CockpitActionDialog.ActionItem(
        activity.getString(R.string.gpx_route_action_start),
        R.drawable.ic_motorcycle,
        COLOR_ACTION_PRIMARY,
      ) {
        // The three start actions share the same captured arrays and differ only in the
        // joinNearest and reverse flags passed to the router.
        startGpxVoiceRoute(activity, name, lats, lons, joinNearest = false, reverse = false)
      }
    actions +=
      CockpitActionDialog.ActionItem(
        activity.getString(R.string.gpx_route_action_join_nearest),
        R.drawable.ic_cockpit_compass,
        COLOR_ACTION_PRIMARY,
      ) {
        startGpxVoiceRoute(activity, name, lats, lons, joinNearest = true, reverse = false)
      }
    actions +=
      CockpitActionDialog.ActionItem(
        activity.getString(R.string.gpx_route_action_reverse),
        R.drawable.ic_cockpit_round_trip,
        COLOR_ACTION_PRIMARY,
      ) {
        startGpxVoiceRoute(activity, name, lats, lons, joinNearest = false, reverse = true)
      }
    actions +=
      CockpitActionDialog.ActionItem(
        activity.getString(R.string.gpx_route_action_simulate),
        R.drawable.ic_cockpit_sim_play,
        COLOR_ACTION_PRIMARY,
      ) {
        // These points carry no elevation. simulateLocalGpxFile re-reads the file with ele values
        // instead.
        val points = ArrayList<GpxPoint>(lats.size)
        for (i in lats.indices) points.add(GpxPoint(lats[i], lons[i]))
        GpxRideSimulator.showSpeedPickerAndStart(activity, name, points)
      }
    if (currentFile != null && currentFile.isFile) {
      actions +=
        CockpitActionDialog.ActionItem(
          activity.getString(R.string.gpx_route_rename),
          R.drawable.ic_edit,
          COLOR_ACTION_NEUTRAL,
        ) {
          showRenameGpxFileDialog(activity, currentFile, name, invalidateListAfter)
        }
    }
    CockpitActionDialog.showMenu(activity, name, actions)
  }

  @JvmStatic
  fun simulateLocalGpxFile(activity: FragmentActivity, file: java.io.File) {
    val appContext = activity.applicationContext
    val displayName = file.name.removeSuffix(".gpx").removeSuffix(".GPX")
    ioExecutor.execute {
      runCatching {
        val bytes = file.readBytes()
        val withAlt = parseGpxPointsWithAltitude(bytes)
        val parsed = parseGpxBytes(bytes, displayName)
        val title = parsed?.name ?: displayName
        mainHandler.post {
          // parseGpxPointsWithAltitude can return a wpt list with zero or one point, so the size
          // check here is the only guard against that.
          if (withAlt.size < 2) {
            Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
            return@post
          }
          if (activity.isFinishing || activity.isDestroyed) return@post
          GpxRideSimulator.showSpeedPickerAndStart(activity, title, withAlt)
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  @JvmStatic
  fun simulateBookmarkTrack(activity: FragmentActivity, trackId: Long, trackName: String) {
    // Native track points have no elevation, so the simulator gets two-argument points here. Only
    // the local file fallback carries ele values.
    val points = runCatching { Framework.nativeGetTrackPointsById(trackId) }.getOrNull()
    if (points != null && points.size >= 4) {
      val n = points.size / 2
      val pts = ArrayList<GpxPoint>(n)
      for (i in 0 until n) pts.add(GpxPoint(points[i * 2], points[i * 2 + 1]))
      GpxRideSimulator.showSpeedPickerAndStart(activity, trackName, pts)
      return
    }
    val localSibling = findLocalGpxFileByName(activity, trackName)
    if (localSibling != null) {
      val appContext = activity.applicationContext
      ioExecutor.execute {
        runCatching {
          val bytes = localSibling.readBytes()
          val withAlt = parseGpxPointsWithAltitude(bytes)
          val parsed = parseGpxBytes(bytes, trackName)
          val title = parsed?.name ?: trackName
          mainHandler.post {
            if (withAlt.size < 2) {
              Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
              return@post
            }
            if (activity.isFinishing || activity.isDestroyed) return@post
            GpxRideSimulator.showSpeedPickerAndStart(activity, title, withAlt)
          }
        }.onFailure {
          showToastOnMain(appContext, R.string.gpx_route_empty_error)
        }
      }
      return
    }
    Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
  }

  /** Строит GPX-маршрут и запускает навигацию; пустое имя показывается как «GPX». */
  @JvmStatic
  fun buildAndAutoStartGpxRoute(
    activity: Activity,
    name: String,
    lats: DoubleArray,
    lons: DoubleArray,
  ): Boolean {
    // The route is always built forward, without joining the nearest point. The Boolean result is
    // returned so callers can react, and a blank name is shown as "GPX" in the notice for 4000 ms.
    val started = RoutingController.get().buildGpxRouteAndAutoStart(lats, lons, false, false)
    if (started) {
      val title = name.ifBlank { "GPX" }
      val msg = activity.getString(R.string.gpx_route_building_notice, title)
      NavigationController.showTemporaryNowMessage(msg, 4000L)
      return started
    }
    Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
    return started
  }

  /**
   * Переименовать файл в каталоге локальных GPX-маршрутов.
   * После успеха вызывает [invalidateListAfter] с новым [File] и именем для пересборки списка.
   */
  @JvmStatic
  fun showRenameGpxFileDialog(
    activity: Activity,
    file: File,
    currentDisplayName: String,
    invalidateListAfter: ((File, String) -> Unit)?,
  ) {
    // Blank input is ignored. The rename runs on ioExecutor, and the result is posted back.
    // invalidateListAfter gets the trimmed display name, not the sanitized file name. For example,
    // "Coast / day 2" gives the file "Coast _ day 2.gpx", while the callback receives "Coast / day
    // 2".
    val appContext = activity.applicationContext
    CockpitActionDialog.showInput(
      activity = activity,
      title = activity.getString(R.string.gpx_route_rename),
      initialText = currentDisplayName,
      positiveText = activity.getString(R.string.save),
      onPositive = { newName ->
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return@showInput
        ioExecutor.execute {
          val renamed = renameLocalGpxFile(file, trimmed)
          mainHandler.post {
            if (renamed != null) {
              Toast.makeText(
                appContext,
                appContext.getString(R.string.gpx_route_renamed_toast, trimmed),
                Toast.LENGTH_SHORT,
              ).show()
              invalidateListAfter?.invoke(renamed, trimmed)
            } else {
              Toast.makeText(appContext, R.string.gpx_route_rename_failed, Toast.LENGTH_SHORT).show()
            }
          }
        }
      },
    )
  }

  /**
   * Переименовывает файл в той же папке: имя файла + имя трека внутри GPX.
   */
  @JvmStatic
  fun renameLocalGpxFile(file: File, newDisplayName: String): File? {
    // Returns null for a blank name, a missing file, a file with no parent, or any exception while
    // reading or writing.
    val trimmedName = newDisplayName.trim()
    if (trimmedName.isEmpty() || !file.isFile) return null
    val parent = file.parentFile ?: return null
    return runCatching {
      val safeFile = sanitizeGpxFileName(trimmedName)
      val baseName = safeFile.removeSuffix(".gpx").removeSuffix(".GPX")
      var target = File(parent, safeFile)
      // Подбираем свободное имя, если такой файл уже есть.
      if (target.absolutePath != file.absolutePath && target.exists()) {
        // Numbered names are tried until one is free. For example, if Coast.gpx exists,
        // Coast_2.gpx is tried, then Coast_3.gpx. The loop also stops if a candidate path is the
        // file itself.
        var n = 2
        while (target.exists() && target.absolutePath != file.absolutePath) {
          target = File(parent, "${baseName}_$n.gpx")
          n++
        }
      }

      // The text keeps the encoding the parser finds (byte-order mark or XML declaration).
      val bytes = file.readBytes()
      // With a null encoding, the parser detects the charset itself. A null inputEncoding or an
      // unknown charset name falls back to UTF-8.
      val charset = Xml.newPullParser().run { setInput(ByteArrayInputStream(bytes), null); inputEncoding }
        ?.let { runCatching { java.nio.charset.Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
      val updated = updateGpxXmlName(String(bytes, charset), trimmedName)

      // When the target is the same path, the file is rewritten in place. Otherwise the new file
      // is written before the old one is deleted, so an exception during the write leaves the
      // original untouched.
      if (target.absolutePath == file.absolutePath) {
        file.writeText(updated, charset)
        file
      } else {
        target.writeText(updated, charset)
        file.delete()
        target
      }
    }.getOrNull()
  }

  /** Заменяет `<name>` в `<metadata>`/`<trk>`/`<rte>` или вставляет его в `<trk>`/`<rte>`. */
  fun updateGpxXmlName(xml: String, newName: String): String {
    // The name is escaped before it goes into the XML text.
    val escaped = escapeXml(newName)
    val dot = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    // Group 1 runs from an opening metadata, rte or trk tag up to its first name element, and may
    // not cross any nested rte, trk, trkseg, trkpt, rtept, wpt or author tag. This means only a
    // header name is replaced, never a point's, a waypoint's or the author's name. replace()
    // rewrites every match, so the metadata name and each track and route name all receive the
    // new name.
    val headerRegex = Regex(
      "(<(?:metadata|rte|trk)\\b[^>]*>(?:(?!</?(?:metadata|rte|trk|rtept|trkseg|trkpt|wpt|author)\\b).)*?)(<name>.*?</name>)",
      dot,
    )
    var replaced = false
    // With a transform lambda, Regex.replace takes the returned string literally, so a "$" or "\"
    // in the new name is not read as a group reference.
    val replacedXml = headerRegex.replace(xml) { match ->
      replaced = true
      match.groupValues[1] + "<name>$escaped</name>"
    }
    if (replaced) return replacedXml

    // When no header name exists, a name element is inserted right after the first trk or rte
    // opening tag only. For example, "<trk><trkseg>" becomes "<trk>", a newline, "
    // <name>X</name>", then "<trkseg>". Without any trk or rte tag, the XML is returned unchanged.
    val withoutName = Regex("(<(?:trk|rte)\\b[^>]*>)", RegexOption.IGNORE_CASE)
    val m = withoutName.find(xml) ?: return xml
    return xml.replaceRange(
      m.range,
      m.value + "\n    <name>$escaped</name>",
    )
  }

  /** Открывает меню сохранения активного маршрута. */
  @JvmStatic
  fun showSaveActiveRouteDialog(activity: Activity) {
    showSaveRouteMenuDialog(activity)
  }

  /**
   * Меню `Сохранить / Поделиться …`.
   *  - «Сохранить как маршрут» → .gpx в `gpx_routes`.
   *  - «Сохранить как трек» → .gpx в `gpx` + загрузка в закладки.
   *  - «Сохранить в память устройства…» → диалог имени + SAF CREATE_DOCUMENT.
   *  - «Поделиться .gpx» → диалог имени + системный chooser.
   */
  @JvmStatic
  fun showSaveRouteMenuDialog(activity: Activity) {
    // Any Throwable from the native call, including linkage errors, counts as no active route.
    // Fewer than 4 doubles means fewer than two points, which also counts as no route.
    val routePoints = try {
      Framework.nativeGetActiveRoutePoints()
    } catch (_: Throwable) {
      null
    }
    if (routePoints == null || routePoints.size < 4) {
      Toast.makeText(activity, activity.getString(R.string.gpx_route_no_active_route), Toast.LENGTH_SHORT).show()
      NavigationController.showTemporaryNowMessage(activity.getString(R.string.gpx_route_no_active_route), 3500L)
      return
    }
    val km = computePolylineKm(routePoints)
    // For example, a route of 123.6 km saved today gets "Route_" plus the date in yyyy-MM-dd form
    // plus "_124km". Locale.US keeps the digits ASCII.
    val defaultName = "Route_" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) +
      "_${km.roundToInt()}km"

    // All four actions capture the same routePoints snapshot, so a route change while the dialog
    // is open does not change what gets saved or shared.
    val actions =
      listOf(
        CockpitActionDialog.ActionItem(
          activity.getString(R.string.routing_save_as_route),
          R.drawable.ic_motorcycle,
          COLOR_ACTION_PRIMARY,
        ) {
          promptRouteName(
            activity,
            title = activity.getString(R.string.routing_save_as_route),
            defaultName = defaultName,
            okText = activity.getString(R.string.save),
          ) { name -> saveActiveRouteAsync(activity, name, routePoints, share = false) }
        },
        CockpitActionDialog.ActionItem(
          activity.getString(R.string.routing_save_as_track),
          R.drawable.ic_bookmarks_and_tracks,
          COLOR_ACTION_PRIMARY,
        ) {
          promptRouteName(
            activity,
            title = activity.getString(R.string.routing_save_as_track),
            defaultName = defaultName,
            okText = activity.getString(R.string.save),
          ) { name -> saveActiveRouteAsTrackAsync(activity, name, routePoints) }
        },
        CockpitActionDialog.ActionItem(
          activity.getString(R.string.routing_save_to_device),
          R.drawable.icon_save,
          COLOR_ACTION_NEUTRAL,
        ) {
          promptRouteName(
            activity,
            title = activity.getString(R.string.routing_save_to_device),
            defaultName = defaultName,
            okText = activity.getString(R.string.save),
          ) { name -> launchExportRouteToDevice(activity, name, routePoints) }
        },
        CockpitActionDialog.ActionItem(
          activity.getString(R.string.routing_share_gpx),
          R.drawable.ic_share,
          COLOR_ACTION_NEUTRAL,
        ) {
          promptRouteName(
            activity,
            title = activity.getString(R.string.routing_share_gpx),
            defaultName = defaultName,
            okText = activity.getString(R.string.ok),
          ) { name -> shareActiveRouteAsync(activity, name, routePoints) }
        },
      )

    CockpitActionDialog.showMenu(
      activity = activity,
      title = activity.getString(R.string.routing_save_menu_title),
      items = actions,
      subtitle = defaultName,
    )
  }

  /** Input-диалог → callback с введённым именем (пустое → имя по умолчанию). */
  fun promptRouteName(
    activity: Activity,
    title: CharSequence,
    defaultName: String,
    okText: CharSequence,
    onOk: (String) -> Unit,
  ) {
    // A blank entry falls back to defaultName. The name is not sanitized here; each save path
    // sanitizes it when it builds a file name.
    CockpitActionDialog.showInput(
      activity = activity,
      title = title,
      initialText = defaultName,
      positiveText = okText,
      onPositive = { raw ->
        val name = raw.trim().ifEmpty { defaultName }
        onOk(name)
      },
    )
  }

  /** Буфер экспорта для [writePendingExportToUri]. */
  @JvmField @Volatile var pendingExportGpxBytes: ByteArray? = null
  /**
   * Together with pendingExportGpxBytes, this holds at most one export. A second launch before the
   * first result replaces it, and writePendingExportToUri clears both fields.
   */
  @JvmField @Volatile var pendingExportRouteName: String? = null

  /**
   * Запускает SAF `CREATE_DOCUMENT` (через [MwmActivity.launchGpxExportPicker])
   * с подготовленным GPX-контентом; запись выполняет [writePendingExportToUri].
   */
  fun launchExportRouteToDevice(activity: Activity, routeName: String, routePoints: DoubleArray) {
    // The GPX bytes are built before the picker opens, so the result handler only needs to write
    // them. EXTRA_TITLE suggests the sanitized file name.
    val bytes = buildActiveRouteGpxXml(routeName, routePoints).toByteArray(Charsets.UTF_8)
    pendingExportGpxBytes = bytes
    pendingExportRouteName = routeName
    val safeName = sanitizeGpxFileName(routeName)
    val create = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "application/gpx+xml"
      putExtra(Intent.EXTRA_TITLE, safeName)
    }
    runCatching {
      if (activity is app.quadetix.MwmActivity) {
        activity.launchGpxExportPicker(create)
      } else if (activity is ComponentActivity) {
        launchForUri(activity, create) { writePendingExportToUri(activity, it) }
      } else {
        activity.startActivity(create)
      }
    }.onFailure {
      // If the picker cannot be launched, the pending data is cleared so that no later result
      // writes stale bytes.
      pendingExportGpxBytes = null
      pendingExportRouteName = null
      Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Пишет подготовленные GPX-байты в выбранный пользователем URI.
   */
  @JvmStatic
  fun writePendingExportToUri(activity: Activity, uri: Uri) {
    // Both fields are read and then cleared before the checks, so each prepared export is written
    // at most once. A result that arrives with nothing pending shows the error toast. The
    // "Route.gpx" default appears only in the success message.
    val bytes = pendingExportGpxBytes
    val name = pendingExportRouteName ?: "Route.gpx"
    pendingExportGpxBytes = null
    pendingExportRouteName = null
    if (bytes == null || bytes.isEmpty()) {
      showToastOnMain(activity.applicationContext, R.string.gpx_route_empty_error)
      return
    }
    val appContext = activity.applicationContext
    ioExecutor.execute {
      runCatching {
        // A null stream is turned into an exception so that onFailure shows the same error toast
        // as a write failure.
        val stream = appContext.contentResolver.openOutputStream(uri)
          ?: throw IllegalStateException("Cannot open output stream for $uri")
        stream.use { it.write(bytes) }
        mainHandler.post {
          val msg = appContext.getString(R.string.gpx_route_saved_named, name)
          Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
          NavigationController.showTemporaryNowMessage(msg, 4000L)
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  /**
   * The GPX goes into filesDir/gpx, replacing any file with the same sanitized name. The post runs
   * only after the write has finished, so BookmarkManager always loads a complete file.
   */
  fun saveActiveRouteAsTrackAsync(activity: Activity, routeName: String, routePoints: DoubleArray) {
    val appContext = activity.applicationContext
    ioExecutor.execute {
      runCatching {
        val gpxDir = File(appContext.filesDir, "gpx").apply { mkdirs() }
        val destFile = File(gpxDir, sanitizeGpxFileName(routeName))
        val xml = buildActiveRouteGpxXml(routeName, routePoints)
        FileOutputStream(destFile).use { out ->
          out.write(xml.toByteArray(Charsets.UTF_8))
        }
        mainHandler.post {
          BookmarkManager.INSTANCE.loadBookmarksFile(destFile.absolutePath, false)
          val msg = appContext.getString(R.string.gpx_route_saved_toast)
          Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
          NavigationController.showTemporaryNowMessage(msg, 4000L)
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  /**
   * The file is written to the root of cacheDir under the sanitized name, then shared on the main
   * thread if the activity is still alive.
   */
  fun shareActiveRouteAsync(activity: Activity, routeName: String, routePoints: DoubleArray) {
    val appContext = activity.applicationContext
    ioExecutor.execute {
      runCatching {
        val dest = File(appContext.cacheDir, sanitizeGpxFileName(routeName))
        val xml = buildActiveRouteGpxXml(routeName, routePoints)
        FileOutputStream(dest).use { out ->
          out.write(xml.toByteArray(Charsets.UTF_8))
        }
        mainHandler.post {
          if (activity.isFinishing || activity.isDestroyed) return@post
          shareGpxFile(activity, dest)
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.smart_gpx_share_error)
      }
    }
  }

  /**
   * When share is true, the chooser opens only while the activity is not finishing. The save menu
   * calls this with share = false.
   */
  fun saveActiveRouteAsync(
    activity: Activity,
    routeName: String,
    routePoints: DoubleArray,
    share: Boolean,
  ) {
    val appContext = activity.applicationContext
    ioExecutor.execute {
      runCatching {
        val destFile = writeActiveRouteGpxFile(appContext, routeName, routePoints)
        mainHandler.post {
          val msg = appContext.getString(R.string.gpx_route_saved_named, routeName)
          Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
          NavigationController.showTemporaryNowMessage(msg, 4000L)
          if (share && !activity.isFinishing) {
            shareGpxFile(activity, destFile)
          }
        }
      }.onFailure {
        showToastOnMain(appContext, R.string.gpx_route_empty_error)
      }
    }
  }

  /**
   * This runs on the caller's thread, writes into filesDir/gpx_routes, and replaces any file with
   * the same sanitized name.
   */
  fun writeActiveRouteGpxFile(context: Context, routeName: String, routePoints: DoubleArray): File {
    val gpxDir = File(context.filesDir, "gpx_routes").apply { mkdirs() }
    val destFile = File(gpxDir, sanitizeGpxFileName(routeName))
    val xml = buildActiveRouteGpxXml(routeName, routePoints)
    FileOutputStream(destFile).use { out ->
      out.write(xml.toByteArray(Charsets.UTF_8))
    }
    return destFile
  }

  /**
   * The output is one trk with one trkseg holding every vertex in order. An unpaired trailing
   * value in routePoints is dropped by the integer division.
   */
  fun buildActiveRouteGpxXml(routeName: String, routePoints: DoubleArray): String {
    val escapedName = escapeXml(routeName)
    val n = routePoints.size / 2
    val sb = StringBuilder(n * 52 + 256)
    sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
    sb.append("""<gpx version="1.1" creator="SRProMotoMaps" xmlns="http://www.topografix.com/GPX/1/1">""")
      .append('\n')
    sb.append("  <trk>\n")
    sb.append("    <name>").append(escapedName).append("</name>\n")
    sb.append("    <trkseg>\n")
    for (i in 0 until n) {
      appendGpxPoint(sb, "trkpt", routePoints[i * 2], routePoints[i * 2 + 1])
    }
    sb.append("    </trkseg>\n")
    sb.append("  </trk>\n")
    sb.append("</gpx>\n")
    return sb.toString()
  }

  fun appendGpxPoint(sb: StringBuilder, tag: String, lat: Double, lon: Double) {
    // trkpt lines get six spaces to sit inside trkseg, and any other tag gets four. "%.6f" with
    // Locale.US always uses a dot as the decimal separator, whatever the device locale. For
    // example, -0.1278 becomes "-0.127800".
    val indent = if (tag == "trkpt") "      " else "    "
    sb.append(indent)
      .append('<').append(tag)
      .append(" lat=\"").append("%.6f".format(Locale.US, lat)).append('"')
      .append(" lon=\"").append("%.6f".format(Locale.US, lon)).append('"')
      .append("/>\n")
  }

  fun computePolylineKm(routePoints: DoubleArray): Double {
    // One result array is reused for every pair. Location.distanceBetween writes meters into index
    // 0, and the sum is divided by 1000. Fewer than two points give 0.0.
    val res = FloatArray(1)
    val n = routePoints.size / 2
    var sum = 0.0
    for (i in 1 until n) {
      Location.distanceBetween(routePoints[(i - 1) * 2], routePoints[(i - 1) * 2 + 1], routePoints[i * 2], routePoints[i * 2 + 1], res)
      sum += res[0].toDouble()
    }
    return sum / 1000.0
  }

  fun shareGpxFile(activity: Activity, file: File) {
    runCatching {
      val appContext = activity.applicationContext
      // FileProvider rejects files outside its declared roots with
      // IllegalArgumentException; fall back to a copy in cacheDir.
      val uri =
        try {
          // The ClipData entry together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
          // open the content URI. EXTRA_STREAM carries the same URI for receivers that read the
          // extra.
          FileProvider.getUriForFile(appContext, DEFAULT_FILEPROVIDER_AUTHORITY, file)
        } catch (_: IllegalArgumentException) {
          val fallback = File(appContext.cacheDir, file.name)
          file.copyTo(fallback, overwrite = true)
          FileProvider.getUriForFile(appContext, DEFAULT_FILEPROVIDER_AUTHORITY, fallback)
        }
      val share =
        Intent(Intent.ACTION_SEND).apply {
          type = "application/gpx+xml"
          putExtra(Intent.EXTRA_SUBJECT, file.name)
          putExtra(Intent.EXTRA_STREAM, uri)
          clipData = ClipData.newRawUri(file.name, uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      activity.startActivity(Intent.createChooser(share, activity.getString(R.string.gpx_route_save_and_share_btn)))
    }.onFailure {
      // Any failure while building the URI, copying or starting the chooser shows the share error
      // toast instead of throwing.
      Toast.makeText(activity, R.string.smart_gpx_share_error, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * '&' is replaced first so the entities added afterwards are not escaped again. For example,
   * "A&B <x>" becomes "A&amp;B &lt;x&gt;".
   */
  fun escapeXml(raw: String): String =
    raw
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;")

  /**
   * FileProvider.getUriForFile succeeds only for the authority of a provider the app declares, and
   * its configured paths decide which files the first attempt in shareGpxFile accepts.
   */
  private const val DEFAULT_FILEPROVIDER_AUTHORITY = "dev.srpro.motomaps.provider"

  /**
   * Строит GPX-маршрут и запускает навигацию; при неудаче — Toast.
   */
  fun startGpxVoiceRoute(
    activity: FragmentActivity,
    name: String,
    lats: DoubleArray,
    lons: DoubleArray,
    joinNearest: Boolean,
    reverse: Boolean,
  ) {
    // Unlike buildAndAutoStartGpxRoute, the notice shows the name exactly as given, even when it
    // is blank.
    val started = RoutingController.get().buildGpxRouteAndAutoStart(lats, lons, joinNearest, reverse)
    if (started) {
      val msg = activity.getString(R.string.gpx_route_building_notice, name)
      NavigationController.showTemporaryNowMessage(msg, 4000L)
    } else {
      Toast.makeText(activity, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Старт сохранённого маршрута/трека одной кнопкой: сначала по id трека,
   * иначе по локальному .gpx (путь к файлу или поиск по имени).
   */
  @JvmStatic
  fun startSavedRouteImmediately(
    context: Context,
    trackId: Long,
    filePath: String,
    routeName: String,
  ) {
    // Only the application context is used, so there is no activity state to check before
    // starting. A negative trackId skips the bookmark lookup.
    val appContext = context.applicationContext

    if (trackId >= 0) {
      val points = runCatching { Framework.nativeGetTrackPointsById(trackId) }.getOrNull()
      if (points != null && points.size >= 4) {
        val count = points.size / 2
        val tLats = DoubleArray(count)
        val tLons = DoubleArray(count)
        for (i in 0 until count) {
          tLats[i] = points[i * 2]
          tLons[i] = points[i * 2 + 1]
        }
        startRouteFromPoints(appContext, routeName, tLats, tLons)
        return
      }
    }

    // An explicit path wins, but only when it names an existing file. Otherwise a local file is
    // searched for by routeName.
    val localFile =
      filePath.takeIf { it.isNotBlank() }?.let { path -> File(path).takeIf { it.isFile } }
        ?: findLocalGpxFileByName(appContext, routeName)
    if (localFile != null) {
      ioExecutor.execute {
        runCatching {
          val parsed = parseGpxBytes(localFile.readBytes(), routeName)
          mainHandler.post {
            val gpx = parsed
            if (gpx == null || gpx.lats.size < 2) {
              Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
              return@post
            }
            startRouteFromPoints(appContext, gpx.name, gpx.lats, gpx.lons)
          }
        }.onFailure {
          showToastOnMain(appContext, R.string.gpx_route_empty_error)
        }
      }
      return
    }
    Toast.makeText(appContext, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
  }

  /** Один вызов `RoutingController.buildGpxRouteAndAutoStart` + сообщение или toast. */
  fun startRouteFromPoints(
    context: Context,
    routeName: String,
    lats: DoubleArray,
    lons: DoubleArray,
  ) {
    // This does the same as startGpxVoiceRoute with both flags false, but it needs only a Context,
    // not an activity.
    val started = RoutingController.get().buildGpxRouteAndAutoStart(lats, lons, false, false)
    if (started) {
      val msg = context.getString(R.string.gpx_route_building_notice, routeName)
      NavigationController.showTemporaryNowMessage(msg, 4000L)
    } else {
      Toast.makeText(context, R.string.gpx_route_empty_error, Toast.LENGTH_SHORT).show()
    }
  }

  fun parseGpxPointsWithAltitude(bytes: ByteArray): List<GpxPoint> {
    val trkPts = ArrayList<GpxPoint>()
    val rtePts = ArrayList<GpxPoint>()
    val wptPts = ArrayList<GpxPoint>()
    val parser = Xml.newPullParser()
    // With namespace processing off, names are matched as written, so a prefixed tag such as
    // "gpx:trkpt" is not recognized. Lowercasing lets "TRKPT" match.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(ByteArrayInputStream(bytes), null)

    var current: ArrayList<GpxPoint>? = null
    var curLat: Double? = null
    var curLon: Double? = null
    var curEle = 0.0

    var ev = parser.eventType
    while (ev != XmlPullParser.END_DOCUMENT) {
      when (ev) {
        XmlPullParser.START_TAG -> {
          when (parser.name?.lowercase(Locale.US)) {
            "wpt", "rtept", "trkpt" -> {
              val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
              val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
              if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) {
                val name = parser.name.lowercase(Locale.US)
                // current is set only when both coordinates are finite, so an ele inside an
                // invalid point is ignored and that point is never added.
                current =
                  when (name) {
                    "trkpt" -> trkPts
                    "rtept" -> rtePts
                    else -> wptPts
                  }
                curLat = lat
                curLon = lon
                curEle = 0.0
              }
            }
            "ele" -> {
              if (current != null) {
                // nextText moves the parser to the ele end tag, so the loop continues after it. An
                // ele that contains child elements makes nextText throw, and the value then
                // becomes "" and is ignored.
                val eleText = runCatching { parser.nextText().trim() }.getOrDefault("")
                val v = eleText.toDoubleOrNull()?.takeIf { it.isFinite() }
                if (v != null) curEle = v
              }
            }
          }
        }
        XmlPullParser.END_TAG -> {
          when (parser.name?.lowercase(Locale.US)) {
            "wpt", "rtept", "trkpt" -> {
              current?.let { target ->
                if (curLat != null && curLon != null) {
                  // The point is added at its end tag so that an ele nested inside it is included.
                  // A point without ele keeps the default 0.0.
                  target.add(GpxPoint(curLat!!, curLon!!, curEle))
                }
              }
              current = null
              curLat = null
              curLon = null
            }
          }
        }
      }
      ev = parser.next()
    }
    // trkpt points win with at least two, then rtept points. Otherwise the wpt list is returned
    // even if it has zero or one points. For example, 1 trkpt and 3 wpt give the 3 waypoints.
    return when {
      trkPts.size >= 2 -> trkPts
      rtePts.size >= 2 -> rtePts
      else -> wptPts
    }
  }

  /** Парсит трек (trkpt), иначе маршрут (rtept), иначе точки wpt. */
  fun parseGpxBytes(bytes: ByteArray, fallbackName: String): ParsedGpx? {
    val trkLats = ArrayList<Double>()
    val trkLons = ArrayList<Double>()
    val rteLats = ArrayList<Double>()
    val rteLons = ArrayList<Double>()
    val wptLats = ArrayList<Double>()
    val wptLons = ArrayList<Double>()
    val wptList = ArrayList<GpxWaypoint>()
    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(ByteArrayInputStream(bytes), null)

    var routeOrTrackName: String? = null
    // Only a trk's or rte's own name can become the route name, so metadata, waypoint and point
    // names are ignored. The first non-blank one wins.
    var insideTrkOrRte = false
    // This stores the depth of the trk or rte tag, and a name counts only one level deeper. For
    // example, with gpx at depth 1, trk at 2 and name at 3, the name is taken. A name inside
    // trkseg and trkpt, at depth 5, is ignored.
    var trkOrRteDepth = 0
    var pendingWptLat: Double? = null
    var pendingWptLon: Double? = null
    var pendingWptName: String? = null
    var pendingWptDesc: String? = null
    var insideWpt = false

    var ev = parser.eventType
    while (ev != XmlPullParser.END_DOCUMENT) {
      when (ev) {
        XmlPullParser.START_TAG -> {
          when (parser.name?.lowercase(Locale.US)) {
            "wpt" -> {
              val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
              val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
              // Every wpt with finite coordinates adds geometry, named or not. Only named ones
              // become GpxWaypoint entries when the wpt closes.
              if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) {
                wptLats.add(lat)
                wptLons.add(lon)
                pendingWptLat = lat
                pendingWptLon = lon
                pendingWptName = null
                pendingWptDesc = null
                insideWpt = true
              }
            }
            "cmt", "desc" -> {
              // Only the first non-blank cmt or desc inside a wpt is kept, and later ones are not
              // read.
              if (insideWpt && (pendingWptDesc.isNullOrBlank())) {
                val text = runCatching { parser.nextText().trim() }.getOrDefault("")
                if (text.isNotEmpty()) pendingWptDesc = text
              }
            }
            "name" -> {
              val depth = parser.depth
              // nextText consumes the name's text so the loop continues after the closing tag.
              // Nested markup makes it throw, which yields "", and an empty name is never used.
              val text = runCatching { parser.nextText().trim() }.getOrDefault("")
              when {
                insideWpt -> if (text.isNotEmpty()) pendingWptName = text
                routeOrTrackName.isNullOrBlank() && insideTrkOrRte && depth == trkOrRteDepth + 1 &&
                  text.isNotEmpty() ->
                  routeOrTrackName = text
              }
            }
            "trk", "rte" -> {
              // Any closing trk or rte tag clears the flag, and the next opening tag sets a new
              // reference depth.
              insideTrkOrRte = true
              trkOrRteDepth = parser.depth
            }
            "trkpt" -> readLatLon(parser, trkLats, trkLons)
            "rtept" -> readLatLon(parser, rteLats, rteLons)
          }
        }
        XmlPullParser.END_TAG -> {
          when (parser.name?.lowercase(Locale.US)) {
            "trk", "rte" -> insideTrkOrRte = false
            "wpt" -> {
              val plat = pendingWptLat
              val plon = pendingWptLon
              val pname = pendingWptName
              // A wpt without a non-blank name is left out of the waypoints list but keeps its
              // place in the wpt geometry.
              if (insideWpt && plat != null && plon != null && !pname.isNullOrBlank()) {
                wptList.add(
                  GpxWaypoint(
                    lat = plat,
                    lon = plon,
                    name = pname,
                    description = pendingWptDesc.orEmpty(),
                  )
                )
              }
              insideWpt = false
              pendingWptLat = null
              pendingWptLon = null
              pendingWptName = null
              pendingWptDesc = null
            }
          }
        }
      }
      ev = parser.next()
    }
    val lats: DoubleArray
    val lons: DoubleArray
    val hasTrackGeometry: Boolean
    // The same preference applies here: trkpt with at least two points, then rtept, then wpt. Null
    // is returned only when all three have fewer than two. For example, 1 trkpt, 0 rtept and 3 wpt
    // give wpt geometry with hasTrackGeometry false.
    when {
      trkLats.size >= 2 -> {
        lats = trkLats.toDoubleArray()
        lons = trkLons.toDoubleArray()
        hasTrackGeometry = true
      }
      rteLats.size >= 2 -> {
        lats = rteLats.toDoubleArray()
        lons = rteLons.toDoubleArray()
        hasTrackGeometry = false
      }
      wptLats.size >= 2 -> {
        lats = wptLats.toDoubleArray()
        lons = wptLons.toDoubleArray()
        hasTrackGeometry = false
      }
      else -> return null
    }
    val name = routeOrTrackName?.takeIf { it.isNotBlank() } ?: fallbackName
    return ParsedGpx(
      name = name,
      lats = lats,
      lons = lons,
      waypoints = wptList,
      hasTrackGeometry = hasTrackGeometry,
    )
  }

  /** Добавляет lat/lon текущего тега, если оба атрибута — конечные числа. */
  fun readLatLon(parser: XmlPullParser, lats: MutableList<Double>, lons: MutableList<Double>) {
    // A point is added only when both attributes parse, so the two lists always stay the same
    // length.
    val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: return
    val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: return
    if (lat.isFinite() && lon.isFinite()) {
      lats.add(lat)
      lons.add(lon)
    }
  }

  fun queryDisplayName(resolver: android.content.ContentResolver, uri: Uri): String? =
    runCatching {
      // Returns null when the query throws, returns no cursor, or has no first row.
      resolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c ->
          if (c.moveToFirst()) c.getString(0) else null
        }
    }.getOrNull()

  /** Находит локальный `.gpx` по имени трека. */
  @JvmStatic
  fun findLocalGpxFileByName(context: Context, trackName: String): File? {
    // The search goes from cheap to loose. First an exact sanitized name or the raw name plus
    // ".gpx" in each root, then a case-insensitive scan of both roots, and last an alphanumeric
    // match. For example, "Coast Ride #2" reduces to "coastride2", which matches coast-ride-2.gpx
    // only in the last step.
    val trimmed = trackName.trim()
    if (trimmed.isEmpty()) return null
    val safe = sanitizeGpxFileName(trimmed)
    val safeStem = safe.removeSuffix(".gpx").removeSuffix(".GPX")
    val bookmarkStem = trimmed.lowercase(Locale.US)
    val bookmarkAlnum =
      bookmarkStem.replace(Regex("[^a-z0-9]+"), "")
    val roots = listOf(
      File(context.filesDir, "gpx_routes"),
      File(context.filesDir, "gpx"),
    )
    for (root in roots) {
      if (!root.isDirectory) continue
      // These are direct existence checks on one path each, so no directory listing is needed on
      // the common path.
      File(root, safe).takeIf { it.isFile }?.let { return it }
      File(root, if (trimmed.lowercase(Locale.US).endsWith(".gpx")) trimmed else "$trimmed.gpx")
        .takeIf { it.isFile }
        ?.let { return it }
    }
    // The first alphanumeric match is kept but returned only after both roots have been scanned
    // without an exact match. File.listFiles guarantees no order, so which of several such files
    // wins is not fixed.
    var alnumFallback: File? = null
    for (root in roots) {
      val matches = root.listFiles { file: File ->
        file.isFile && file.name.lowercase(Locale.US).endsWith(".gpx")
      } ?: continue
      for (file in matches) {
        val stem = file.name.removeSuffix(".gpx").removeSuffix(".GPX")
        if (
          file.name.equals(safe, ignoreCase = true) ||
          stem.equals(trimmed, ignoreCase = true) ||
          stem.equals(safeStem, ignoreCase = true)
        ) {
          return file
        }
        if (alnumFallback == null && bookmarkAlnum.isNotEmpty()) {
          if (stem.lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "") == bookmarkAlnum) {
            alnumFallback = file
          }
        }
      }
    }
    return alnumFallback
  }

  fun sanitizeGpxFileName(raw: String): String {
    // Every character other than ASCII letters, digits, '.', '_', '-' and space becomes "_". For
    // example, "Coast/Ride: 2" becomes "Coast_Ride_ 2.gpx". A name in a non-Latin script becomes
    // underscores rather than empty, so the timestamp name is used only for blank input.
    var safe = raw.replace(Regex("[^a-zA-Z0-9._\\- ]"), "_").trim()
    if (safe.isEmpty()) safe = "gpx_route_${System.currentTimeMillis()}"
    if (!safe.lowercase(Locale.US).endsWith(".gpx")) safe = "$safe.gpx"
    return safe
  }

  fun showToastOnMain(context: Context, resId: Int) {
    // This can be called from the worker thread. A call from the main thread still goes through
    // the queue, so the toast appears after the current work.
    mainHandler.post {
      Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
  }
}
