package app.quadetix.bookmarks

import app.quadetix.sdk.bookmarks.data.BookmarkCategory
import app.quadetix.sdk.bookmarks.data.FileType
import java.util.function.Consumer

/**
 * Binds a category so the picked file type reaches handleFileTypeSelection1 for it.
 */
class BookmarkCategoriesFragmentLambda33(private val fragment: BookmarkCategoriesFragment, private val category: BookmarkCategory) : Consumer<FileType> {
    override fun accept(it: FileType) {
        BookmarkCategoriesFragment.handleFileTypeSelection1(fragment, category, it)
    }
}
