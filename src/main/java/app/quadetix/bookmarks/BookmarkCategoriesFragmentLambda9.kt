package app.quadetix.bookmarks

import app.quadetix.sdk.bookmarks.data.BookmarkCategory
import app.quadetix.sdk.bookmarks.data.FileType
import java.util.function.Consumer

/**
 * Same binding as the other consumer, but routes to handleFileTypeSelection2 instead.
 */
class BookmarkCategoriesFragmentLambda9(private val fragment: BookmarkCategoriesFragment, private val category: BookmarkCategory) : Consumer<FileType> {
    override fun accept(it: FileType) {
        BookmarkCategoriesFragment.handleFileTypeSelection2(fragment, category, it)
    }
}
