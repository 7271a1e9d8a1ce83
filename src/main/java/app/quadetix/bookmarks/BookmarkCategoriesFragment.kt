/*
 * Lists places, routes or tracks for one section at a time. Each list is rebuilt on every resume
 * and section switch from the bookmark manager, the engine's saved tracks and the files folder.
 * The adapter holds the rows and their selection flags and reports taps through three callback
 * objects into handleItemClick, handleItemMenuClick and the action-bar update. Exports are written
 * to a cache folder first, then either shared through FileProvider or copied into a document the
 * user picks; pendingExport carries the file across that picker. notifyActionBarState keeps the
 * host activity's Import and Export buttons in step with selection mode.
 */
package app.quadetix.bookmarks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quadetix.R
import app.quadetix.bookmarks.CockpitActionDialog.ActionItem
import app.quadetix.routing.GpxRouteController
import app.quadetix.sdk.Framework
import app.quadetix.sdk.bookmarks.data.BookmarkCategory
import app.quadetix.sdk.bookmarks.data.BookmarkManager
import app.quadetix.sdk.bookmarks.data.FileType
import app.quadetix.sdk.bookmarks.data.MapObject
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.function.Consumer

/**
 * The bookmarks hub's list. Section 0: the bookmark categories; 1: the GPX route files of gpx_routes/; 2: the
 * engine's saved tracks and the GPX files of gpx/ that none of them shows; routes and tracks newest first. A tap
 * opens an item, its menu button acts on it. The activity's Export button starts selection mode, in which taps
 * select the items that Export then shares; Import (Cancel while selecting) loads a KML, KMZ or GPX file.
 */
class BookmarkCategoriesFragment : Fragment() {

    /** One row: a category, a GPX file, a saved track (trackId) or one bookmark. */
    class CockpitItem(
        @DrawableRes val icon: Int,
        val title: String,
        val subtitle: String,
        val category: BookmarkCategory? = null,
        val file: File? = null,
        val trackId: Long = -1,
        val bookmark: MapObject? = null,
    ) {
        /**
         * The flag lives on the row object itself. The adapter clears it on every selectionMode
         * change, and rows built by reload start unselected.
         */
        var selected = false
    }

    /**
     * Expected to be 0, 1 or 2; reload picks a builder by it and also uses it as the index into
     * EMPTY_TEXTS.
     */
    private var section = 0
    private lateinit var adapter: CockpitAdapter
    private var emptyView: TextView? = null
    /**
     * Set by saveCategoryToDeviceAs just before exportLauncher opens, then read and cleared in
     * that launcher's callback.
     */
    private var pendingExport: File? = null

    // A bookmark shown on the map closes the hub too.
    private val categoryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only a RESULT_OK from the category screen closes the hub; any other result leaves it
            // open.
            if (it.resultCode == Activity.RESULT_OK) requireActivity().finish()
        }
    /**
     * OpenDocument returns a null uri when the user cancels, and nothing is imported.
     */
    private val importLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) importFile(uri) }
    private val exportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            val file = pendingExport
            // Cleared before the uri check, so a cancelled picker also drops the cached file.
            pendingExport = null
            if (uri != null && file != null) {
                val ok = runCatching {
                    // If the resolver gives no stream, the !! throws inside runCatching, which
                    // turns it into the failure toast; use closes the output stream either way.
                    requireContext().contentResolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) }
                }.isSuccess
                toast(if (ok) getString(R.string.gpx_route_saved_named, file.name)
                      else getString(R.string.bookmarks_error_message_share_general))
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bookmark_categories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = createAdapter()
        view.findViewById<RecyclerView>(R.id.bookmarks_recycler)!!.apply {
            layoutManager = LinearLayoutManager(context)
            // The label is needed because inside apply, a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@BookmarkCategoriesFragment.adapter
        }
        emptyView = view.findViewById(R.id.bookmarks_empty)
        // The activity may have chosen its section before this fragment was attached.
        section = (requireActivity() as BookmarkCategoriesActivity).currentSection
    }

    // Files and tracks may have changed while another screen was in front.
    override fun onResume() {
        super.onResume()
        // Every resume rebuilds the list and also leaves selection mode.
        reload()
    }

    /**
     * Each callback object holds this fragment and forwards to its methods.
     */
    fun createAdapter() = CockpitAdapter(
        BookmarkCategoriesFragmentOnItemClick(this),
        BookmarkCategoriesFragmentOnItemMenuClick(this),
        BookmarkCategoriesFragmentOnStateChanged(this),
    )

    /** Shows section 0 (places), 1 (routes) or 2 (tracks), leaving selection mode. */
    fun setActiveSection(section: Int) {
        this.section = section
        // Before onViewCreated the adapter does not exist yet, so only the section is stored and
        // onResume loads it later.
        if (::adapter.isInitialized) reload()
    }

    fun reload() {
        val items = when (section) {
            1 -> buildRoutesItems()
            2 -> buildTracksItems()
            else -> buildPlacesItems()
        }
        // Turning selection off first also clears the selected flags on the old rows before the
        // new ones replace them.
        adapter.selectionMode = false
        adapter.items = items
        emptyView?.apply {
            // Each section has its own empty-list text, and it shows only when the built list is
            // empty.
            setText(EMPTY_TEXTS[section])
            visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
        notifyActionBarState()
    }

    fun buildPlacesItems() = BookmarkManager.INSTANCE.categories.map {
        // The subtitle counts the category's bookmarks.
        CockpitItem(R.drawable.ic_bookmarks_and_tracks, it.name,
                    getString(R.string.bookmarks_category_size, it.bookmarks.size), category = it)
    }

    fun buildRoutesItems() =
        gpxFiles("gpx_routes").sortedWith(BookmarkCategoriesFragmentBuildRoutesItemsComparator()).map(::fileItem)

    fun buildTracksItems(): List<CockpitItem> {
        val items = ArrayList<CockpitItem>()
        // "id|points|name|category|km"; the engine adds each track after the last one.
        for (info in Framework.nativeGetAllSavedTracksInfo().reversed()) {
            val p = info.split('|')
            // Fields are split on '|'. Example: "7|120|Alps|Rides|85.3" becomes title "Alps",
            // subtitle "85.3 km" and trackId 7.
            items += CockpitItem(R.drawable.ic_motorcycle, p[2], "${p[4]} km", trackId = p[0].toLong())
        }
        // A file loaded as a saved track shows as that track.
        val names = items.mapTo(HashSet()) { it.title.lowercase(Locale.US) }
        gpxFiles("gpx").sortedWith(BookmarkCategoriesFragmentBuildTracksItemsComparator())
            .filter { it.nameWithoutExtension.lowercase(Locale.US) !in names }
            .mapTo(items, ::fileItem)
        return items
    }

    private fun gpxFiles(folder: String) =
        File(requireContext().filesDir, folder).listFiles()
            ?.filter { it.isFile && FileType.of(it.name) == FileType.GPX }.orEmpty()

    private fun fileItem(file: File) = CockpitItem(
        R.drawable.ic_file_gpx, file.nameWithoutExtension,
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(file.lastModified())),
        file = file,
    )

    fun handleItemClick(item: CockpitItem) {
        val activity = requireActivity()
        when {
            // The category screen is opened for a result so that categoryLauncher can close the
            // hub.
            item.category != null -> BookmarkListActivity.startForResult(this, categoryLauncher, item.category)
            item.file != null -> GpxRouteController.openLocalGpxFileForRoute(activity, item.file)
            else -> GpxRouteController.openBookmarkTrackForRoute(activity, item.trackId, item.title)
        }
    }

    /**
     * Category: share, save to device (each as a chosen file type), delete. Route or track: start, simulate,
     * share, delete (files only).
     */
    fun handleItemMenuClick(item: CockpitItem) {
        val activity = requireActivity()
        val category = item.category
        val file = item.file
        val actions = ArrayList<ActionItem>()
        if (category != null) {
            // For a category, both share and save first ask for a file type, then call the
            // companion functions through the callback objects.
            actions += ActionItem(getString(R.string.share), R.drawable.ic_share) {
                chooseFileType(category, BookmarkCategoriesFragmentShareCategory(this, category))
            }
            actions += ActionItem(getString(R.string.routing_save_to_device), R.drawable.icon_save) {
                chooseFileType(category, BookmarkCategoriesFragmentSaveCategoryToDevice(this, category))
            }
        } else {
            actions += ActionItem(getString(R.string.gpx_route_action_start), R.drawable.ic_motorcycle) {
                if (file != null) GpxRouteController.startLocalGpxRoute(activity, file, false, false)
                else GpxRouteController.startBookmarkTrackRoute(activity, item.trackId, item.title, false, false)
            }
            actions += ActionItem(getString(R.string.gpx_route_action_simulate), R.drawable.ic_cockpit_sim_play) {
                if (file != null) GpxRouteController.simulateLocalGpxFile(activity, file)
                else GpxRouteController.simulateBookmarkTrack(activity, item.trackId, item.title)
            }
            actions += ActionItem(getString(R.string.share), R.drawable.ic_share) {
                // Routes and tracks are always shared as GPX; when exportFile returns null it has
                // already shown a toast and nothing is shared.
                exportFile(item, FileType.GPX)?.let { share(listOf(it)) }
            }
        }
        // Only rows without a trackId, meaning categories and files, get Delete; saved tracks have
        // no delete action here.
        if (item.trackId < 0) {
            actions += ActionItem(getString(R.string.delete), R.drawable.ic_delete, 0xFFEF4444.toInt()) {
                CockpitActionDialog.showConfirm(activity, getString(R.string.delete),
                                                getString(R.string.bookmarks_delete_file_confirm, item.title),
                                                getString(R.string.delete), true) {
                    // After confirmation, either the category or the file is deleted, and the list
                    // is rebuilt so the row disappears.
                    if (category != null) BookmarkManager.INSTANCE.deleteCategory(category) else file?.delete()
                    reload()
                }
            }
        }
        CockpitActionDialog.showMenu(activity, item.title, actions, item.subtitle)
    }

    /**
     * Offers two types: the first action exports as KMZ and the second as GPX.
     */
    private fun chooseFileType(category: BookmarkCategory, onChosen: Consumer<FileType>) {
        CockpitActionDialog.showMenu(requireActivity(), category.name, listOf(
            ActionItem(getString(R.string.export_file), R.drawable.ic_bookmarks_and_tracks) {
                onChosen.accept(FileType.KMZ)
            },
            ActionItem(getString(R.string.export_file_gpx), R.drawable.ic_file_gpx) {
                onChosen.accept(FileType.GPX)
            },
        ))
    }

    fun notifyActionBarState() {
        (activity as? BookmarkCategoriesActivity)
            ?.updateCockpitActionBar(adapter.selectionMode, adapter.items.count { it.selected })
    }

    /** Cancels selection mode, or picks a file to import. */
    fun onCockpitImportClicked() {
        if (adapter.selectionMode) {
            adapter.selectionMode = false
            notifyActionBarState()
        } else {
            // Any MIME type is accepted; importFile decides what the file is.
            importLauncher.launch(arrayOf("*/*"))
        }
    }

    /** Starts selection mode, or shares the selected items as GPX files and leaves it. */
    fun onCockpitExportClicked() {
        if (!adapter.selectionMode) {
            adapter.selectionMode = true
            notifyActionBarState()
            return
        }
        val selected = adapter.items.filter { it.selected }
        if (selected.isEmpty()) {
            toast(getString(R.string.bookmarks_export_select_none))
            return
        }
        // The return inside map leaves the whole function at the first failed export: nothing is
        // shared and selection mode stays on, after exportFile's toast.
        share(selected.map { exportFile(it, FileType.GPX) ?: return })
        adapter.selectionMode = false
        notifyActionBarState()
    }

    /** A GPX file picked in My routes becomes a route (GpxRouteController); any other file goes to the bookmarks. */
    fun importFile(uri: Uri) {
        val activity = requireActivity()
        val resolver = activity.contentResolver
        if (section == 1 && GpxRouteController.isGpxUri(resolver, uri)) {
            // The route import reloads the list only if the fragment is still attached when it
            // finishes.
            GpxRouteController.importGpxRouteAndConvert(activity, uri) { if (isAdded) reload() }
            return
        }
        val name = GpxRouteController.queryDisplayName(resolver, uri)
            ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
        val temp = File(activity.cacheDir, name)
        // The checks short-circuit: a name without a known file type is never copied, and the
        // manager loads the file only after the copy succeeds.
        val ok = FileType.of(name) != null && runCatching {
            resolver.openInputStream(uri)!!.use { input -> temp.outputStream().use { input.copyTo(it) } }
        }.isSuccess && BookmarkManager.INSTANCE.loadBookmarksFile(temp.path, true)
        // The same toast pattern is filled with the file name for both success and failure.
        toast(getString(if (ok) R.string.bookmarks_imported_toast else R.string.bookmarks_import_failed, name))
        reload()
    }

    /** The item as a file in the cache (for a category: of this type), or null after a toast. */
    private fun exportFile(item: CockpitItem, type: FileType): File? {
        // The File.copyTo branch creates the folder when it is missing.
        val folder = File(requireContext().cacheDir, "bookmarks_export")
        val file = try {
            when {
                item.category != null -> BookmarkManager.INSTANCE.exportCategory(item.category, type, folder)
                // Overwrite lets the same file be shared again after an earlier export left a copy
                // behind.
                item.file != null -> item.file.copyTo(File(folder, item.file.name), overwrite = true)
                else -> GpxRouteController.writeTrackToTempGpxFile(requireContext(), item.trackId, item.title)
            }
        } catch (e: IOException) {
            // Only an IOException becomes null; any other exception passes to the caller.
            null
        }
        if (file == null) toast(getString(R.string.bookmarks_error_message_share_general))
        return file
    }

    private fun share(files: List<File>) {
        val context = requireContext()
        val uris = files.mapTo(ArrayList()) { FileProvider.getUriForFile(context, FILE_PROVIDER, it) }
        // One file is sent with ACTION_SEND and several with ACTION_SEND_MULTIPLE; every caller
        // passes at least one file.
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                     else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The read grant lets the receiving app open the content URIs that FileProvider built.
        intent.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()

    companion object {
        // This authority has to match the FileProvider declared in the manifest, or getUriForFile
        // throws.
        private const val FILE_PROVIDER = "dev.srpro.motomaps.provider"
        // Ordered by section number: places, routes, tracks.
        private val EMPTY_TEXTS = intArrayOf(
            R.string.bookmarks_empty_list_title, R.string.bookmarks_empty_routes, R.string.bookmarks_empty_tracks)

        /** Shares the category as a file of the chosen type. */
        @JvmStatic
        fun shareCategoryAs(fragment: BookmarkCategoriesFragment, category: BookmarkCategory, type: FileType) {
            // A throwaway row holding only the category makes exportFile take its category branch;
            // the icon and subtitle are not used.
            fragment.exportFile(CockpitItem(0, category.name, "", category), type)?.let { fragment.share(listOf(it)) }
        }

        /** Saves the category as a file of the chosen type where the user picks (the system's document picker). */
        @JvmStatic
        fun saveCategoryToDeviceAs(fragment: BookmarkCategoriesFragment, category: BookmarkCategory, type: FileType) {
            val file = fragment.exportFile(CockpitItem(0, category.name, "", category), type) ?: return
            fragment.pendingExport = file
            // The file's name is offered as the suggested document name in the system picker.
            fragment.exportLauncher.launch(file.name)
        }
    }
}

/**
 * Rows of the bookmarks screens: icon, title, subtitle and a menu button (none without onItemMenuClick or while
 * selecting).
 */
class CockpitAdapter(
    private val onItemClick: (BookmarkCategoriesFragment.CockpitItem) -> Unit,
    private val onItemMenuClick: ((BookmarkCategoriesFragment.CockpitItem) -> Unit)?,
    private val onStateChanged: () -> Unit,
) : RecyclerView.Adapter<CockpitAdapter.Holder>() {

    /**
     * The holder keeps no view references; onBindViewHolder looks the views up on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    var items: List<BookmarkCategoriesFragment.CockpitItem> = emptyList()
        set(value) {
            field = value
            /**
             * Any new list causes a full rebind of all rows.
             */
            notifyDataSetChanged()
        }

    /** Taps select rows instead of opening them; a change clears the selection. */
    var selectionMode = false
        set(value) {
            field = value
            // The flags are cleared even when the mode is set to the same value, so every
            // assignment empties the selection.
            items.forEach { it.selected = false }
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_cockpit_bookmark_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val row = holder.itemView
        row.findViewById<ImageView>(R.id.bookmark_row_icon)!!.setImageResource(item.icon)
        row.findViewById<TextView>(R.id.bookmark_row_title)!!.text = item.title
        row.findViewById<TextView>(R.id.bookmark_row_subtitle)!!.text = item.subtitle
        // The view's selected state reflects the flag, so a rebound row keeps its highlight.
        row.isSelected = item.selected
        row.setOnClickListener {
            if (selectionMode) {
                // In selection mode a tap toggles the row's flag and its view state, then reports
                // the change instead of opening the item.
                item.selected = !item.selected
                row.isSelected = item.selected
                onStateChanged()
            } else {
                onItemClick(item)
            }
        }
        row.findViewById<View>(R.id.bookmark_row_more)!!.apply {
            // The menu button is hidden while selecting and on screens that pass no menu callback.
            visibility = if (onItemMenuClick == null || selectionMode) View.GONE else View.VISIBLE
            setOnClickListener { onItemMenuClick?.invoke(item) }
        }
    }
}
