/*
 * Updates a search grid around a request: pending closes the current adapter, dims and disables
 * the grid; ready closes and unregisters the old adapter and restores the grid; failed does the
 * same and also clears the grid's adapter.
 */
package tv.ralnenix.client;

import android.widget.GridView;

final class SearchSurface132 {
    static void pending(MainActivity.SearchRequest request) {
        MainActivity.TitleAdapter old = request.activity.searchAdapter;
        if (old != null) old.close();
        GridView grid = request.grid;
        grid.setEnabled(false);
        grid.setAlpha(0.55f);
        // Removing the click listener keeps taps on stale results from doing anything while
        // results are pending.
        grid.setOnItemClickListener(null);
    }

    static void ready(MainActivity.SearchRequest request) {
        MainActivity activity = request.activity;
        MainActivity.TitleAdapter old = activity.searchAdapter;
        if (old != null) {
            old.close();
            activity.rowAdapters.remove(old);
            activity.searchAdapter = null;
        }
        GridView grid = request.grid;
        grid.setEnabled(true);
        grid.setAlpha(1f);
    }

    static void failed(MainActivity.SearchRequest request) {
        ready(request);
        request.grid.setAdapter(null);
    }
}
