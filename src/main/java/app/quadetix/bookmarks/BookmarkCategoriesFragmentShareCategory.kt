package app.quadetix.bookmarks

import app.quadetix.sdk.bookmarks.data.BookmarkCategory
import app.quadetix.sdk.bookmarks.data.FileType
import java.util.function.Consumer

/**
 * Binds a category so the picked file type reaches shareCategoryAs for it.
 */
class BookmarkCategoriesFragmentShareCategory(private val fragment: BookmarkCategoriesFragment, private val category: BookmarkCategory) : Consumer<FileType> {
    override fun accept(it: FileType) {
        BookmarkCategoriesFragment.shareCategoryAs(fragment, category, it)
    }
}
