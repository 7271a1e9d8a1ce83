/*
 * Lists the bookmarks of one category so the rider can pick one to centre the map on.
 * onViewCreated builds one CockpitItem per bookmark and hands them to a CockpitAdapter whose tap
 * handler is show. show moves the viewport and finishes the hosting activity with RESULT_OK.
 */
package app.quadetix.bookmarks

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quadetix.R
import app.quadetix.sdk.Framework
import app.quadetix.sdk.bookmarks.data.BookmarkCategory
import app.quadetix.sdk.bookmarks.data.BookmarkManager
import java.util.Locale

/**
 * The bookmarks of the category in the argument "bookmark_category", titled with its name. A tap shows the place
 * on the map and closes the screen with RESULT_OK.
 */
class BookmarksListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bookmark_categories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The parcel only supplies the id, and the category is looked up again by that id. A
        // missing argument or an unknown id leaves category null, which gives an empty list and
        // leaves the title as it was.
        val category = arguments
            ?.let { BundleCompat.getParcelable(it, "bookmark_category", BookmarkCategory::class.java) }
            ?.let { BookmarkManager.INSTANCE.getCategoryById(it.id) }
        if (category != null) requireActivity().title = category.name
        val adapter = CockpitAdapter(::show, null) {}
        // The subtitle is the coordinates to five decimals, formatted with the US locale so the
        // separator is always a dot. For example, 48.858370 and 2.294481 become "48.85837,
        // 2.29448".
        adapter.items = category?.bookmarks.orEmpty().map {
            BookmarkCategoriesFragment.CockpitItem(R.drawable.ic_bookmarks_and_tracks, it.title,
                                                   String.format(Locale.US, "%.5f, %.5f", it.lat, it.lon), bookmark = it)
        }
        view.findViewById<RecyclerView>(R.id.bookmarks_recycler)!!.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        view.findViewById<TextView>(R.id.bookmarks_empty)!!.apply {
            setText(R.string.bookmarks_empty_list_title)
            visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun show(item: BookmarkCategoriesFragment.CockpitItem) {
        // Items without a bookmark do nothing when tapped.
        val bookmark = item.bookmark ?: return
        Framework.nativeSetViewportCenter(bookmark.lat, bookmark.lon, 16)
        requireActivity().apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
