/*
 * Packs GPX routes, bookmark files and shared-preference XML into a timestamped zip and unpacks
 * such a zip back into app storage. Each export and import runs on one background executor, and
 * its result is posted to the main thread through a shared handler. The activity is checked there
 * before any UI is touched. Export writes the archive, copies it to Downloads and offers a share
 * chooser. Import sorts entries by folder prefix: files are written to disk, preferences are
 * replayed through editors, restored bookmarks are reloaded, and the activity is recreated.
 */
package app.quadetix.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Xml
import android.widget.Toast
import androidx.core.content.FileProvider
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog
import app.quadetix.sdk.bookmarks.data.BookmarkManager
import app.quadetix.sdk.util.StorageUtils
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object BackupRestoreController {
  /**
   * A single worker thread runs exports and restores one after another, so two jobs never touch
   * the same files at once.
   */
  @JvmField val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Every UI callback from the worker goes through this handler, because toasts, activity calls
   * and bookmark reloads must run on the main thread.
   */
  @JvmField val mainHandler = Handler(Looper.getMainLooper())

  @JvmStatic
  fun showBackupRestoreDialog(activity: Activity, onRestoreRequested: Runnable) {
    // Export is handled here, but restore is passed to the caller's runnable, because picking the
    // source file is the caller's job.
    val actions =
      listOf(
        CockpitActionDialog.ActionItem(
          label = activity.getString(R.string.backup_action_export),
          iconRes = R.drawable.ic_share,
          iconTint = 0xFFFF6D00.toInt(),
          onClick = { exportFullBackup(activity) },
        ),
        CockpitActionDialog.ActionItem(
          label = activity.getString(R.string.backup_action_restore),
          iconRes = R.drawable.ic_cockpit_round_trip,
          iconTint = 0xFFF3F4F6.toInt(),
          onClick = { onRestoreRequested.run() },
        ),
      )
    CockpitActionDialog.showMenu(
      activity,
      activity.getString(R.string.pref_full_cockpit_backup_title),
      actions,
      activity.getString(R.string.pref_full_cockpit_backup_summary),
    )
  }

  @JvmStatic
  fun exportFullBackup(activity: Activity) {
    Toast.makeText(activity, R.string.backup_creating_notice, Toast.LENGTH_SHORT).show()
    // The worker captures only the application context, and the activity is used again only after
    // the finishing and destroyed checks on the main thread.
    val appContext = activity.applicationContext
    ioExecutor.execute {
      val exported = buildBackupZip(appContext)
      mainHandler.post {
        if (activity.isFinishing || activity.isDestroyed) return@post
        if (exported == null || !exported.exists()) {
          Toast.makeText(activity, R.string.backup_export_failed, Toast.LENGTH_LONG).show()
          return@post
        }
        Toast.makeText(activity, R.string.backup_saved_local_notice, Toast.LENGTH_SHORT).show()
        shareZipFile(activity, exported)
      }
    }
  }

  @JvmStatic
  fun exportFullBackupSilently(activity: Activity, onReady: (File?) -> Unit) {
    val appContext = activity.applicationContext
    ioExecutor.execute {
      val exported = buildBackupZip(appContext)
      mainHandler.post { onReady(exported) }
    }
  }

  @JvmStatic
  fun importFullBackup(activity: Activity, uri: Uri) {
    Toast.makeText(activity, R.string.backup_restoring_notice, Toast.LENGTH_SHORT).show()
    val appContext = activity.applicationContext
    ioExecutor.execute {
      var restoredEntries = 0
      val restoredBookmarkPaths = mutableListOf<String>()
      try {
        // The routes folder is created up front so that GPX entries always have a target.
        val gpxDir = File(appContext.filesDir, "gpx_routes").apply { mkdirs() }
        val bookmarksDir = resolveBookmarksRestoreDir(appContext)
        appContext.contentResolver.openInputStream(uri)?.use { input ->
          ZipInputStream(input.buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
              // Backslashes are turned into slashes so that archives with Windows-style paths
              // still match the folder prefixes below.
              val entryName = entry.name.orEmpty().replace('\\', '/')
              // Skip directories and entries that try to escape the target folder.
              if (!entry.isDirectory && !entryName.contains("..")) {
                // Entries with any other prefix or extension fall through and are skipped by
                // closeEntry without being counted.
                when {
                  entryName.startsWith("gpx_routes/") &&
                    entryName.lowercase(Locale.US).endsWith(".gpx") -> {
                    // Only the last path segment is kept, so gpx_routes/a/b.gpx lands as b.gpx,
                    // and a later entry with the same name overwrites an earlier one.
                    val fileName = File(entryName).name
                    if (fileName.isNotBlank()) {
                      val outFile = File(gpxDir, fileName)
                      writeZipEntryToFile(zis, outFile)
                      restoredEntries++
                    }
                  }
                  entryName.startsWith("bookmarks/") && isBookmarkFileName(entryName) -> {
                    val fileName = File(entryName).name
                    if (fileName.isNotBlank()) {
                      val outFile = File(bookmarksDir, fileName)
                      writeZipEntryToFile(zis, outFile)
                      restoredBookmarkPaths += outFile.absolutePath
                      restoredEntries++
                    }
                  }
                  entryName.startsWith("shared_prefs/") &&
                    entryName.lowercase(Locale.US).endsWith(".xml") -> {
                    // For example, shared_prefs/main.xml becomes the preferences name main.
                    val prefsName = File(entryName).name.removeSuffix(".xml")
                    if (prefsName.isNotBlank()) {
                      // readBytes consumes the rest of the current entry, so the XML is parsed
                      // from memory rather than from the zip stream.
                      val xmlBytes = zis.readBytes()
                      restoreSharedPrefsXml(appContext, prefsName, xmlBytes)
                      restoredEntries++
                    }
                  }
                }
              }
              zis.closeEntry()
              entry = zis.nextEntry
            }
          }
        } ?: throw IllegalStateException("Cannot open backup stream")

        mainHandler.post {
          // Bookmarks are reloaded before the activity check, so the bookmark manager is updated
          // even if the screen has already closed.
          restoredBookmarkPaths.forEach { path ->
            runCatching { BookmarkManager.loadBookmarksFile(path, false) }
          }
          if (activity.isFinishing || activity.isDestroyed) return@post
          if (restoredEntries > 0) {
            Toast.makeText(activity, R.string.backup_restore_success, Toast.LENGTH_LONG).show()
            // The activity is recreated so that the restored preferences are read again.
            activity.recreate()
          } else {
            Toast.makeText(activity, R.string.backup_restore_failed, Toast.LENGTH_LONG).show()
          }
        }
      } catch (_: Throwable) {
        mainHandler.post {
          if (activity.isFinishing || activity.isDestroyed) return@post
          Toast.makeText(activity, R.string.backup_restore_failed, Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  fun buildBackupZip(context: Context): File? {
    return try {
      // The name has only minute resolution, so two exports within the same minute produce the
      // same name, and the second replaces the first.
      val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
      val outputDir = context.getExternalFilesDir(null) ?: context.filesDir
      val backupFile = File(outputDir, "SRProMotoMaps_Backup_$stamp.zip")
      // Shared across all three sections, so an entry name that was already added is not written
      // twice.
      val written = HashSet<String>()

      ZipOutputStream(BufferedOutputStream(FileOutputStream(backupFile))).use { zos ->
        val gpxDir = File(context.filesDir, "gpx_routes")
        gpxDir.listFiles()?.forEach { file ->
          if (file.isFile && file.name.lowercase(Locale.US).endsWith(".gpx")) {
            addFileToZip(zos, file, "gpx_routes/${file.name}", written)
          }
        }

        // If the settings path throws or is blank, bookmarks are left out, while routes and
        // preferences are still archived.
        runCatching { StorageUtils.getSettingsPath(context) }
          .getOrNull()
          ?.takeIf { it.isNotBlank() }
          ?.let { settingsPath ->
            collectBookmarkFiles(File(settingsPath), HashSet()).forEach { file ->
              addFileToZip(zos, file, "bookmarks/${file.name}", written)
            }
          }

        val sharedPrefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        sharedPrefsDir.listFiles()?.forEach { file ->
          if (file.isFile && file.name.lowercase(Locale.US).endsWith(".xml")) {
            addFileToZip(zos, file, "shared_prefs/${file.name}", written)
          }
        }
      }

      // This runs after the use block has closed the stream, so the copy sees a complete archive.
      copyToDownloadsBestEffort(backupFile)
      backupFile
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Breadth-first walk: every direct subfolder of root is visited, but deeper folders only if they
   * are named bookmarks. So root/x/bookmarks/a.kml is found, while root/x/y/a.kml is not.
   */
  fun collectBookmarkFiles(root: File, visited: MutableSet<String>): List<File> {
    if (!root.exists()) return emptyList()
    val out = mutableListOf<File>()
    val queue = ArrayDeque<File>()
    queue.add(root)
    while (queue.isNotEmpty()) {
      val dir = queue.removeFirst()
      dir.listFiles()?.forEach { child ->
        if (child.isDirectory) {
          if (child.name.equals("bookmarks", ignoreCase = true) || dir == root)
            queue.add(child)
        } else if (child.isFile && isBookmarkFileName(child.name)) {
          // Canonical paths make one file reached through different links count once. If it cannot
          // be resolved, the absolute path is used instead.
          val key = runCatching { child.canonicalPath }.getOrDefault(child.absolutePath)
          if (visited.add(key)) out.add(child)
        }
      }
    }
    return out
  }

  fun addFileToZip(
    zos: ZipOutputStream,
    file: File,
    entryName: String,
    written: MutableSet<String>,
  ) {
    // The first file added under a name wins, and later duplicates are dropped without an error.
    if (!written.add(entryName)) return
    val entry = ZipEntry(entryName)
    zos.putNextEntry(entry)
    file.inputStream().use { input -> input.copyTo(zos, bufferSize = 8 * 1024) }
    zos.closeEntry()
  }

  /**
   * Always writes the same fixed file name, so each export overwrites the previous copy in
   * Downloads.
   */
  fun copyToDownloadsBestEffort(zipFile: File) {
    try {
      val downloadsDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
      if (downloadsDir != null && (downloadsDir.exists() || downloadsDir.mkdirs())) {
        val out = File(downloadsDir, "SRProMotoMaps_Backup.zip")
        zipFile.copyTo(out, overwrite = true)
      }
    } catch (_: Throwable) {
      // Best effort; failure is ignored.
    }
  }

  fun shareZipFile(activity: Activity, file: File) {
    try {
      val authority = "dev.srpro.motomaps.provider"
      // FileProvider throws if the file is outside the provider's configured paths, and the catch
      // below then shows the failure toast.
      val uri = FileProvider.getUriForFile(activity, authority, file)
      val intent =
        Intent(Intent.ACTION_SEND).apply {
          type = "application/zip"
          putExtra(Intent.EXTRA_STREAM, uri)
          putExtra(Intent.EXTRA_SUBJECT, file.name)
          // Lets the receiving app read the content URI without holding storage permission.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.backup_action_export)))
    } catch (_: Throwable) {
      Toast.makeText(activity, R.string.backup_export_failed, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Uses the bookmarks subfolder of the configured settings path if that folder already exists,
   * and otherwise the root itself. Without a setting, the root is filesDir.
   */
  fun resolveBookmarksRestoreDir(context: Context): File {
    val configured = runCatching { StorageUtils.getSettingsPath(context) }.getOrNull().orEmpty()
    val root = if (configured.isNotBlank()) File(configured) else context.filesDir
    val preferred = File(root, "bookmarks")
    val target = if (preferred.exists() && preferred.isDirectory) preferred else root
    target.mkdirs()
    return target
  }

  /**
   * Matching ignores case, so .KML and .Kmz count as bookmark files.
   */
  fun isBookmarkFileName(name: String): Boolean {
    val lower = name.lowercase(Locale.US)
    return lower.endsWith(".kml") || lower.endsWith(".kmz") || lower.endsWith(".gpx")
  }

  fun writeZipEntryToFile(zis: ZipInputStream, outFile: File) {
    outFile.parentFile?.mkdirs()
    FileOutputStream(outFile).use { output ->
      val buf = ByteArray(8 * 1024)
      while (true) {
        // On a ZipInputStream, read returns -1 at the end of the current entry, so this copies one
        // entry, not the whole archive.
        val read = zis.read(buf)
        if (read <= 0) break
        output.write(buf, 0, read)
      }
      output.flush()
    }
  }

  /**
   * Replays the shared-preferences XML layout through an editor, so keys missing from the backup
   * are kept, except in the cleared cockpit file.
   */
  fun restoreSharedPrefsXml(context: Context, prefsName: String, xmlBytes: ByteArray) {
    val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    val editor = prefs.edit()

    // Cockpit preferences are replaced entirely instead of merged.
    if (prefsName == "srpro_cockpit_prefs") {
      editor.clear()
    }

    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(ByteArrayInputStream(xmlBytes), "UTF-8")

    var event = parser.eventType
    // Tracks an open set element, so that the string children inside it are collected instead of
    // being stored as top-level strings.
    var currentSetKey: String? = null
    var currentSetValues: MutableSet<String>? = null

    while (event != XmlPullParser.END_DOCUMENT) {
      when (event) {
        XmlPullParser.START_TAG -> {
          val tag = parser.name
          val key = parser.getAttributeValue(null, "name")
          val value = parser.getAttributeValue(null, "value")

          when (tag) {
            "string" -> {
              // nextText advances to the closing tag. A failure there yields an empty string
              // instead of ending the restore.
              val text = runCatching { parser.nextText() }.getOrDefault("")
              if (currentSetValues != null) {
                currentSetValues.add(text)
              } else if (key != null) {
                editor.putString(key, text)
              }
            }
            "int" -> {
              if (key != null && value != null) value.toIntOrNull()?.let { editor.putInt(key, it) }
            }
            "long" -> {
              if (key != null && value != null) value.toLongOrNull()?.let { editor.putLong(key, it) }
            }
            "float" -> {
              if (key != null && value != null) value.toFloatOrNull()?.let { editor.putFloat(key, it) }
            }
            "boolean" -> {
              // toBoolean is true only for "true" in any case. Any other text stores false.
              if (key != null && value != null) editor.putBoolean(key, value.toBoolean())
            }
            "set" -> {
              if (key != null) {
                currentSetKey = key
                currentSetValues = mutableSetOf()
              }
            }
          }
        }
        XmlPullParser.END_TAG -> {
          if (parser.name == "set") {
            // A set that had no name attribute is not stored, but the tracking state is still
            // reset.
            if (currentSetKey != null && currentSetValues != null) {
              editor.putStringSet(currentSetKey, currentSetValues)
            }
            currentSetKey = null
            currentSetValues = null
          }
        }
      }
      event = parser.next()
    }

    // commit writes synchronously on the worker thread, so the values are saved before the
    // recreate posted afterwards runs.
    editor.commit()
  }
}
