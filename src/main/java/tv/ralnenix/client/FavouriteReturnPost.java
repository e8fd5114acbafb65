/*
 * Posted by FavouriteFilters.bind so the bookmark is restored on the UI thread once the list has
 * its new adapter.
 */
package tv.ralnenix.client;

final class FavouriteReturnPost implements Runnable {
    private final FavouriteFilters state;
    FavouriteReturnPost(FavouriteFilters state) { this.state = state; }
    public void run() { state.restoreBookmark(); }
}
