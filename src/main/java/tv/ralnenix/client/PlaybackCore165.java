/*
 * Keeps one foreground activity as the ExoPlayer owner and tears players down in a fixed order.
 * build releases and finishes any other owner, releases the activity's existing player, builds a
 * new one and restarts recovery. release reads the activity's private fields by reflection, saves
 * progress, detaches the fields, cancels pending work and collaborators, then stops and releases
 * the player. Each reflective step is wrapped so a failure only logs a warning and the sequence
 * continues. Entry points that change state require the main thread, and the closing set turns a
 * nested release of the same activity into a no-op.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Single ExoPlayer identity plus ordered close trace for the foreground engine. */
public final class PlaybackCore165 {
    /**
     * Activity that last built an engine, held weakly so it is not kept alive after destruction.
     * release clears it only if it still points at the activity being released.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    /**
     * Activities currently inside release, compared by identity. It is a plain map, so it depends
     * on the main-thread check in every mutating entry point.
     */
    private static final IdentityHashMap<Activity, Boolean> closing = new IdentityHashMap<>();

    /**
     * Lets the anonymous step bodies throw checked reflection exceptions, which step catches.
     */
    private interface Op { void run() throws Exception; }
    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so every name
     * used here must be declared directly on the concrete activity class.
     */
    private static Field field(Object o, String n) throws Exception {
        Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f;
    }
    /**
     * Any lookup or access failure is logged and returns null, so a missing field reads the same
     * as an unset one.
     */
    private static Object get(Object o, String n) {
        try { return field(o, n).get(o); } catch (Exception e) { warn(n, e); return null; }
    }
    private static void put(Object o, String n, Object v) throws Exception { field(o, n).set(o, v); }
    /**
     * Like field, this resolves only methods declared on the runtime class, and the parameter
     * types must match exactly.
     */
    private static void invoke(Object o, String n, Class<?>[] t, Object... a) throws Exception {
        Method m = o.getClass().getDeclaredMethod(n, t); m.setAccessible(true); m.invoke(o, a);
    }
    private static void invoke(Object o, String n) throws Exception { invoke(o, n, new Class<?>[0]); }
    /**
     * Resolves the class by name at runtime. A missing class or method surfaces as an exception,
     * which the surrounding step only logs.
     */
    private static void staticCall(String c, String n, Class<?>[] t, Object... a) throws Exception {
        Method m = Class.forName(c).getDeclaredMethod(n, t); m.setAccessible(true); m.invoke(null, a);
    }
    /**
     * Logs only the step or field name and the exception's class name, not its message.
     */
    private static void warn(String n, Exception e) {
        Log.w("RivalTV", "Playback core " + n + ": " + e.getClass().getSimpleName());
    }
    /**
     * Runs one teardown or setup step and swallows its failure after logging, so later steps still
     * run.
     */
    private static void step(String n, Op o) { try { o.run(); } catch (Exception e) { warn(n, e); } }
    private static void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Playback must run on main thread");
    }

    /**
     * Order matters here. A different previous owner is released and finished before the new
     * player is built, so two engines never coexist. The same activity's old player is also
     * released first. The new player is returned but not written into the activity's player field,
     * so the caller must do that. Recovery attach runs before resume.
     */
    public static ExoPlayer build(Activity a, ExoPlayer.Builder b) {
        mainThread();
        Activity previous = owner.get();
        if (previous != null && previous != a) { release(previous); previous.finish(); }
        if (get(a, "player") != null) release(a);
        ExoPlayer player = b.build();
        owner = new WeakReference<>(a);
        step("fresh recovery state", new Op() { public void run() throws Exception {
            staticCall("tv.ralnenix.premium.PlaybackRecovery", "attach", new Class<?>[] { Activity.class }, a);
            staticCall("tv.ralnenix.premium.PlaybackRecovery", "resume", new Class<?>[] { Activity.class }, a);
        } });
        trace(a, "core165-new-engine");
        return player;
    }

    /**
     * Does nothing when there is no owner or it has been collected. Finish is a separate step, so
     * the activity still finishes if stopPlayback fails.
     */
    public static void stopCurrent() {
        mainThread();
        Activity a = owner.get();
        if (a == null) return;
        step("close foreground playback", new Op() { public void run() throws Exception { invoke(a, "stopPlayback"); } });
        step("finish foreground playback", new Op() { public void run() { a.finish(); } });
    }

    /**
     * True only when the activity is not finishing, ownsPlayback is exactly Boolean.TRUE,
     * failureMessage is unset, and the player exists with no error and is in STATE_READY. A
     * missing field reads as null and yields false.
     */
    public static boolean hasReadyEngine(Activity a) {
        ExoPlayer p = (ExoPlayer) get(a, "player");
        return !a.isFinishing() && Boolean.TRUE.equals(get(a, "ownsPlayback")) && get(a, "failureMessage") == null
            && p != null && ((Player) p).getPlayerError() == null && p.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Forwards the event to PlaybackTrace154.record, passing the activity as the Context. A
     * failure is only logged.
     */
    public static void trace(Activity a, String e) {
        step("trace", new Op() { public void run() throws Exception { staticCall("tv.ralnenix.client.PlaybackTrace154", "record", new Class<?>[] { Context.class, String.class }, a, e); } });
    }

    /**
     * Keeps only the first PLAY- token. For example, "[PLAY-IO/2001] Media…" yields "PLAY-IO"
     * because the slash stops the match. A null code or a code without a match is traced as
     * PLAY-UNKNOWN.
     */
    public static void error(Activity a, String code) {
        Matcher match = Pattern.compile("PLAY-[A-Z0-9_-]+").matcher(code == null ? "" : code);
        trace(a, "core165-error " + (match.find() ? match.group() : "PLAY-UNKNOWN"));
    }

    /**
     * Teardown sequence: save progress and resume state, detach the identity fields, cancel
     * pending work, timers and collaborators, detach the listener and surface, then stop, clear
     * and release the player.
     */
    public static void release(Activity a) {
        mainThread();
        // A re-entrant call for an activity already being released returns at once instead of
        // tearing down twice.
        if (closing.containsKey(a)) return;
        closing.put(a, Boolean.TRUE);
        // References are captured before the detach step nulls the fields, so the later steps can
        // still reach them.
        ExoPlayer player = (ExoPlayer) get(a, "player");
        Player.Listener listener = (Player.Listener) get(a, "listener125");
        Object access = get(a, "mediaAccess"); PlayerView surface = (PlayerView) get(a, "picture");
        try {
            // Progress is saved first, while the player field is still populated.
            step("progress", new Op() { public void run() throws Exception { invoke(a, "saveProgress", new Class<?>[] { boolean.class }, true); } });
            if (player != null) {
                // Position and play intent are read before stop, which would reset them.
                step("resume position", new Op() { public void run() throws Exception { put(a, "resumePosition", player.getCurrentPosition()); } });
                step("resume state", new Op() { public void run() throws Exception { put(a, "resumePlay", player.getPlayWhenReady()); } });
            }
            // After this, get(a, "player") returns null, so hasReadyEngine and build no longer see
            // an engine while the remaining steps run.
            step("detach identity", new Op() { public void run() throws Exception {
                put(a, "player", null); put(a, "listener125", null); put(a, "mediaAccess", null);
            } });
            // Each cancel method is invoked as its own step, so a missing one only logs and does
            // not skip the others.
            for (String m : new String[] { "cancelTune162", "cancelStart152", "cancelCheck", "cancelLiveInfo", "dismissAudio", "dismissSubtitles" })
                step(m, new Op() { public void run() throws Exception { invoke(a, m); } });
            // Removes any queued ticker and hideControls runnables and resets hideScheduled, so a
            // later session can schedule hiding again.
            step("timers", new Op() { public void run() throws Exception {
                Handler h = (Handler) get(a, "handler");
                if (h != null) for (String n : new String[] { "ticker", "hideControls" }) {
                    Runnable r = (Runnable) get(a, n); if (r != null) h.removeCallbacks(r);
                }
                put(a, "hideScheduled", false);
            } });
            step("cancel recovery", new Op() { public void run() throws Exception {
                staticCall("tv.ralnenix.premium.PlaybackRecovery", "pause", new Class<?>[] { Activity.class }, a);
            } });
            // The listener is removed before stop and release, so those state changes are not
            // delivered back to the activity.
            if (listener != null && player != null) step("listener", new Op() { public void run() { player.removeListener(listener); } });
            if (access != null) step("cancel network", new Op() { public void run() throws Exception { invoke(access, "clear"); } });
            step("next episode", new Op() { public void run() throws Exception {
                staticCall("tv.ralnenix.client.AutoNext116", "cancel", new Class<?>[] { Activity.class }, a);
            } });
            for (String flow : new String[] { "tv.ralnenix.client.online.CinemaFlow", "tv.ralnenix.client.online.FirePlayback" })
                step(flow, new Op() { public void run() throws Exception {
                    staticCall(flow, "detach", new Class<?>[] { Activity.class }, a);
                } });
            // Receives the player reference, which is null when the activity had none.
            step("background owner", new Op() { public void run() throws Exception {
                staticCall("tv.ralnenix.client.BackgroundAudio124", "stopOwner", new Class<?>[] { Context.class, Object.class }, a, player);
            } });
            // The view is unbound from the player before the player is released.
            if (surface != null) step("surface", new Op() { public void run() { surface.setPlayer(null); } });
            if (player != null) {
                step("stop", new Op() { public void run() { player.stop(); } });
                step("clear", new Op() { public void run() { player.clearMediaItems(); } });
                step("release", new Op() { public void run() { player.release(); } });
                // Only when a provider field is set: stores the elapsedRealtime release time on
                // the activity and reports it to Session.playbackLease.mediaReleased, which feeds
                // PlaybackLease's recentlyReleased and handoffDelay152.
                if (get(a, "provider") != null) step("release timestamp", new Op() { public void run() throws Exception {
                    long now = SystemClock.elapsedRealtime(); put(a, "lastMediaRelease", now);
                    Field lease = Class.forName("tv.ralnenix.client.Session").getDeclaredField("playbackLease");
                    lease.setAccessible(true); invoke(lease.get(null), "mediaReleased", new Class<?>[] { long.class }, now);
                } });
            }
            // The engine is identified by identity hash, or 0 when no player existed.
            trace(a, "core165-released engine=" + (player == null ? 0 : System.identityHashCode(player)));
        } finally {
            // Runs even if a step throws unexpectedly. The closing mark is always removed, and the
            // owner is cleared only if it is still this activity.
            if (owner.get() == a) owner.clear(); closing.remove(a);
        }
    }
}
