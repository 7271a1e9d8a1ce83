/*
 * Function value that, when invoked, calls the fragment's notifyActionBarState.
 */
package app.quadetix.bookmarks

class BookmarkCategoriesFragmentOnStateChanged(
    private val receiver: BookmarkCategoriesFragment
) : () -> Unit {
    override fun invoke() {
        receiver.notifyActionBarState()
    }
}
