package app.quadetix.bookmarks

import java.io.File

// Orders files by modification time, newest first.
class BookmarkCategoriesFragmentBuildTracksItemsComparator : Comparator<File> {
    /**
     * Comparing b to a sorts descending; null files throw, missing files read as zero.
     */
    override fun compare(a: File?, b: File?) = b!!.lastModified().compareTo(a!!.lastModified())
}
