/*
 * Runs a title's source lookup on a worker thread while its details dialog is open and hands the
 * result to Watch now or Sources. bind() registers one Warm per panel in a weak map and submits
 * the lookup. take() claims the Warm through its PreparationGate040, which either delivers at
 * once, waits for the worker, or sends the caller to a fresh lookup. The worker stores sources or
 * a failure under the Warm's lock, then starts VideoPreload041 and posts any waiting delivery to
 * the UI thread. drop() is the one teardown path: it unregisters the Warm, cancels its gate and
 * preload, interrupts the task and disconnects the open request.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

/**
 * Starts a title's source lookup while its details dialog is open, so Watch now or Sources can
 * use the answer, and owns that lookup until it is chosen, dismissed or the panel closes. Direct
 * sources are probed on the way (MediaPrefix040), and the probe feeds the score and the preload.
 */
final class SourceWarm040 {
    /** One lookup per panel; a newer details dialog replaces the older lookup. */
    private static final Map<CinemaPanel, Warm> warms = new WeakHashMap<>();
    /** The lookup a worker thread runs, so opened() can hand its connection to close(). */
    private static final ThreadLocal<Warm> running = new ThreadLocal<>();
    /**
     * Threads are daemons named source-warm; the cached pool adds a thread whenever all are busy,
     * so a replaced lookup that is still winding down does not hold up its successor.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "source-warm"); t.setDaemon(true); return t; });

    /**
     * State of one lookup. key names the title and episode, gate tracks claim, completion,
     * dismissal and cancel against elapsed time, and task and connection let drop() stop it from
     * another thread.
     */
    private static final class Warm {
        final String key; final PreparationGate040 gate = new PreparationGate040(now());
        volatile Future<?> task; volatile HttpURLConnection connection;
        /**
         * sources, failure and waiting are written inside synchronized (warm) blocks, by the
         * worker and by take().
         */
        List<JSONObject> sources; String failure; Runnable waiting;
        Warm(String key) { this.key = key; }
    }

    /**
     * Key form media:id:season:episode; a film with id tt123 and season and episode 0 gives
     * movie:tt123:0:0, and take() must rebuild the same key or it refuses the warmed answer.
     */
    private static String key(JSONObject title, String media, int season, int episode) { return media + ":" + title.optString("id") + ":" + season + ":" + episode; }

    /**
     * An episode above zero selects tv, otherwise movie.
     */
    static void bind(final CinemaPanel panel, AlertDialog dialog, final JSONObject title, final int season, final int episode) {
        // Closing first cancels the previous Warm even when this call then returns early, so no
        // older answer outlives a newer dialog.
        close(panel);
        if (dialog == null || panel.destroyed) return;
        final String media = episode > 0 ? "tv" : "movie";
        final Warm warm = new Warm(key(title, media, season, episode));
        // Registered before the task is submitted, so take() can find the Warm while the lookup is
        // still running.
        synchronized (warms) { warms.put(panel, warm); }
        // Back (or any dismissal before a choice) gives the lookup up; a claimed one carries on.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { if (warm.gate.dismiss()) drop(panel, warm); }});
        warm.task = worker.submit(new Runnable() { public void run() {
            // running lets opened() on this thread attach each connection to this Warm; it is
            // cleared in finally because pool threads are reused by later lookups.
            running.set(warm); List<JSONObject> found = null; String failure = null;
            // Any exception becomes the failure text shown later; a null message falls back to a
            // generic line.
            try { found = lookup(panel, title, media, season, episode); } catch (Exception e) { failure = e.getMessage() == null ? "Video sources could not be checked." : e.getMessage(); }
            finally { running.remove(); warm.connection = null; }
            Runnable waiting; boolean ready;
            // Results, complete() and the read of waiting happen in one block under the same lock
            // take() uses, so a claim either sees the completed gate or leaves its Runnable for
            // this thread to run.
            synchronized (warm) { warm.sources = found; warm.failure = failure; ready = warm.gate.complete(now()); waiting = warm.waiting; }
            // Preloading starts only for a successful lookup that the gate still accepts.
            if (found != null && ready) VideoPreload041.begin(panel, warm.key, found);
            // A choice that waited past the gate's window is looked up afresh, as if nothing had been warmed.
            if (waiting != null) post(panel, ready ? waiting : new Runnable() { public void run() { drop(panel, warm); again(panel, title, media, season, episode); }});
        }});
    }

    /**
     * Watch now / Sources: true when the warmed lookup answers (now, or when it finishes), false
     * when it is missing, for another title, too old or gone, so the caller looks up afresh.
     */
    static boolean take(final CinemaPanel panel, final JSONObject title, final String media, final int season, final int episode) {
        // The map is read under its own lock; the key check rejects a Warm for another title,
        // media or episode.
        final Warm warm; synchronized (warms) { warm = warms.get(panel); }
        if (warm == null || !warm.key.equals(key(title, media, season, episode))) return false;
        // deliver unregisters the Warm first, so the same answer cannot be taken twice, and shows
        // it only while the panel is alive and the gate accepts delivery at this time.
        Runnable deliver = new Runnable() { public void run() {
            synchronized (warms) { if (warms.get(panel) == warm) warms.remove(panel); }
            if (panel.destroyed || !warm.gate.deliver(now())) return;
            offer(panel, title, media, season, episode, warm.sources, warm.failure);
        }};
        synchronized (warm) {
            // claim() decides by state and age: FALLBACK drops the Warm so the caller looks up
            // afresh, WAIT parks deliver for the worker to post, and any other state delivers
            // right away.
            int state = warm.gate.claim(now());
            if (state == PreparationGate040.FALLBACK) { drop(panel, warm); return false; }
            // Returning true tells the caller not to start its own lookup; the status line shows
            // progress meanwhile.
            if (state == PreparationGate040.WAIT) { warm.waiting = deliver; status(panel, "Checking video sources…"); return true; }
        }
        // deliver runs outside the Warm's lock, because offer() builds dialogs and may start
        // playback.
        deliver.run();
        return true;
    }

    /** Runs on the UI thread while the panel is open. */
    static void post(final CinemaPanel panel, final Runnable action) {
        // destroyed is checked both before posting and when the action runs, since the panel can
        // close in between; the Activity comes from the panel's private host field.
        if (panel.destroyed) return;
        ((Activity) field(panel, "host")).runOnUiThread(new Runnable() { public void run() { if (!panel.destroyed) action.run(); }});
    }

    /**
     * Does nothing when the panel holds no lookup.
     */
    static void close(CinemaPanel panel) { Warm warm; synchronized (warms) { warm = warms.get(panel); } if (warm != null) drop(panel, warm); }

    private static void drop(CinemaPanel panel, Warm warm) {
        // The entry is removed only if it still points to this Warm, so dropping a replaced lookup
        // cannot unregister its successor.
        synchronized (warms) { if (warms.get(panel) == warm) warms.remove(panel); }
        warm.gate.cancel(); VideoPreload041.cancel(panel, warm.key, false);
        // cancel(true) interrupts the worker thread, which opened() turns into
        // InterruptedIOException before the next request goes out.
        Future<?> task = warm.task; if (task != null) task.cancel(true);
        // Disconnecting also cuts off a request already in flight, which the interrupt check in
        // opened() cannot reach.
        HttpURLConnection connection = warm.connection; if (connection != null) connection.disconnect();
    }

    /** Source requests made by a lookup that was given up stop before they go out; the others can be cut off by close(). */
    static void opened(HttpURLConnection connection) throws InterruptedIOException {
        // Called right after openConnection(): an interrupted worker disconnects and throws, so a
        // given-up lookup sends nothing more.
        if (Thread.currentThread().isInterrupted()) { connection.disconnect(); throw new InterruptedIOException("Source lookup replaced"); }
        // On threads that are not running a warm lookup, running is empty and the connection is
        // not tracked.
        Warm warm = running.get(); if (warm != null) warm.connection = connection;
    }

    /** A probed direct source that answered with media within 30 s gains 100,000; one that answered dead or HTML loses as much. */
    static int adjust(JSONObject source, int score) { return MediaPrefix040.adjust(score, source.optInt("rival_probe040"), source.optLong("rival_probe_ms040", -1)); }

    /** Read by VideoPreload041: the owner's lookup for this key is still wanted. */
    public static boolean isPreparing(Object owner, String key) {
        Warm warm; synchronized (warms) { warm = warms.get(owner); }
        // True only while this owner's Warm has the same key and its gate is neither canceled nor
        // delivered.
        return warm != null && warm.key.equals(key) && !warm.gate.canceled() && !warm.gate.delivered();
    }

    /** The same lookup as CinemaPanel.players: M4u first, then the source API, then the catalogue's own embed page. */
    private static List<JSONObject> lookup(CinemaPanel panel, JSONObject title, String media, int season, int episode) throws Exception {
        String tmdbId = title.optString("tmdb_id"), imdbId = title.optString("id");
        // tmdb_id must be digits and id either tt or tmdb: followed by digits; anything else fails
        // the lookup at once.
        if (!tmdbId.matches("[0-9]+") || !imdbId.matches("tt[0-9]+|tmdb:[0-9]+")) throw new Exception("Title identifiers missing");
        List<JSONObject> playable = new ArrayList<JSONObject>();
        // M4uSource entries come first, and only for a cinema panel.
        if (CinemaPanel.isCinema(panel)) M4uSource.append(playable, title, media);
        // A tmdb: id is swapped for an IMDb id through MovieData with the panel's token; if that
        // fails the tmdb: id is kept.
        try { if (imdbId.startsWith("tmdb:")) imdbId = MovieData.imdb(media, tmdbId, (String) field(panel, "token")); } catch (Exception ignored) {}
        // Without an IMDb id the source API and the embed page are skipped: M4u results alone are
        // returned, or the lookup fails when there are none.
        if (!imdbId.matches("tt[0-9]+")) { if (playable.isEmpty()) throw new Exception("No playback identifier available for this title."); return playable; }
        JSONObject response;
        try { response = SourceApi.get("player/sources?type=" + media + "&tmdb_id=" + tmdbId + "&imdb_id=" + imdbId + (media.equals("tv") ? "&season=" + season + "&episode=" + episode : "")); }
        catch (InterruptedIOException e) { throw e; } catch (Exception e) { response = new JSONObject(); }
        JSONArray sources = response.optJSONArray("sources");
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i); if (source == null) continue;
            // Direct videos are probed before being kept, embeds are kept only when
            // WebSources.allowed accepts the URL, and other entries are dropped.
            if (SourceApi.directVideo(source.optString("url"), source.optString("type"))) { probe(source); playable.add(source); }
            else if ("embed".equals(source.optString("type")) && WebSources.allowed(source.optString("url"))) playable.add(source);
        }
        // The catalogue embed page is always appended last, e.g. movie/tt123 for a film or
        // tv/tt123/2-5 for season 2, episode 5.
        playable.add(new JSONObject().put("url", SourceApi.ORIGIN + "/embed/" + (media.equals("movie") ? "movie/" + imdbId : "tv/" + imdbId + "/" + season + "-" + episode))
                .put("label", "Catalogue web player").put("type", "embed"));
        return playable;
    }

    /** Asks a direct source for its first KiB and notes the verdict, when, and how long it took. */
    private static void probe(JSONObject source) throws Exception {
        // Only URLs NativePolicy.media accepts are probed; the others get no probe fields, which
        // adjust() reads as 0 and -1.
        if (!NativePolicy.media(source.optString("url"))) return;
        // verdict stays 0 when the request fails, and the probe fields are still written with it.
        long started = now(); HttpURLConnection connection = null; int verdict = 0;
        try {
            // opened() registers the connection so drop() can cut it off, or ends the lookup here
            // if it was given up.
            connection = (HttpURLConnection) new URL(source.optString("url")).openConnection(); opened(connection);
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            // Only the first 1024 bytes are asked for, and redirects are not followed, so a
            // redirect reaches classify() as its 3xx code with nothing read.
            connection.setRequestProperty("Range", "bytes=0-1023"); connection.setRequestProperty("User-Agent", "RivalTV/0.5");
            int code = connection.getResponseCode(); byte[] buffer = new byte[1024]; int read = 0;
            // The body is read only for 200 or 206; any other code is classified with read at 0.
            if (code == 200 || code == 206) try (InputStream input = connection.getInputStream()) { read = MediaProbeReader.read(input, buffer); }
            verdict = MediaPrefix040.classify(code, connection.getContentType(), buffer, read);
        } catch (InterruptedIOException e) { throw e; } catch (Exception ignored) {
        } finally { if (connection != null) connection.disconnect(); }
        // The stored time covers connect and read in elapsed milliseconds; a probe started at 1000
        // and finished at 1800 stores 800.
        source.put("rival_probe040", verdict).put("rival_probe_at040", now()).put("rival_probe_ms040", now() - started);
    }

    /** The chooser CinemaPanel.players shows, for a warmed answer. */
    private static void offer(CinemaPanel panel, final JSONObject title, final String media, final int season, final int episode, final List<JSONObject> playable, String failure) {
        final Activity host = (Activity) field(panel, "host");
        // A null list means the lookup failed: its text goes to the status line and to an
        // Unavailable dialog.
        if (playable == null) { status(panel, failure); PageTheme.show(new AlertDialog.Builder(host).setTitle("Unavailable").setMessage(failure).setPositiveButton("OK", null)); return; }
        String[] labels = new String[playable.size()];
        // A missing label becomes Player n, counted from 1; embeds are marked for the in-app
        // player and the rest for the native player.
        for (int i = 0; i < labels.length; i++) labels[i] = playable.get(i).optString("label", "Player " + (i + 1)) + ("embed".equals(playable.get(i).optString("type")) ? " · In-app player" : " · Native player");
        status(panel, "Choose a video source");
        DialogInterface.OnClickListener selected = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { CinemaFlow.select(host, title, media, season, episode, playable, which); }};
        // The chooser appears in web mode or when CinemaAuto.best returns a negative index;
        // otherwise the choice is made at once with which -1 and no dialog, leaving the pick to
        // CinemaFlow.select.
        if (CinemaFlow.webMode(host) || CinemaAuto.best(playable) < 0) PageTheme.show(new AlertDialog.Builder(host).setTitle(title.optString("title")).setItems(labels, selected).setNegativeButton("Cancel", null));
        else selected.onClick(null, -1);
    }

    private static void again(CinemaPanel panel, JSONObject title, String media, int season, int episode) {
        // Invokes CinemaPanel's private players() by reflection to run the panel's own lookup; a
        // missing method becomes IllegalStateException.
        try { Method players = CinemaPanel.class.getDeclaredMethod("players", JSONObject.class, String.class, int.class, int.class); players.setAccessible(true); players.invoke(panel, title, media, season, episode); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /**
     * Sets the panel's private status TextView, so it has to run on the UI thread like any view
     * update.
     */
    private static void status(CinemaPanel panel, String text) { ((android.widget.TextView) field(panel, "status")).setText(text); }

    private static Object field(Object owner, String name) {
        // getDeclaredField searches only the owner's exact class, so a field declared on a
        // superclass raises IllegalStateException.
        try { Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(owner); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /**
     * Time since boot, so gate ages do not jump when the wall clock changes.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }
}
