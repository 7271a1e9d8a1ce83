package app.quadetix.bookmarks

import app.quadetix.sdk.bookmarks.data.BookmarkCategory
import app.quadetix.sdk.bookmarks.data.FileType
import java.util.function.Consumer

/**
 * Same binding as the other consumer, but routes to saveCategoryToDeviceAs instead.
 */
class BookmarkCategoriesFragmentSaveCategoryToDevice(private val fragment: BookmarkCategoriesFragment, private val category: BookmarkCategory) : Consumer<FileType> {
    override fun accept(it: FileType) {
        BookmarkCategoriesFragment.saveCategoryToDeviceAs(fragment, category, it)
    }
}
