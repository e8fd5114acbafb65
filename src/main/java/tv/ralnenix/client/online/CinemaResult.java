/*
 * Applies a finished cinema scan on the UI thread when its ticket is still current. It clears
 * busy, replaces sourceOrder with the new titles, sets totalPages and nextPage, and writes the
 * status line. It then re-sorts the titles into the grid and refreshes the pager buttons.
 */
package tv.ralnenix.client.online;

import java.util.List;

class CinemaResult implements Runnable {
    private final int ticket, pages, last, startPage, remaining;
    final CinemaLoad outer;
    private final List fresh;
    private final String error, region;
    private final boolean searching;

    CinemaResult(CinemaLoad outer, int ticket, List fresh, int pages, String error, int last,
                 int startPage, int remaining, String region, boolean searching) {
        this.outer = outer; this.ticket = ticket; this.fresh = fresh; this.pages = pages;
        this.error = error; this.last = last; this.startPage = startPage;
        this.remaining = remaining; this.region = region; this.searching = searching;
    }

    public void run() {
        if (ticket != outer.activity.generation) return;
        // busy must be cleared before paging() runs, or the pager buttons and grid stay disabled.
        outer.activity.busy = false;
        outer.activity.sourceOrder.clear(); outer.activity.sourceOrder.addAll(fresh);
        outer.activity.totalPages = pages;
        // An error before any page was read gives last = startPage-1, so nextPage = pages+1 keeps
        // Next disabled and leaves only Retry. A later error lets Next resume at the page that
        // failed.
        outer.activity.nextPage = error != null && last < startPage ? pages + 1 : remaining;
        // Any region value other than GB or US is labelled as both countries.
        String place = region.equals("GB") ? "UK cinema" : region.equals("US") ? "US cinema" : "UK + US cinema";
        String status = place + " · " + fresh.size() + " movies" + (searching ? " matching search" : "")
                + " · pages " + startPage + "–" + Math.max(startPage, last);
        if (fresh.isEmpty()) status = "No cinema movies found here." + (remaining <= pages ? " Tap Next to continue." : "");
        if (error != null) status += " · " + error + " Tap Retry.";
        outer.activity.status.setText(status);
        outer.activity.sort();
        outer.activity.paging();
    }
}
