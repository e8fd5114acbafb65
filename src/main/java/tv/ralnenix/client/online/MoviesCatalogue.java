/*
 * Builds a movie or series catalogue on top of a CinemaPanel, reaching that panel's private fields
 * and methods by reflection. create builds the panel, registers a per-panel State, reconfigures
 * its widgets, installs category controls and loads the first page. load runs the fetch on the
 * panel's executor and posts results back on the UI thread, where a generation counter discards
 * superseded responses. Search, submit and category selection reset paging and then call load.
 * prepareClose unregisters the State, saves the catalogue position and writes the cinema's own
 * settings back; panels with no State are passed to CinemaReturn instead.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

// Movies and series catalogue: paged, category-aware browsing and search driven through the cinema panel by reflection.
public final class MoviesCatalogue {
    /**
     * Keyed by panel identity, so only the exact panel instance finds its State; synchronized
     * because background fetches read it through valid. A panel with an entry here is treated as a
     * catalogue panel.
     */
    private static final Map<Object, State> states = Collections.synchronizedMap(new IdentityHashMap<Object, State>());
    /**
     * True only while the CinemaPanel constructor runs, before its State is registered; during
     * that window load fetches nothing, and restore and prepareClose do not hand the panel to
     * CinemaReturn.
     */
    private static boolean opening;

    private static final class State {
        /**
         * cinemaRegion, cinemaTerm and cinemaPage hold the cinema settings read in create;
         * prepareClose writes them back into the panel.
         */
        String media, prefsName, cinemaRegion, cinemaTerm;
        Activity host; LinearLayout container; int category, cinemaPage;
        CatalogueCategories controls;
        /**
         * Volatile because the background fetch reads it through valid while the UI thread sets it
         * in prepareClose.
         */
        volatile boolean closed;
    }

    /**
     * getDeclaredField only sees fields declared on the panel's concrete class, not inherited
     * ones; a missing name throws and is left to the caller's catch.
     */
    private static Field field(Object panel, String name) throws Exception {
        Field field = panel.getClass().getDeclaredField(name); field.setAccessible(true); return field;
    }
    private static Object get(Object panel, String name) throws Exception { return field(panel, name).get(panel); }
    private static void put(Object panel, String name, Object value) throws Exception { field(panel, name).set(panel, value); }
    /**
     * The signature must match the declared parameter types exactly; an exception thrown by the
     * target method arrives wrapped in InvocationTargetException.
     */
    private static Object call(Object panel, String name, Class<?>[] signature, Object... arguments) throws Exception {
        Method method = panel.getClass().getDeclaredMethod(name, signature); method.setAccessible(true); return method.invoke(panel, arguments);
    }

    /**
     * Invokes the named static method of CinemaReturn with the panel; any lookup or invocation
     * failure is ignored.
     */
    private static void cinemaReturn(String method, Object panel) {
        try {
            Class c = Class.forName("tv.ralnenix.client.online.CinemaReturn");
            Method m = c.getDeclaredMethod(method, Object.class);
            m.setAccessible(true);
            m.invoke(null, panel);
        } catch (Exception ignored) {}
    }

    /**
     * "Series" maps to "tv" and every other value to "movie". If create fails, the container is
     * cleared, the host's showDemand runs, a toast is shown and null is returned.
     */
    public static Object open(Activity host, LinearLayout container, String media) {
        try { return create(host, container, "Series".equals(media) ? "tv" : "movie"); }
        catch (Exception e) {
            container.removeAllViews();
            try { call(host, "showDemand", new Class[0]); } catch (Exception ignored) {}
            Toast.makeText(host, "Categories could not open; showing provider library", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    public static Object create(final Activity host, final LinearLayout container, String media) throws Exception {
        // Only the two library keys "movie" and "tv" are accepted.
        if (!("movie".equals(media) || "tv".equals(media))) throw new IllegalArgumentException("Invalid library");
        SharedPreferences prefs = host.getSharedPreferences("online_sources", 0);
        host.getSharedPreferences("tv".equals(media) ? "series_cinema_catalogue" : "movies_cinema_catalogue", 0);
        State state = new State(); state.media = media; state.prefsName = "tv".equals(media) ? "series_cinema_catalogue" : "movies_cinema_catalogue"; state.host = host; state.container = container;
        // The browse starts on the Popular category; an index that is negative or past the
        // category list falls back to 0.
        state.category = MovieBrowseData.category(media, "Popular");
        if (state.category < 0 || state.category >= MovieBrowseData.categories(media).length) state.category = 0;
        // Defaults are "GB,US", an empty term and page 1 when online_sources holds no value.
        state.cinemaRegion = prefs.getString("cinema_region", "GB,US");
        state.cinemaTerm = prefs.getString("cinema_term", "");
        state.cinemaPage = prefs.getInt("cinema_page", 1);
        // The finally block clears the flag even when the constructor throws.
        opening = true;
        final Object panel;
        try { panel = Class.forName("tv.ralnenix.client.online.CinemaPanel").getConstructor(Activity.class, LinearLayout.class).newInstance(host, container); }
        finally { opening = false; }
        // Registered only after construction, which is why opening is needed above.
        states.put(panel, state);
        // Drops any entry CinemaReturn holds in its pending map for this panel; any failure here
        // is ignored.
        try { Field pending = Class.forName("tv.ralnenix.client.online.CinemaReturn").getDeclaredField("pending"); pending.setAccessible(true);
            ((java.util.Map) pending.get(null)).remove(panel); } catch (Exception ignored) {}
        try {
            // Resets the panel to a fresh catalogue state: library type, empty history, page 1 and
            // an empty search term.
            put(panel, "type", media); ((ArrayList<?>) get(panel, "history")).clear(); put(panel, "page", 1);
            put(panel, "lastTerm", ""); ((EditText) get(panel, "search")).setText((String) get(panel, "lastTerm"));
            ((EditText) get(panel, "search")).setHint("tv".equals(media) ? "Search series titles" : "Search movie titles");
            ((TextView) get(panel, "heading")).setText("tv".equals(media) ? "Series" : "Movies");
            ((View) get(panel, "filters")).setVisibility(View.GONE);
            ((Spinner) get(panel, "order")).setSelection(MovieBrowseData.ranked(media, state.category) ? 0 : 2);
            // The region rows are found by tag and hidden; a tag with no matching row is skipped.
            LinearLayout root = (LinearLayout) get(panel, "root");
            for (String tag : new String[]{"cinema-compact-region", "cinema-tv-region"}) {
                View row = root.findViewWithTag(tag);
                if (row != null) row.setVisibility(View.GONE);
            }
            ((Spinner) get(panel, "order")).setContentDescription("Sort titles");
            // The controls are kept in the State so that openCategory can change category later.
            ReferenceBrowseLayout.install(panel, host, media, state.controls = new CatalogueCategories(host, media, state.category, (Spinner) get(panel, "order"), new CatalogueCategories.Listener() {
                public void provider() { showProvider(panel); }
                // Runs on category change: it persists the category, resets paging, history and
                // search, then reloads.
                public void select(int id) {
                    final State active = states.get(panel);
                    // A panel that has already been closed has no State, so the selection is
                    // ignored.
                    if (active == null) return;
                    active.category = id;
                    active.host.getSharedPreferences(active.prefsName, 0).edit().putInt("category", id).apply();
                    try {
                        put(panel, "page", 1); ((ArrayList<?>) get(panel, "history")).clear(); ((EditText) get(panel, "search")).setText("");
                        // Recent-episodes categories cannot be searched, so the box is disabled
                        // and its hint says how to search.
                        put(panel, "lastTerm", ""); ((EditText) get(panel, "search")).setEnabled(!MovieBrowseData.recentEpisodes(active.media, id));
                        ((EditText) get(panel, "search")).setHint(MovieBrowseData.recentEpisodes(active.media, id) ? "Choose All series to search titles" : "tv".equals(active.media) ? "Search series titles" : "Search movie titles");
                        ((List<?>) get(panel, "sourceOrder")).clear();
                        // Clearing sourceOrder and re-sorting empties the visible list before the
                        // new category loads. Ranked categories sort at position 0; the others
                        // sort at position 2, which sortLabel calls newest on this page.
                        call(panel, "sort", new Class[0]); ((Spinner) get(panel, "order")).setSelection(MovieBrowseData.ranked(active.media, id) ? 0 : 2);
                        load(panel);
                    } catch (Exception e2) { error(panel, "Category could not be opened"); }
                }
            }));
            ((EditText) get(panel, "search")).setEnabled(!MovieBrowseData.recentEpisodes(media, state.category));
            // Covers a starting category that is a recent-episodes list, mirroring what select
            // does.
            if (MovieBrowseData.recentEpisodes(media, state.category)) ((EditText) get(panel, "search")).setHint("Choose All series to search titles");
            TextView status = (TextView) get(panel, "status"); status.setMaxLines(2); status.setTextSize(12f);
            // The favourites hooks are installed before the first load so that posters can be
            // long-pressed.
            CataloguePosterFavourites.install(panel, host, media); load(panel); return panel;
        } catch (Exception ex) {
            // Closes the half-built panel and rethrows, so that open's fallback to the provider
            // library runs.
            try { call(panel, "close", new Class[0]); } catch (Exception ignored) {}
            throw ex;
        }
    }

    public static boolean load(final Object panel) {
        // Returns false only for a panel with no State. During construction or after close it
        // returns true without fetching. The favourites category is served locally, not from the
        // network.
        if (opening) return true; final State state = states.get(panel); if (state == null) return false; if (state.closed) return true;
        if (MovieBrowseData.favourites(state.media, state.category)) { loadFavourites(panel, state); return true; }
        try {
            // Cancels the previous fetch and any search connections. Bumping the generation makes
            // an earlier fetch fail valid even if it is already running.
            Future<?> previous = (Future<?>) get(panel, "catalogueTask"); if (previous != null) previous.cancel(true); SearchConnections.cancel(panel); final int generation = ((Integer) get(panel, "generation")) + 1;
            // The start page and category are captured now, so a later category change cannot
            // alter this fetch.
            put(panel, "generation", generation); put(panel, "busy", true); final long started = SystemClock.elapsedRealtime(); final int start = (Integer) get(panel, "page"); final int category = state.category;
            // A search term is ignored for recent-episodes categories.
            final String term = MovieBrowseData.recentEpisodes(state.media, category) ? "" : ((String) get(panel, "lastTerm")).trim(); final String token = (String) get(panel, "token"), today = MovieBrowseData.today();
            ((TextView) get(panel, "status")).setText(term.isEmpty() ? ("Loading " + MovieBrowseData.categories(state.media)[category].toLowerCase(java.util.Locale.UK) + "…") : ("Searching for “" + term + "”…")); call(panel, "paging", new Class[0]);
            // The future is stored in catalogueTask so that the next load can cancel it.
            put(panel, "catalogueTask", ((java.util.concurrent.ExecutorService) get(panel, "network")).submit(new Runnable() { public void run() {
                // ids drops titles repeated in a response; page and readPages record how far the
                // fetch got for the paging label.
                List<JSONObject> loaded = new ArrayList<JSONObject>(); java.util.Set<String> ids = new java.util.HashSet<String>(); int page = start, totalPages = 1, readPages = 0; String message = null;
                try {
                    // Returns quietly when a newer load or a close has superseded this one.
                    if (!valid(panel, state, generation) || Thread.currentThread().isInterrupted()) return;
                    JSONObject response = CatalogueRequests.scoped(panel, MovieBrowseData.path(state.media, category, page, term, today), token); JSONArray rows = response.optJSONArray("results");
                    // total_pages is clamped to 1–500, so 0 becomes 1 and 1200 becomes 500. A
                    // response with no results array counts as a failure.
                    if (rows == null) throw new Exception("Movie catalogue returned unexpected data"); totalPages = Math.max(1, Math.min(500, response.optInt("total_pages", 1)));
                    // Only the first title with a given id string is kept.
                    for (JSONObject m : MovieBrowseData.project(state.media, rows, category, today)) if (ids.add(m.optString("id"))) loaded.add(m);
                    // Each load reads one page, so a start of 3 leaves next at 4. Unranked
                    // categories are re-sorted newest-first.
                    page++; readPages = 1; if (!MovieBrowseData.ranked(state.media, category)) MovieBrowseData.newestFirst(state.media, loaded);
                } catch (Exception ignored) { message = "Catalogue could not refresh. Check Cinema catalogue settings or try again."; }
                final List<JSONObject> done = loaded; final int last = totalPages, read = readPages, next = page; final String failure = message;
                state.host.runOnUiThread(new Runnable() { public void run() {
                    // Checked again on the UI thread, because the panel may have been closed or
                    // reloaded while the request was in flight.
                    if (!valid(panel, state, generation)) return;
                    try {
                        // After a failure with no page read, nextPage stays at start so that Next
                        // retries the same page; otherwise it is the page after the one read.
                        put(panel, "busy", false); put(panel, "totalPages", last); put(panel, "nextPage", failure != null && read == 0 ? start : next);
                        // A failed fetch with no titles leaves the previous list on screen.
                        if (failure == null || !done.isEmpty()) { List<JSONObject> source = (List<JSONObject>) get(panel, "sourceOrder"); source.clear(); source.addAll(done); call(panel, "sort", new Class[0]); }
                        ((TextView) get(panel, "pageLabel")).setText((read > 1 ? ("Pages " + start + "–" + (next - 1)) : ("Page " + start)));
                        // Browsing shows something like "Popular · 20 titles · popular first";
                        // search shows the elapsed time, so 1234 ms reads "1.2s". restore relies
                        // on the " titles · " separator.
                        String text = MovieBrowseData.categories(state.media)[category] + " · " + done.size() + " titles · " + sortLabel(panel); if (!term.isEmpty()) text = "“" + term + "” · " + done.size() + " titles · " + String.format(Locale.UK, "%.1fs", (SystemClock.elapsedRealtime() - started) / 1000.0);
                        ((TextView) get(panel, "status")).setText(failure != null ? failure : (done.isEmpty() ? ("No released titles found in this category" + (next <= last ? ". Choose Next to continue." : ".")) : text));
                        // paging runs again so the navigation reflects the new totals.
                        call(panel, "paging", new Class[0]); } catch (Exception e) { error(panel, "Titles could not be displayed"); }
                } }); } })); return true;
        } catch (Exception e) { error(panel, "Titles could not be loaded"); return true; }
    }

    /**
     * Reads favourites synchronously and matches the search term case-insensitively anywhere in
     * the title. Bumping the generation stops a running network fetch from overwriting this list.
     * The result is always a single page.
     */
    private static void loadFavourites(final Object panel, State state) {
        try {
            Future<?> previous = (Future<?>) get(panel, "catalogueTask"); if (previous != null) previous.cancel(true); SearchConnections.cancel(panel); put(panel, "generation", ((Integer) get(panel, "generation")) + 1); put(panel, "busy", false); put(panel, "page", 1); put(panel, "totalPages", 1); put(panel, "nextPage", 2);
            List<JSONObject> source = (List<JSONObject>) get(panel, "sourceOrder"); source.clear(); String wanted = ((String) get(panel, "lastTerm")).toLowerCase(java.util.Locale.UK);
            for (JSONObject m : CatalogueFavourites.all(state.host, state.media)) if (wanted.isEmpty() || m.optString("title").toLowerCase(java.util.Locale.UK).contains(wanted)) source.add(m);
            call(panel, "sort", new Class[0]); ((TextView) get(panel, "status")).setText(source.isEmpty() ? "No favourites yet. Long press a poster to save it." : (source.size() + " favourites")); call(panel, "paging", new Class[0]);
        } catch (Exception e) { error(panel, "Favourites could not be loaded"); }
    }

    /**
     * Reloads only when the current category is favourites; other categories are left alone.
     */
    public static void favouritesChanged(Object panel) {
        State state = states.get(panel); if (state != null && MovieBrowseData.favourites(state.media, state.category)) loadFavourites(panel, state);
    }

    /**
     * Hides the keyboard. The same term again reloads unless a fetch is already running; a new
     * term goes through search.
     */
    public static void submit(Object panel) {
        tv.ralnenix.premium.SearchActions.onlinePending(panel);
        try {
            State state = states.get(panel); if (state == null) return; EditText box = (EditText) get(panel, "search"); String term = box.getText().toString().trim();
            ((InputMethodManager) state.host.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(box.getWindowToken(), 0);
            if (term.equals(get(panel, "lastTerm"))) { if (!((Boolean) get(panel, "busy"))) load(panel); }
            else search(panel, term);
        } catch (Exception e) { error(panel, "Search could not load"); }
    }

    /**
     * Trims the term and does nothing if it matches lastTerm. Otherwise it resets to page 1 with
     * empty history before loading.
     */
    public static void search(Object panel, String term) {
        State state = states.get(panel); if (state == null || state.closed) return;
        try {
            term = term.trim(); if (term.equals(get(panel, "lastTerm"))) return; put(panel, "lastTerm", term); put(panel, "page", 1);
            ((ArrayList<?>) get(panel, "history")).clear(); load(panel);
        } catch (Exception e) { error(panel, "Search could not load"); }
    }

    /**
     * Series open in SeriesDetails. Movies, and panels with no State, use the panel's own choose.
     */
    private static void chooseTitle(Object panel, JSONObject item) throws Exception {
        State state = states.get(panel);
        if (state != null && "tv".equals(state.media)) SeriesDetails.open(panel, item);
        else call(panel, "choose", new Class[]{JSONObject.class}, item);
    }
    /**
     * Ignored while a fetch is running.
     */
    public static void panelTitle(Object panel, JSONObject item) {
        try { if (!((Boolean) get(panel, "busy"))) chooseTitle(panel, item); } catch (Exception ignored) {}
    }
    /**
     * Acts on the host's current cinemaPanel; there is nothing to do when it is null.
     */
    public static void catalogueSettings(Activity host) {
        try { Object panel = get(host, "cinemaPanel"); if (panel != null) call(panel, "configureSource", new Class[0]); } catch (Exception ignored) {}
    }
    /**
     * Navigates first so that the host's cinemaPanel belongs to the right section. busy is cleared
     * so the choice is not blocked. Movies go straight to the players with season and episode 0.
     */
    public static void watchTitle(Activity host, String media, JSONObject item) { navigate(host, "tv".equals(media) ? "Series" : "Movies"); try { Object panel = get(host, "cinemaPanel"); if (panel == null) return; put(panel, "busy", false); call(panel, "paging", new Class[0]);
            if ("tv".equals(media)) chooseTitle(panel, item); else call(panel, "players", new Class[]{JSONObject.class, String.class, int.class, int.class}, item, "movie", 0, 0); } catch (Exception e) { Toast.makeText(host, "Playback options could not open", Toast.LENGTH_SHORT).show(); } }
    public static void navigate(Activity host, String section) {
        try { call(host, "show", new Class[]{String.class}, section); } catch (Exception ignored) {}
    }
    /**
     * Only a catalogue panel with installed controls can switch category; other panels are skipped
     * silently.
     */
    public static void openCategory(Activity host, String media, int category) { navigate(host, "tv".equals(media) ? "Series" : "Movies"); try { State state = states.get(get(host, "cinemaPanel")); if (state != null && state.controls != null) state.controls.selectCategory(category); } catch (Exception ignored) {} }
    /**
     * Like watchTitle, but movies open their details through chooseTitle instead of the players.
     */
    public static void openTitle(Activity host, String media, JSONObject item) { navigate(host, "tv".equals(media) ? "Series" : "Movies"); try { Object panel = get(host, "cinemaPanel"); if (panel != null) { put(panel, "busy", false); call(panel, "paging", new Class[0]); chooseTitle(panel, item); } } catch (Exception e) { Toast.makeText(host, "Title details could not open", Toast.LENGTH_SHORT).show(); } }

    /**
     * A result may be published only if the panel is open, still owns this State, is not destroyed
     * and has not started a newer load. Any reflection failure counts as invalid.
     */
    private static boolean valid(Object panel, State state, int generation) {
        try { return !state.closed && states.get(panel) == state && !((Boolean) get(panel, "destroyed")) && ((Integer) get(panel, "generation")) == generation; }
        catch (Exception e) { return false; }
    }

    /**
     * Clears busy so the user can retry; failures while reporting the error are ignored.
     */
    private static void error(Object panel, String message) {
        try { put(panel, "busy", false); ((TextView) get(panel, "status")).setText(message); call(panel, "paging", new Class[0]); } catch (Exception ignored) {}
    }

    /**
     * Rewrites only the sort part of a catalogue status after the order changes. The index of "
     * titles · " plus its 10 characters keeps "Popular · 20 titles · ", then the new label is
     * appended. The status is left unchanged while busy or when it has no such segment, such as
     * favourites or error text.
     */
    public static void restore(Object panel) {
        if (!states.containsKey(panel) && !opening) { cinemaReturn("restore", panel); return; }
        try {
            TextView status = (TextView) get(panel, "status"); String value = status.getText().toString();
            if (((Boolean) get(panel, "busy")) || !value.contains(" titles · ")) return;
            status.setText(value.substring(0, value.indexOf(" titles · ") + 10) + sortLabel(panel));
        } catch (Exception ignored) {}
    }

    /**
     * Positions 1–3 have fixed labels. Otherwise the label is search relevance when a term is set,
     * or it depends on whether the category is ranked.
     */
    private static String sortLabel(Object panel) throws Exception {
        int order = ((Spinner) get(panel, "order")).getSelectedItemPosition(); if (order == 1) return "title A–Z on this page";
        if (order == 2) return "newest on this page"; if (order == 3) return "top rated on this page";
        if (!((String) get(panel, "lastTerm")).trim().isEmpty()) return "search relevance";
        State state = states.get(panel); return state != null && MovieBrowseData.ranked(state.media, state.category) ? "popular first" : "newest first";
    }

    /**
     * Marks the State closed so that in-flight fetches stop publishing. It saves the catalogue's
     * category, page and query to its own preferences. It then puts the cinema region, term and
     * page read in create back into the panel's fields.
     */
    public static void prepareClose(Object panel) {
        State state = states.remove(panel); if (state == null) { if (!opening) cinemaReturn("save", panel); return; }
        state.closed = true; SearchConnections.cancel(panel); try {
            state.host.getSharedPreferences(state.prefsName, 0).edit().putInt("category", state.category).putInt("page", (Integer) get(panel, "page")).putString("query", (String) get(panel, "lastTerm")).apply();
            put(panel, "cinemaRegion", state.cinemaRegion); put(panel, "lastTerm", state.cinemaTerm); put(panel, "page", state.cinemaPage);
        } catch (Exception ignored) {}
    }

    /**
     * Closes the catalogue panel, clears the host's cinemaPanel and shows the provider library. A
     * button at the top calls the host's show with Movies or Series to return to the categories.
     */
    private static void showProvider(Object oldPanel) {
        final State state = states.get(oldPanel); if (state == null) return; final Activity host = state.host; final LinearLayout container = state.container;
        final String page = "tv".equals(state.media) ? "Series" : "Movies";
        try {
            call(oldPanel, "close", new Class[0]); Field panelField = host.getClass().getDeclaredField("cinemaPanel"); panelField.setAccessible(true); panelField.set(host, null);
            LinearLayout frame = container; frame.removeAllViews(); call(host, "showDemand", new Class[0]); Button source = new Button(host); source.setText("tv".equals(state.media) ? "Series categories" : "Movie categories"); source.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { try {
                Method show = host.getClass().getDeclaredMethod("show", String.class); show.setAccessible(true); show.invoke(host, page);
            } catch (Exception ignoredAgain) {} } }); container.addView(source, 0);
        } catch (Exception e) { Toast.makeText(host, "Provider library could not be opened", Toast.LENGTH_LONG).show(); }
    }
}
