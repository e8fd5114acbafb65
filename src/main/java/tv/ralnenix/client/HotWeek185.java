/*
 * Picks a weekly list of titles for a home screen from a remote JSON feed, maps it onto the
 * session's movie and series libraries, and falls back to the caller's list when nothing matches.
 * choose is the entry point: it keeps one State per Activity, seeds it from a per-account
 * SharedPreferences cache, and queues fetches on one background thread whose results are posted
 * back to the main thread. artwork and label read that same State to decorate the current home
 * feature, so they do nothing until choose has run for the activity. All access to the app's own
 * classes goes through reflection.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotWeek185 {
    /**
     * Interval before re-fetching when the held feed is still fresh: 3,600,000 ms.
     */
    static final long REFRESH = 60L * 60L * 1000L;
    /**
     * Shorter interval (300,000 ms) used when there is no fresh feed, so a failed or stale load is
     * retried sooner.
     */
    static final long RETRY = 5L * 60L * 1000L;
    /**
     * Oldest accepted feed age: 259,200,000 ms. fresh compares it against generated_at converted
     * from seconds to milliseconds.
     */
    static final long MAX_AGE = 72L * 60L * 60L * 1000L;
    /**
     * A single thread runs fetches one at a time, in the order they were queued.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keys are weak, so an activity's State becomes collectable along with the activity. The map
     * is read and written from the main thread in choose and in the posted callbacks.
     */
    static final Map<Activity, State> states = new WeakHashMap<>();

    /**
     * Per-activity cache. It stays valid only while owner is the same provider object and scope is
     * the same account hash.
     */
    static class State {
        Object owner;
        String scope;
        JSONObject data;
        /**
         * Time of the last fetch start in ms. Zero means never, which makes choose fetch
         * immediately.
         */
        long attempted;
        /**
         * True from the moment a fetch is queued until its main-thread callback runs, which stops
         * overlapping fetches.
         */
        boolean busy;
        /**
         * Identity of the last list indexed by lookup. A different list object forces the index to
         * be rebuilt.
         */
        Object movieRows;
        Object seriesRows;
        Map<String, Object> movieIndex;
        Map<String, Object> seriesIndex;
    }

    /**
     * getDeclaredField searches only the runtime class, not superclasses. A missing field throws,
     * and every public entry point catches that.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Reads a static field of Session and passes it through Hybrid198.homeSource. A null result is
     * treated by choose as no provider.
     */
    static Object session(String name) throws Exception {
        Field field = Class.forName("tv.ralnenix.client.Session").getDeclaredField(name);
        field.setAccessible(true);
        return Hybrid198.homeSource(field.get(null));
    }

    /**
     * Like field, this resolves only methods declared on the exact runtime class, and the
     * parameter types must match exactly.
     */
    static Object call(Object target, String name, Class<?>[] types,
            Object... arguments) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    /**
     * Gates the feature on the provider's base URL: http or https, no user info, a default, 80 or
     * 443 port, and a host from a fixed set. The fetch itself always goes to one fixed HTTPS
     * endpoint.
     */
    static boolean supported(URI base) {
        String host = base.getHost();
        int port = base.getPort();
        return ("https".equals(base.getScheme()) || "http".equals(base.getScheme()))
                && base.getUserInfo() == null && (port == -1 || port == 80 || port == 443)
                && ("feed.hostline.example".equalsIgnoreCase(host)
                || "view.hostline.example".equalsIgnoreCase(host)
                || "203.0.113.25".equals(host));
    }

    static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints as "ff".
        // The result is always 64 hex characters.
        for (byte item : bytes) result.append(String.format(Locale.US, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Null or a wrong source tag counts as stale. This is how choose treats a missing cache or a
     * "{}" default.
     */
    static boolean fresh(JSONObject feed, long now) {
        if (feed == null || !"tmdb_week".equals(feed.optString("source"))) return false;
        long generated = feed.optLong("generated_at", 0);
        // generated_at is in seconds. With now at 1,000,000,000 ms it must lie between 740,800 and
        // 1,000,300. That allows 300 s of clock skew into the future and 72 h of age.
        return generated > 0 && generated <= now / 1000 + 300 && now - generated * 1000 <= MAX_AGE;
    }

    /**
     * Returns the URL unchanged only if it is an HTTPS image path of the allowed size and an
     * alphanumeric file name. Otherwise it returns "", which callers treat as a rejected item.
     */
    static String image(String value, boolean backdrop) {
        try {
            URI uri = new URI(value);
            // Posters accept w780 or original, and backdrops accept w1280 or original. Any query,
            // fragment, port or user info rejects the URL.
            boolean safe = "https".equals(uri.getScheme()) && "image.tmdb.org".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getQuery() == null
                    && uri.getFragment() == null && uri.getPath().matches(backdrop
                    ? "/t/p/(w1280|original)/[A-Za-z0-9]+\\.(jpg|png|webp)"
                    : "/t/p/(w780|original)/[A-Za-z0-9]+\\.(jpg|png|webp)");
            return safe ? value : "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Parses, checks freshness and size, then rebuilds items keeping only usable entries. Any
     * rejection of the whole feed is thrown as IOException.
     */
    static JSONObject validate(String content) throws Exception {
        JSONObject feed = new JSONObject(content);
        if (!fresh(feed, System.currentTimeMillis())) throw new IOException("Stale weekly feed");
        JSONArray source = feed.optJSONArray("items");
        // More than 64 raw entries rejects the whole feed, not only the extra ones.
        if (source == null || source.length() > 64) throw new IOException("Invalid weekly feed");
        JSONArray items = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int I = 0; I < source.length(); I++) {
            JSONObject item = source.optJSONObject(I);
            if (item == null) continue;
            String kind = item.optString("kind");
            String id = item.optString("id");
            // The kind:id key is recorded before the image check. A first copy with bad images
            // therefore still blocks a later valid copy of the same title.
            if (!("movie".equals(kind) || "tv".equals(kind)) || !id.matches("[0-9]{1,18}")
                    || !seen.add(kind + ":" + id)) continue;
            String poster = image(item.optString("poster"), false);
            String backdrop = image(item.optString("backdrop"), true);
            if (poster.isEmpty() || backdrop.isEmpty()) continue;
            items.put(item);
            // At most 24 entries are kept, in feed order.
            if (items.length() == 24) break;
        }
        feed.put("items", items);
        return feed;
    }

    /**
     * Runs on the main thread and never throws. Any failure, a missing provider or no matched
     * titles returns fallback. The returned list reflects the cached feed; a fetch started here
     * only takes effect through the later redraw.
     */
    public static List choose(Activity activity, List fallback) {
        try {
            Object provider = session("provider");
            // Dropping the State here means a later login starts clean instead of reusing the
            // previous provider's data.
            if (provider == null) { states.remove(activity); return fallback; }
            URI base = new URI(String.valueOf(field(provider, "base")));
            if (!supported(base)) return fallback;
            String username = String.valueOf(field(provider, "user"));
            String password = String.valueOf(field(provider, "password"));
            // Cache key per account
            String scope = hash("feed.hostline.example" + "\n" + username + "\n" + password);
            // Each account hash has its own entry, so switching accounts reads that account's last
            // validated feed.
            SharedPreferences prefs = activity.getApplicationContext()
                    .getSharedPreferences("rival_hot_week_185", Context.MODE_PRIVATE);
            State state = states.get(activity);
            // Provider identity is compared by reference, so a new provider object resets the
            // state even for the same credentials.
            if (state == null || state.owner != provider || !scope.equals(state.scope)) {
                state = new State(); state.owner = provider; state.scope = scope;
                // A missing or invalid cached entry leaves data null, and the first fetch then
                // runs at once because attempted is 0.
                try { state.data = validate(prefs.getString(scope, "{}")); }
                catch (Exception ignored) {}
                states.put(activity, state);
            }
            long now = System.currentTimeMillis();
            // With fresh data, a fetch started at 10:00 allows the next at 11:00. Without it, the
            // next is allowed at 10:05.
            if (!state.busy && (state.attempted == 0
                    || now - state.attempted >= (fresh(state.data, now) ? REFRESH : RETRY))) {
                state.busy = true; state.attempted = now;
                // Only a weak reference reaches the background task, so a queued fetch does not
                // keep a closed activity reachable.
                WeakReference<Activity> ref = new WeakReference<>(activity);
                String endpoint = "https://feed.hostline.example/output/hostline-featured/?username="
                        + URLEncoder.encode(username, "UTF-8") + "&password="
                        + URLEncoder.encode(password, "UTF-8");
                // Captured so the callback can check that this exact State is still the activity's
                // current one.
                State entry = state;
                worker.execute(new Runnable() {
                    @Override public void run() {
                        JSONObject validated = null; boolean clear = false;
                        try {
                            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                            try {
                                // Redirects are not followed, so a 3xx reply fails without
                                // clearing the cache.
                                connection.setInstanceFollowRedirects(false);
                                connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
                                connection.setRequestProperty("Accept", "application/json");
                                connection.setRequestProperty("Cache-Control", "no-store");
                                int code = connection.getResponseCode();
                                // A failure after one of these responses drops the cached feed
                                clear = code == 401 || code == 403 || code == 404 || code == 200;
                                // Only 401, 403, 404 and 200 set clear. Other failures, including
                                // timeouts, keep the cached feed.
                                if (code != 200) throw new IOException("Unavailable feed");
                                String type = connection.getContentType();
                                if (type == null || !type.toLowerCase(Locale.US)
                                        .contains("application/json")) throw new IOException("Unexpected response");
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                InputStream input = connection.getInputStream();
                                try {
                                    byte[] buffer = new byte[8192]; int read;
                                    while ((read = input.read(buffer)) != -1) {
                                        // The cap is checked before each write. A total above
                                        // 262,144 bytes aborts the read.
                                        if (bytes.size() + read > 256 * 1024)
                                            throw new IOException("Feed too large");
                                        bytes.write(buffer, 0, read);
                                    }
                                } finally { input.close(); }
                                validated = validate(bytes.toString("UTF-8"));
                                // Only a feed that passed validation is stored. apply writes
                                // asynchronously.
                                prefs.edit().putString(scope, validated.toString()).apply();
                            } finally { connection.disconnect(); }
                        } catch (Exception ignored) {
                        }
                        final JSONObject result = validated; final boolean expired = clear;
                        // State and views are touched only on the main thread, after the
                        // background work ends.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                // busy is reset first, so an abandoned State is never left
                                // blocking a future fetch.
                                entry.busy = false;
                                Activity current = ref.get();
                                // If the activity is gone, finishing, or now holds a different
                                // State (for example after an account change), the result is
                                // dropped.
                                if (current == null || current.isFinishing()
                                        || states.get(current) != entry) return;
                                try {
                                    Object currentProvider = session("provider");
                                    if (currentProvider != provider) return;
                                    // Success replaces the data. An expiry clears both memory and
                                    // the stored entry. Any other failure changes nothing and
                                    // skips the redraw.
                                    if (result != null) entry.data = result;
                                    else if (expired) { entry.data = null; prefs.edit().remove(scope).apply(); }
                                    else return;
                                    // Re-showing the Library page makes the screen call choose
                                    // again and pick up the new data.
                                    if ("Library".equals(field(current, "page")))
                                        call(current, "show", new Class[]{String.class}, "Library");
                                } catch (Exception ignored) {}
                            }
                        });
                    }
                });
            }
            List matched = match(activity, state.data);
            return matched.isEmpty() ? fallback : matched;
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Resolves each fresh feed item to a library title, in feed order, and skips titles whose
     * category is in the activity's hidden set for that kind.
     */
    static List<Object> match(Activity activity, JSONObject feed) throws Exception {
        List<Object> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (!fresh(feed, now)) return result;
        State state = states.get(activity);
        if (state == null) return result;
        Object movies = session("movies"); Object series = session("series");
        Set<?> hiddenMovies = (Set<?>) call(activity, "hidden", new Class[]{String.class}, "Movies");
        Set<?> hiddenSeries = (Set<?>) call(activity, "hidden", new Class[]{String.class}, "Series");
        JSONArray items = feed.getJSONArray("items");
        for (int I = 0; I < items.length(); I++) {
            JSONObject item = items.getJSONObject(I); boolean tv = "tv".equals(item.optString("kind"));
            // A kind whose library is not loaded is skipped, so feed items of the other kind still
            // match.
            Object library = tv ? series : movies; if (library == null) continue;
            Object title = lookup(field(library, "titles"), item.optString("id"), state, tv);
            // The series flag must agree with the item's kind, so a movie and a series sharing an
            // id are never confused.
            if (title == null || !Boolean.valueOf(tv).equals(field(title, "series"))) continue;
            @SuppressWarnings("unchecked")
            Set<Object> categories = tv ? (Set<Object>) hiddenSeries : (Set<Object>) hiddenMovies;
            if (!categories.contains(field(title, "category"))) result.add(title);
        }
        return result;
    }

    /**
     * Two paths: a CatalogueStore goes through its static find, and a plain List goes through a
     * cached id index. Any other value yields null.
     */
    static Object lookup(Object value, String tmdbId, State state, boolean series)
            throws Exception {
        Class<?> catalogue = Class.forName("tv.ralnenix.client.CatalogueStore");
        if (catalogue.isInstance(value)) {
            Method method = catalogue.getDeclaredMethod("find", List.class, String.class);
            method.setAccessible(true);
            // The lookup key comes from the provider's stable method, using "series-title" or
            // "movie" as the kind.
            String key = String.valueOf(call(state.owner, "stable", new Class[]{String.class, String.class},
                    series ? "series-title" : "movie", tmdbId));
            Object title = method.invoke(null, value, key);
            // The found title is accepted only if its id and series flag match what was asked for.
            return title != null && tmdbId.equals(String.valueOf(field(title, "id")))
                    && Boolean.valueOf(series).equals(field(title, "series")) ? title : null;
        }
        if (!(value instanceof List)) return null;
        Object rows = series ? state.seriesRows : state.movieRows;
        Map<String, Object> index = series ? state.seriesIndex : state.movieIndex;
        // The index is rebuilt only when the list object changes, keeping repeated calls at one
        // map lookup per item.
        if (rows != value || index == null) {
            index = new HashMap<>();
            for (Object title : (List<?>) value) {
                String id = String.valueOf(field(title, "id"));
                // Ids shared by several rows are ambiguous and map to null
                if (index.containsKey(id)) index.put(id, null);
                else index.put(id, title);
            }
            if (series) { state.seriesRows = value; state.seriesIndex = index; }
            else { state.movieRows = value; state.movieIndex = index; }
        }
        // Rows with ids 5, 7, 5 give {5: null, 7: row}, so id 5 returns null and is skipped by
        // match.
        return index.get(tmdbId);
    }

    /**
     * Builds replacement details for the current home feature from its feed entry. Any failure
     * leaves the activity's existing details untouched.
     */
    public static void artwork(Activity activity) {
        try {
            State state = states.get(activity);
            // Runs only while the State belongs to the current provider and its feed is fresh.
            if (state == null || state.owner != session("provider")
                    || !fresh(state.data, System.currentTimeMillis())) return;
            Object feature = field(activity, "homeFeature");
            if (feature == null) return;
            boolean series = Boolean.TRUE.equals(field(feature, "series"));
            String id = String.valueOf(field(feature, "id")); JSONObject item = null;
            JSONArray items = state.data.getJSONArray("items");
            for (int I = 0; I < items.length(); I++) {
                JSONObject value = items.getJSONObject(I);
                if (id.equals(value.optString("id")) && (series ? "tv" : "movie")
                        .equals(value.optString("kind"))) { item = value; break; }
            }
            // A feature in a hidden category gets no feed artwork.
            if (item == null || ((Set<?>) call(activity, "hidden", new Class[]{String.class},
                    series ? "Series" : "Movies")).contains(field(feature, "category"))) return;
            String backdrop = image(item.optString("backdrop"), true);
            String poster = image(item.optString("poster"), false);
            if (backdrop.isEmpty() || poster.isEmpty()) return;
            // The Details constructor is found by exact parameter types: overview, Channel, list,
            // int, backdrop, poster and facts.
            Class<?> details = Class.forName("tv.ralnenix.client.OnDemand$Details");
            Class<?> channel = Class.forName("tv.ralnenix.client.Playlist$Channel");
            Class<?> facts = Class.forName("tv.ralnenix.client.DetailFacts");
            Constructor<?> constructor = details.getDeclaredConstructor(String.class,
                    channel, List.class, int.class, String.class, String.class, facts);
            constructor.setAccessible(true);
            Method parse = facts.getDeclaredMethod("parse", JSONObject.class, boolean.class);
            // Facts are parsed from a null JSON object with a false flag. Whatever parse returns
            // for that input is what the details carry.
            parse.setAccessible(true); Object parsedFacts = parse.invoke(null, null, false);
            String overview = item.optString("overview");
            // The overview is capped at 1,500 characters. The channel is null, the list is empty
            // and the number is 0.
            Object result = constructor.newInstance(overview.length() > 1500
                    ? overview.substring(0, 1500) : overview, null, Collections.emptyList(), 0,
                    backdrop, poster, parsedFacts);
            set(activity, "homeDetailId", (series ? "Series:" : "Movies:") + id);
            set(activity, "homeDetails", result);
        } catch (Exception ignored) {
        }
    }

    /**
     * Two titles are the same if both id and series flag are equal. A null id throws, and label's
     * catch absorbs it.
     */
    static boolean sameTitle(Object left, Object right) throws Exception {
        return left != null && right != null
                && field(left, "id").equals(field(right, "id"))
                && field(left, "series").equals(field(right, "series"));
    }

    /**
     * Relabels the feature banner only when the current feature is one of the titles the feed
     * matched. Otherwise the original label stays.
     */
    public static void label(Activity activity) {
        try {
            State state = states.get(activity);
            if (state == null || state.owner != session("provider")
                    || !fresh(state.data, System.currentTimeMillis())) return;
            Object feature = field(activity, "homeFeature");
            if (feature == null) return;
            boolean ownsLabel = false;
            for (Object value : match(activity, state.data)) {
                if (sameTitle(feature, value)) { ownsLabel = true; break; }
            }
            if (!ownsLabel) return;
            // Throws ClassCastException if featureViewport is not a View, and the catch then
            // leaves the label alone.
            View container = (View) field(activity, "featureViewport");
            rename(container);
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the view tree depth-first. Only text exactly equal to either of the two featured
     * labels is replaced, so other text is left alone.
     */
    static void rename(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence current = text.getText();
            if (current != null && (String.valueOf(current).equals("FEATURED FILM")
                    || String.valueOf(current).equals("FEATURED SERIES"))) text.setText("HOT THIS WEEK");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int I = 0; I < group.getChildCount(); I++) rename(group.getChildAt(I));
        }
    }
}
