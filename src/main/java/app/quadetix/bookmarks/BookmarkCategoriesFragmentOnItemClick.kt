/*
 * Wraps the fragment as a function value that forwards each clicked item to handleItemClick.
 */
package app.quadetix.bookmarks

import app.quadetix.bookmarks.BookmarkCategoriesFragment.CockpitItem

class BookmarkCategoriesFragmentOnItemClick(
    private val receiver: BookmarkCategoriesFragment
) : (CockpitItem) -> Unit {
    override fun invoke(item: CockpitItem) {
        receiver.handleItemClick(item)
    }
}
