/*
 * Scans cinema catalogue pages on a background thread, starting at startPage. Each page is fetched
 * through MovieData, and its rows are filtered to tt-digit or tmdb:-digit ids and de-duplicated
 * across pages. A CinemaProgress update is posted after every page. The scan stops after the last
 * page, once 24 or more titles are found, after 30 pages, after 45 seconds, or on an error, and
 * then posts one CinemaResult. If the activity is destroyed, the thread is interrupted, or
 * generation has moved past this ticket, nothing is posted.
 */
package tv.ralnenix.client.online;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class CinemaLoad implements Runnable {
    private final int startPage, ticket;
    private final String region, term, credential, media;
    private final boolean searching;
    final OnlineActivity activity;

    CinemaLoad(OnlineActivity activity, int startPage, int ticket, String region, String term,
               String credential, boolean searching, String media) {
        this.activity = activity;
        this.startPage = startPage;
        this.ticket = ticket;
        this.region = region;
        this.term = term;
        this.credential = credential;
        this.searching = searching;
        this.media = media;
    }

    public void run() {
        List<JSONObject> fresh = new ArrayList<JSONObject>();
        Set<String> found = new HashSet<String>();
        int page = startPage, pages = 1, scanned = 0;
        String error = null;
        boolean stopped = false;
        // The deadline is checked only after a page returns, so one slow fetch can run past 45
        // seconds.
        long deadline = System.currentTimeMillis() + 45000L;
        try {
            // Re-checked before each page, so a stale load stops fetching as soon as a newer load
            // or onDestroy bumps generation.
            while (!activity.destroyed && ticket == activity.generation && !Thread.currentThread().isInterrupted()) {
                JSONObject result = MovieData.cinemaCatalogue(region, page, term, activity.minimumYear, credential);
                JSONArray rows = result.optJSONArray(searching ? "results" : media.equals("movie") ? "movies" : "tv_shows");
                if (rows == null) throw new Exception("Source returned an unexpected catalogue");
                // Without a credential a search counts as a single page. Otherwise the reported
                // total_pages is used, with a minimum of 1.
                pages = searching && credential.length() == 0 ? 1 : Math.max(1, result.optInt("total_pages", 1));
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // found.add returns false for an id already kept from an earlier page, so each
                    // id appears once in fresh.
                    if (row != null && row.optString("id").matches("tt[0-9]+|tmdb:[0-9]+")
                            && found.add(row.optString("id"))) fresh.add(row);
                }
                scanned++;
                page++;
                // Final copies for the progress object, taken after page and scanned have
                // advanced.
                final int snapshotPage = scanned, count = fresh.size(), limit = pages;
                activity.ui(new CinemaProgress(this, ticket, count, snapshotPage));
                // Example: starting at page 1 with 10 valid rows per page, fresh holds 30 after
                // page 3. Since 30 ≥ 24, the scan stops with page at 4.
                if (page > limit || fresh.size() >= 24 || scanned >= 30
                        || System.currentTimeMillis() - deadline >= 0) {
                    stopped = true;
                    break;
                }
            }
        } catch (Exception exception) {
            error = exception.getMessage();
            stopped = true;
        }
        // Loop ran out because the activity closed or a newer load took over: publish nothing
        if (!stopped) return;
        // finished is the last page read and furtherPage the first unread one, giving 3 and 4 in
        // the example above. An error on the very first fetch leaves finished at startPage-1.
        final int finished = page - 1, total = pages, furtherPage = page;
        activity.ui(new CinemaResult(this, ticket, fresh, total, error, finished, startPage,
                furtherPage, region, searching));
    }
}
