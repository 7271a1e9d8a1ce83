/*
 * Wraps the fragment as a function value; each invocation passes the item straight to
 * handleItemMenuClick.
 */
package app.quadetix.bookmarks

import app.quadetix.bookmarks.BookmarkCategoriesFragment.CockpitItem

class BookmarkCategoriesFragmentOnItemMenuClick(
    private val receiver: BookmarkCategoriesFragment
) : (CockpitItem) -> Unit {
    override fun invoke(item: CockpitItem) {
        receiver.handleItemMenuClick(item)
    }
}
