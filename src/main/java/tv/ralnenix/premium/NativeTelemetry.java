/*
 * Tracks native playback per player activity and shows a per-source reliability summary. Lifecycle
 * callbacks create a Watch for each activity whose class name is
 * tv.ralnenix.client.PlayerActivity. While the activity is resumed, the Watch polls on the main
 * looper once a second, reads the activity's "player" field and attaches a reflective Media3
 * listener proxy. Listener events feed a Session's PlaybackStats, and sessions are saved as JSON
 * in SharedPreferences, keeping at most 100. show() reads them back, groups them by source and
 * builds a dialog; save() does nothing until install() or show() has set app.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches each tv.ralnenix.client.PlayerActivity, attaches a Media3 Player.Listener through
 * reflection, and keeps per-source playback sessions in SharedPreferences for the reliability
 * dialog.
 */
public final class NativeTelemetry {
    /**
     * Main-looper handler that carries every Watch poll; callbacks are removed through it too, so
     * at most one poll per Watch is queued.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed activity's entry be dropped even if onActivityDestroyed never
     * arrives; the Watch itself only holds the activity weakly, so it does not keep its key alive.
     */
    private static final WeakHashMap<Activity, Watch> watches = new WeakHashMap<>();
    private static Application app;
    private static boolean installed;
    /**
     * Counter appended to Session ids so two sessions made in the same millisecond still get
     * distinct ids.
     */
    private static long sequence;

    static final class Session {
        final String id, key, host;
        final PlaybackStats stats;
        Session(String key, String host, long started) { this.key = key; this.host = host; id = System.currentTimeMillis() + "-" + (++sequence); stats = new PlaybackStats(started); }
    }

    static final class Watch implements Runnable {
        /**
         * created and attemptStarted are elapsed-realtime values; attemptStarted is the start time
         * handed to the next session created while none exists.
         */
        final WeakReference<Activity> activity; final long created; long attemptStarted; Object player, listener; Session session;
        boolean active, everBound; long lastFlush;
        Watch(Activity activity) { this.activity = new WeakReference<>(activity); created = now(); attemptStarted = created; }
        /**
         * One poll: closes the Watch if the activity is gone or finishing, rebinds when the player
         * field holds a different object, and flushes once 10000 ms have passed since the last
         * flush. Exceptions are swallowed so the reschedule below still runs, and it reschedules
         * only while active.
         */
        @Override public void run() {
            try {
                Activity a = activity.get();
                if (a == null || a.isFinishing()) { close(); return; }
                PlaybackRecovery.tick(a);
                Object current = StudioShell.readField(a, "player");
                if (current != null && current != player) bind(current);
                if (player != null) {
                    ensureSession();
                    if (session != null && now() - lastFlush >= 10000) flush();
                }
            } catch (Throwable ignored) {}
            if (active) handler.postDelayed(this, 1000);
        }
        void bind(Object candidate) {
            // The first bind dates the attempt from Watch creation, so time spent before the
            // player existed counts toward startup; later binds start from now.
            long startedAt = everBound ? now() : created;
            everBound = true;
            // unbind() finishes and saves the previous player's session and detaches its listener
            // before this player takes over.
            unbind();
            attemptStarted = startedAt;
            try {
                Class<?> listenerType = Class.forName("androidx.media3.common.Player$Listener");
                // Object methods are answered directly: equals is identity, so the proxy only ever
                // matches itself.
                Object created = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType}, new InvocationHandler() {
                    @Override public Object invoke(Object proxy, Method method, Object[] arguments) {
                        String name = method.getName();
                        if (name.equals("hashCode")) return System.identityHashCode(proxy);
                        if (name.equals("equals")) return arguments != null && arguments.length == 1 && proxy == arguments[0];
                        if (name.equals("toString")) return "Ralnenix playback measurements";
                        try {
                            // Each event re-checks the current media item first, so a change of
                            // source closes the old session before the event is recorded.
                            ensureSession();
                            if (session == null) return null;
                            long at = now();
                            PlaybackStats stats = session.stats;
                            // Recovery hears about the first frame only if the activity still
                            // holds the player this Watch is bound to.
                            if (name.equals("onRenderedFirstFrame")) { stats.frame(at); Activity activity = Watch.this.activity.get(); if (activity != null && StudioShell.readField(activity, "player") == player) PlaybackRecovery.frame(activity); flush(); }
                            else if (name.equals("onIsPlayingChanged") && arguments != null) stats.playing(Boolean.TRUE.equals(arguments[0]), at);
                            else if (name.equals("onPlaybackStateChanged") && arguments != null) {
                                int playbackState = (Integer) arguments[0];
                                // Player states: 2 buffering, 3 ready, 4 ended
                                if (playbackState == 2) {
                                    // Buffering after the session has ended is a replay. Clearing
                                    // session makes ensureSession start a new one at
                                    // attemptStarted, which is set to now, and the local stats
                                    // variable is switched so this buffering event lands in the
                                    // new session.
                                    if (stats.ended) { session = null; attemptStarted = at; ensureSession(); stats = session.stats; }
                                    stats.buffering(Boolean.TRUE.equals(call(player, "getPlayWhenReady")), at);
                                }
                                else if (playbackState == 3) stats.ready(at);
                                else if (playbackState == 4) { stats.finish(at); flush(); }
                            } else if (name.equals("onPositionDiscontinuity") && arguments != null && arguments.length > 0 && Integer.valueOf(1).equals(arguments[arguments.length - 1])) {
                                // Only discontinuities whose last argument is 1, Media3's seek
                                // reason, count as seeks; other reasons are ignored.
                                stats.seek(at); Activity activity = Watch.this.activity.get(); if (activity != null) PlaybackRecovery.seek(activity);
                            }
                            else if (name.equals("onPlayerError")) { stats.error(at); flush(); }
                            else if (name.equals("onPlayWhenReadyChanged") && arguments != null && !Boolean.TRUE.equals(arguments[0])) { stats.playing(false, at); stats.ready(at); Activity activity = Watch.this.activity.get(); if (activity != null) PlaybackRecovery.pauseIntent(activity); }
                            else if (name.equals("onVideoSizeChanged") && arguments != null && arguments[0] != null) {
                                // Video size is read reflectively from the VideoSize fields;
                                // save() writes it only once a first frame has been recorded.
                                stats.width = arguments[0].getClass().getField("width").getInt(arguments[0]);
                                stats.height = arguments[0].getClass().getField("height").getInt(arguments[0]);
                            }
                        } catch (Throwable ignored) {}
                        // Every Player.Listener method returns void, so null serves for all of
                        // them.
                        return null;
                    }
                });
                // player is set before addListener so that events fired during registration see
                // this player; on any failure both fields are cleared.
                player = candidate; listener = created;
                Class.forName("androidx.media3.common.Player").getMethod("addListener", listenerType).invoke(candidate, created);
                ensureSession();
                // Seeds the playing state from isPlaying, because the listener reports only later
                // changes.
                if (session != null) session.stats.playing(Boolean.TRUE.equals(call(candidate, "isPlaying")), now());
            } catch (Throwable ignored) { player = null; listener = null; }
        }
        /**
         * Does nothing without a player or when identity() returns null, for example for a
         * non-http(s) URI. When the source key changes, the old session is finished and saved. The
         * new session starts at attemptStarted if there was none before, otherwise at now.
         */
        void ensureSession() {
            if (player == null) return;
            String[] identity = identity(player);
            if (identity == null) return;
            if (session == null || !session.key.equals(identity[0])) {
                if (session != null) { session.stats.finish(now()); save(session); }
                long started = session == null ? attemptStarted : now(); session = new Session(identity[0], identity[1], started);
            }
        }
        /**
         * lastFlush moves only when something was actually saved, so a Watch without a session
         * keeps retrying on every poll.
         */
        void flush() { if (session != null) { save(session); lastFlush = now(); } }
        void unbind() {
            // The session is finished and saved before the listener is removed, so its final
            // numbers are kept.
            if (session != null) { session.stats.finish(now()); save(session); session = null; }
            if (player != null && listener != null) {
                try {
                    Class<?> listenerType = Class.forName("androidx.media3.common.Player$Listener");
                    Class.forName("androidx.media3.common.Player").getMethod("removeListener", listenerType).invoke(player, listener);
                } catch (Throwable ignored) {}
            }
            player = null; listener = null;
        }
        /**
         * Stops polling and releases the player. The Watch can start again only if
         * onActivityResumed sets active and posts it.
         */
        void close() { active = false; handler.removeCallbacks(this); unbind(); }
    }
    public static synchronized void install(Application application) {
        // Runs once per process; later calls, including the one from show(), return without
        // registering again.
        if (installed) return; app = application; installed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // The exact class name is compared, so subclasses are not watched.
            @Override public void onActivityCreated(Activity activity, Bundle state) { if (activity.getClass().getName().equals("tv.ralnenix.client.PlayerActivity")) watches.put(activity, new Watch(activity)); }
            @Override public void onActivityResumed(Activity activity) {
                if (activity.getClass().getName().equals("tv.ralnenix.client.PlayerActivity")) PlaybackRecovery.resume(activity);
                Watch watch = watches.get(activity);
                // removeCallbacks before post keeps a resumed Watch to a single pending poll.
                if (watch != null) { watch.active = true; handler.removeCallbacks(watch); handler.post(watch); }
            }
            // Pausing stops polling and saves the current numbers without ending the session.
            @Override public void onActivityPaused(Activity activity) { PlaybackRecovery.pause(activity); Watch watch = watches.get(activity); if (watch != null) { watch.active = false; handler.removeCallbacks(watch); watch.flush(); } }
            @Override public void onActivityDestroyed(Activity activity) { PlaybackRecovery.destroy(activity); Watch watch = watches.remove(activity); if (watch != null) watch.close(); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }
    static long now() { return SystemClock.elapsedRealtime(); }
    /**
     * Binds at once instead of waiting for the next poll, and creates the Watch if the lifecycle
     * callback did not. It binds only if the activity's player field is already set.
     */
    public static void playerCreated(Activity activity) {
        try {
            PlaybackRecovery.attach(activity);
            Watch watch = watches.get(activity);
            if (watch == null) { watch = new Watch(activity); watches.put(activity, watch); }
            Object candidate = StudioShell.readField(activity, "player");
            if (candidate != null && candidate != watch.player) watch.bind(candidate);
        } catch (Throwable ignored) {}
    }
    /**
     * Invokes a no-argument Player method by name through reflection and passes on any exception.
     */
    static Object call(Object target, String name) throws Exception { return Class.forName("androidx.media3.common.Player").getMethod(name).invoke(target); }
    /**
     * The key is the SHA-256 hex of the lowercased host plus the path, so URIs that differ only in
     * scheme (http or https), port, query or fragment share one source; only the host is kept in
     * clear.
     */
    private static String[] identity(Object player) {
        try {
            Object item = call(player, "getCurrentMediaItem"); if (item == null) return null;
            Object configuration = item.getClass().getField("localConfiguration").get(item); if (configuration == null) return null;
            Object rawUri = configuration.getClass().getField("uri").get(configuration);
            URI uri = new URI(rawUri.toString()); String host = uri.getHost();
            if (host == null || (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))) return null;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((host.toLowerCase(Locale.ROOT) + uri.getPath()).getBytes("UTF-8"));
            // 32 digest bytes give 64 hex characters; show() displays the first six.
            StringBuilder key = new StringBuilder(); for (byte value : digest) key.append(String.format(Locale.US, "%02x", value & 0xff));
            return new String[] {key.toString(), host};
        } catch (Throwable ignored) { return null; }
    }
    private static SharedPreferences prefs() { return app.getSharedPreferences("studio_playback_measurements", Context.MODE_PRIVATE); }
    /**
     * Writes a snapshot of the session, removes any earlier entry with the same id and appends the
     * new one. Because the same session is saved again on every flush, a row is updated rather
     * than duplicated. Synchronized so that concurrent read-modify-write passes do not lose rows.
     */
    private static synchronized void save(Session session) {
        if (app == null) return;
        try {
            long at = now();
            JSONObject item = new JSONObject().put("id", session.id).put("source", session.key).put("host", session.host)
                    .put("updated", System.currentTimeMillis()).put("first_frame_ms", session.stats.firstFrame)
                    .put("played_ms", session.stats.played(at)).put("buffer_ms", session.stats.buffered(at))
                    .put("stalls", session.stats.stalls).put("errors", session.stats.errors)
                    .put("width", session.stats.firstFrame >= 0 ? session.stats.width : 0).put("height", session.stats.firstFrame >= 0 ? session.stats.height : 0)
                    .put("ended", session.stats.ended)
                    .put("measured_success", session.stats.measuredSuccess(at));
            JSONArray current = new JSONArray(prefs().getString("sessions", "[]"));
            JSONArray next = new JSONArray();
            // Keeps at most the newest 99 old rows, so the list never exceeds 100. With 100
            // stored, the loop starts at index 1 and the oldest row is dropped.
            for (int index = Math.max(0, current.length() - 99); index < current.length(); index++) { JSONObject old = current.optJSONObject(index); if (old != null && !session.id.equals(old.optString("id"))) next.put(old); }
            next.put(item); prefs().edit().putString("sessions", next.toString()).apply();
        } catch (Throwable ignored) {}
    }
    public static void show(Activity activity) {
        try {
            // Lets show() work even if install() was never called, since prefs() needs app.
            if (app == null) install(activity.getApplication());
            JSONArray sessions = new JSONArray(prefs().getString("sessions", "[]"));
            LinkedHashMap<String, ArrayList<JSONObject>> sources = new LinkedHashMap<>();
            // Walks from newest to oldest, so each group's first row is its newest, and the
            // insertion order of the LinkedHashMap lists sources by most recent session.
            for (int index = sessions.length() - 1; index >= 0; index--) { JSONObject item = sessions.optJSONObject(index); if (item == null) continue; String source = item.optString("source"); ArrayList<JSONObject> rows = sources.get(source); if (rows == null) { rows = new ArrayList<>(); sources.put(source, rows); } rows.add(item); }
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(StudioShell.dp(activity, 20f), StudioShell.dp(activity, 12f), StudioShell.dp(activity, 20f), StudioShell.dp(activity, 20f));
            root.addView(StudioShell.text(activity, "Measured on this device during native-player playback. External web players are unmeasured. No stream URLs or credentials are stored.", 13, 0xffaaa2b1));
            TextView recovery = StudioShell.text(activity, PlaybackRecovery.summary(activity), 13, 0xffaaa2b1);
            recovery.setPadding(0, StudioShell.dp(activity, 16f), 0, 0); root.addView(recovery);
            if (sources.isEmpty()) { TextView none = StudioShell.text(activity, "No playback measured yet. Play a title or channel in the native player, then return here.", 15, 0xffeee9f3); none.setPadding(0, StudioShell.dp(activity, 24f), 0, 0); root.addView(none); }
            for (Map.Entry<String, ArrayList<JSONObject>> group : sources.entrySet()) {
                ArrayList<JSONObject> rows = group.getValue(); ArrayList<Long> firstFrames = new ArrayList<>(); int ended = 0, errors = 0, stalls = 0, height = 0; long played = 0, buffered = 0;
                for (JSONObject row : rows) {
                    if (row.optBoolean("measured_success")) ended++;
                    errors += row.optInt("errors"); stalls += row.optInt("stalls"); played += row.optLong("played_ms"); buffered += row.optLong("buffer_ms");
                    height = Math.max(height, row.optInt("height"));
                    long first = row.optLong("first_frame_ms", -1); if (first >= 0) firstFrames.add(first);
                }
                // For an even count the upper middle is used: [800, 1200, 2000, 3000] ms picks
                // index 2 and gives "2.0s".
                Collections.sort(firstFrames); String median = firstFrames.isEmpty() ? "Not measured" : String.format(Locale.UK, "%.1fs", firstFrames.get(firstFrames.size()/2)/1000.0);
                // The share of watched time spent buffering: 3000 ms buffered and 57000 ms played
                // give 5.0%.
                String rebuffer = "Not measured"; long watched = played + buffered; if (watched > 0) rebuffer = String.format(Locale.UK, "%.1f%%", buffered * 100.0 / watched);
                // Any error decides the label. "Stable" needs at least 3 measured-success
                // sessions, at least 60 s played and rebuffering under 2%, written as an integer
                // comparison. With 100000 ms watched, 1999 ms buffered passes (199900 < 200000),
                // while 2000 ms does not.
                String reliability = errors > 0 ? "Errors observed" : (ended >= 3 && played >= 60000 && buffered * 100 < Math.max(1, watched) * 2 ? "Stable in observed playback" : (ended > 0 ? "Playback observed · limited sample" : "Not enough playback yet"));
                TextView item = StudioShell.text(activity, rows.get(0).optString("host") + " · " + group.getKey().substring(0,6) + "\n" + reliability + "\n" + rows.size() + " sessions · " + ended + " plays of 10s+ · " + errors + " errors\nMedian first frame: " + median + "\nRebuffering: " + rebuffer + " · " + stalls + " stalls" + (height > 0 ? "\nObserved video height: " + height + "p" : ""), 14, 0xffe9e4ee);
                item.setPadding(0, StudioShell.dp(activity, 20f), 0, StudioShell.dp(activity, 12f)); root.addView(item);
            }
            ScrollView scroll = new ScrollView(activity); scroll.addView(root);
            AlertDialog measurementDialog = new AlertDialog.Builder(activity).setTitle("Playback reliability").setView(scroll).setPositiveButton("Close", null).create();
            measurementDialog.show(); PageTheme.dialog(measurementDialog);
        } catch (Throwable ignored) { Toast.makeText(activity, "Playback measurements are not available yet", Toast.LENGTH_SHORT).show(); }
    }
}
