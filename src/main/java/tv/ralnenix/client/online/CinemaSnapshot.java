/*
 * Keeps a local cache of now-playing films for GB and US in a private SharedPreferences file and
 * serves searchable 30-item pages from it. catalogue needs init to have stored a context first. It
 * refreshes both regions when the cache is absent, older than an hour or stamped in the future,
 * fetching every page with fetch and merging with update, so films that drop out stay marked as
 * recently left for 21 days. select then combines the requested regions, filters by title and
 * sorts by popularity. init and catalogue share the static context under the class lock.
 */
package tv.ralnenix.client.online;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** Maintains a locally cached three-week UK/US cinema inventory. */
public final class CinemaSnapshot {
    private static final String PREFS = "cinema_uk_us_snapshot_v1";
    /**
     * 21 days in milliseconds.
     */
    static final long GRACE = 21L * 24L * 60L * 60L * 1000L;
    /**
     * One hour in milliseconds between refreshes.
     */
    private static final long REFRESH = 60L * 60L * 1000L;
    private static Context context;

    /** Stores the application context used for the local SharedPreferences file. */
    public static synchronized void init(Context value) {
        // Holds the application context so the static field does not keep an activity alive.
        context = value.getApplicationContext();
    }

    /** Merges a fresh fetch with the previous inventory, keeping vanished films for the grace period. */
    static JSONObject update(JSONObject previous, JSONArray current, long now) throws Exception {
        JSONObject next = new JSONObject();
        Set<String> present = new HashSet<>();
        for (int i = 0; i < current.length(); i++) {
            JSONObject film = current.getJSONObject(i);
            long id = film.optLong("id", 0L);
            // Rows with a missing or non-positive id, an adult flag or a video flag are dropped; a
            // repeated id later in the array replaces the earlier row.
            if (id <= 0 || film.optBoolean("adult", false) || film.optBoolean("video", false)) continue;
            String key = Long.toString(id);
            present.add(key);
            JSONObject row = new JSONObject();
            row.put("film", film);
            // Zero marks a film seen in this fetch.
            row.put("missing_since", 0L);
            next.put(key, row);
        }
        if (previous != null) {
            Iterator<String> keys = previous.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (present.contains(key)) continue;
                JSONObject old = previous.getJSONObject(key);
                long missing = old.optLong("missing_since", 0L);
                // A film first noticed missing is stamped with now, while one already missing
                // keeps its first stamp, so the grace period counts from when it first vanished.
                if (missing <= 0) missing = now;
                // Example: missing since day 3 and now day 25 gives 22 days, not under 21, so the
                // film is dropped.
                if (now - missing < GRACE) {
                    // Copied through its string form so the new inventory shares no objects with
                    // the previous one.
                    JSONObject copy = new JSONObject(old.toString());
                    copy.put("missing_since", missing);
                    next.put(key, copy);
                }
            }
        }
        return next;
    }

    private static JSONObject fetchPage(final String region, final String auth, final int page)
        throws Exception {
        // shutdownNow in fetch interrupts pool threads, so pages that have not started stop here.
        if (Thread.currentThread().isInterrupted()) throw new Exception("Cinema refresh cancelled");
        JSONObject response = MovieData.networkGet("movie/now_playing?region=" + region +
            "&language=en-GB&page=" + page, auth);
        // The response must echo the requested page and contain a results array, otherwise the
        // whole fetch fails.
        if (response.optInt("page", 0) != page) throw new Exception("Invalid cinema page");
        response.getJSONArray("results");
        return response;
    }

    private static JSONArray fetch(final String region, final String auth) throws Exception {
        JSONObject first = fetchPage(region, auth, 1);
        int pages = first.getInt("total_pages");
        // A count outside 0 to 500 aborts; 0 or 1 fetches no further pages.
        if (pages < 0 || pages > 500) throw new Exception("Incomplete cinema inventory");
        JSONArray results = new JSONArray();
        JSONArray firstRows = first.getJSONArray("results");
        for (int i = 0; i < firstRows.length(); i++) results.put(firstRows.getJSONObject(i));
        // Up to four pages load in parallel, yet results are appended in page order because the
        // futures are read in submission order.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<JSONObject>> pending = new ArrayList<>();
            for (int page = 2; page <= pages; page++) {
                final int value = page;
                pending.add(pool.submit(new Callable<JSONObject>() {
                    @Override public JSONObject call() throws Exception {
                        return fetchPage(region, auth, value);
                    }
                }));
            }
            for (Future<JSONObject> task : pending) {
                // get rethrows any page failure wrapped in ExecutionException, failing the whole
                // fetch.
                JSONObject response = task.get();
                // A different total on a later page means the listing changed mid-refresh, so the
                // partial result is rejected.
                if (response.getInt("total_pages") != pages)
                    throw new Exception("Cinema inventory changed during refresh");
                JSONArray rows = response.getJSONArray("results");
                for (int i = 0; i < rows.length(); i++) results.put(rows.getJSONObject(i));
            }
        } finally {
            // shutdownNow also interrupts pages still running after an earlier page failed.
            pool.shutdownNow();
        }
        return results;
    }

    /** Merges one or both observed regions without double-counting the same TMDb film. */
    static JSONArray select(JSONObject inventory, String regions, String query, long now) throws Exception {
        Map<String, JSONObject> films = new HashMap<>();
        Map<String, Long> missing = new HashMap<>();
        // Regions are processed in the given order, GB then US for GB,US; a region absent from the
        // inventory is skipped.
        for (String region : regions.split(",")) {
            JSONObject rows = inventory.optJSONObject(region);
            if (rows == null) continue;
            Iterator<String> keys = rows.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject row = rows.getJSONObject(id);
                long since = row.optLong("missing_since", 0L);
                // Rows whose grace period has elapsed are skipped even if update kept them.
                if (since > 0 && now - since >= GRACE) continue;
                Long old = missing.get(id);
                // A film already taken from an earlier region is replaced only if it is now
                // playing here or left here more recently. Example: GB missing since 1000 and US
                // since 2000 keeps the US row; GB at 0 keeps GB whatever US holds.
                if (old != null && since != 0 && (old == 0 || since <= old)) continue;
                films.put(id, row.getJSONObject("film"));
                missing.put(id, since);
            }
        }
        List<JSONObject> matches = new ArrayList<>();
        // A null or blank query gives an empty term, which every title contains.
        String term = query == null ? "" : query.trim().toLowerCase(Locale.US);
        for (String id : films.keySet()) {
            // Works on a copy so the cached film object stays unchanged.
            JSONObject film = new JSONObject(films.get(id).toString());
            if (!film.optString("title", "").toLowerCase(Locale.US).contains(term)) continue;
            film.put("tmdb_id", id);
            // The public id gains a tmdb: prefix; the bare number stays in tmdb_id.
            film.put("id", "tmdb:" + id);
            film.put("rating", film.optDouble("vote_average", 0));
            film.put("cinema_regions", regions);
            // Status comes from the winning row: 0 means now playing, any stamp means recently
            // left.
            film.put("cinema_status", missing.get(id) == 0 ? "now_playing" : "recently_left");
            matches.add(film);
        }
        Collections.sort(matches, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                // Equal popularity falls back to the id so the order stays stable across pages.
                int popularity = Double.compare(b.optDouble("popularity", 0), a.optDouble("popularity", 0));
                if (popularity != 0) return popularity;
                return a.optString("tmdb_id").compareTo(b.optString("tmdb_id"));
            }
        });
        JSONArray output = new JSONArray();
        for (JSONObject film : matches) output.put(film);
        return output;
    }

    /** Returns a TMDb-shaped page of 30 films for the requested GB, US, or GB,US cinema catalogue. */
    public static synchronized JSONObject catalogue(String regions, int page, String query,
        int perPage, final String auth) throws Exception {
        // Only these three exact strings are accepted, so US,GB is rejected.
        if (!"GB".equals(regions) && !"US".equals(regions) && !"GB,US".equals(regions))
            throw new IllegalArgumentException("Invalid cinema region");
        if (page < 1 || page > 500) throw new IllegalArgumentException("Invalid cinema page");
        if (context == null) throw new Exception("Cinema context unavailable");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject inventory;
        // A corrupt cache is treated as empty, which forces a refresh.
        try { inventory = new JSONObject(prefs.getString("inventory", "{}")); }
        catch (Exception e) { inventory = new JSONObject(); }
        long now = System.currentTimeMillis();
        long refreshed = inventory.optLong("updated_at", 0);
        // now < refreshed catches a clock set back after the last refresh.
        if (refreshed == 0 || now < refreshed || now - refreshed >= REFRESH) {
            try {
                // Both regions are refreshed together whatever was requested, so they share one
                // updated_at.
                JSONArray gb = fetch("GB", auth);
                JSONArray us = fetch("US", auth);
                JSONObject next = new JSONObject();
                next.put("GB", update(inventory.optJSONObject("GB"), gb, now));
                next.put("US", update(inventory.optJSONObject("US"), us, now));
                next.put("updated_at", now);
                // commit writes synchronously; if it fails, the previous inventory is kept in
                // memory.
                if (!prefs.edit().putString("inventory", next.toString()).commit())
                    throw new Exception("Cinema cache could not be saved");
                inventory = next;
            } catch (Exception e) {
                // With no earlier snapshot there is nothing to fall back to, so the failure
                // reaches the caller.
                if (refreshed == 0) throw new Exception("Cinema listings could not be refreshed");
                // Keep serving the previous snapshot on a failed refresh.
            }
        }
        JSONArray all = select(inventory, regions, query, now);
        int total = all.length();
        JSONArray movies = new JSONArray();
        // Page 2 covers indices 30 to 59; a page past the end yields an empty array.
        for (int i = (page - 1) * 30; i < Math.min(total, page * 30); i++)
            movies.put(all.getJSONObject(i));
        JSONObject result = new JSONObject();
        // Browsing puts the page under movies, a search under results.
        result.put(query == null || query.trim().isEmpty() ? "movies" : "results", movies);
        result.put("total_results", total);
        // Ceiling division: 61 films give 3 pages, and 0 films still report 1 page.
        result.put("total_pages", Math.max(1, (total + 30 - 1) / 30));
        return result;
    }
}
