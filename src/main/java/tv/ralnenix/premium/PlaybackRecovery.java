/*
 * Decides, per activity, whether a playback error or a stall while buffering gets one delayed
 * automatic retry or goes back to the activity's own failure path, and records each attempt's
 * outcome. The public lifecycle and user hooks (attach, resume, pause, destroy, seek, pauseIntent,
 * frame, retryRequested) keep a per-activity State in step, cancelling queued retries and closing
 * the open attempt. handle and tick read the media3 player by reflection and call schedule, which
 * posts a main-thread runnable. Before calling the activity's retryPlayback, that runnable
 * re-checks that the same player, generation and uri are still current. Each attempt is stored as
 * a JSON event in shared preferences and later updated, and summary counts those events.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackRecovery {
    /**
     * Bound to the main looper, so retry runnables run on the UI thread and cancel can remove them
     * with removeCallbacks.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a discarded activity's state be collected even when destroy is not called.
     */
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<Activity, State>();
    /**
     * Appended to event ids so that two attempts started in the same millisecond still get
     * distinct ids.
     */
    private static long sequence;

    /**
     * Any reflection failure becomes null, so a missing field reads as absent instead of throwing.
     */
    private static Object field(Activity activity, String name) {
        try { return StudioShell.readField(activity, name); } catch (Exception ignored) {}
        return null;
    }

    /**
     * Creates the state on first use. Whenever the activity's uri differs from the stored one
     * (String.valueOf turns a missing uri into "null"), the queued retry is cancelled, the open
     * event is marked changed and the policy is reset, so the retry budget is tracked per stream.
     */
    private static State state(Activity activity) {
        State result = states.get(activity);
        if (result == null) {
            result = new State();
            states.put(activity, result);
        }
        String currentUri = String.valueOf(field(activity, "uri"));
        if (!currentUri.equals(result.uri)) {
            cancel(result);
            record(activity, result, "changed");
            result.uri = currentUri;
            result.policy.reset();
        }
        return result;
    }

    /**
     * Resolves a no-argument method by name on the media3 Player interface and invokes it, so any
     * Player implementation can be passed as value.
     */
    private static Object call(Object value, String name) throws Exception {
        Class<?> player = Class.forName("androidx.media3.common.Player");
        Method method = player.getMethod(name);
        return method.invoke(value);
    }

    private static int number(Object value, String name) throws Exception {
        return ((Number) call(value, name)).intValue();
    }

    /**
     * A null or non-Boolean result counts as false.
     */
    private static boolean yes(Object value, String name) throws Exception {
        return Boolean.TRUE.equals(call(value, name));
    }

    /**
     * Only methods declared on the activity's own class are searched, with one String parameter
     * per argument; an inherited method or a wrong arity throws NoSuchMethodException.
     */
    private static void invoke(Activity activity, String name, Object... arguments) throws Exception {
        Class<?>[] types = new Class<?>[arguments.length];
        for (int index = 0; index < arguments.length; index++) types[index] = String.class;
        Method method = activity.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(activity, arguments);
    }

    /**
     * The ownsPlayback field must be exactly Boolean.TRUE; a missing field reads as null and
     * denies ownership.
     */
    private static boolean owner(Activity activity, State state) {
        return state.active && !activity.isFinishing() && !activity.isDestroyed() &&
            Boolean.TRUE.equals(field(activity, "ownsPlayback"));
    }

    /**
     * The open event is not closed here; callers that need that call record afterwards.
     */
    private static void cancel(State state) {
        if (state.pending != null) handler.removeCallbacks(state.pending);
        state.pending = null;
        state.policy.suspend();
        state.stable = -1L;
    }

    public static void attach(Activity activity) {
        state(activity);
    }

    public static void resume(Activity activity) {
        state(activity).active = true;
    }

    /**
     * Uses get rather than state() so that pausing an unknown activity creates nothing.
     */
    public static void pause(Activity activity) {
        State state = states.get(activity);
        if (state != null) {
            state.active = false;
            cancel(state);
            record(activity, state, "interrupted");
        }
    }

    public static void destroy(Activity activity) {
        pause(activity);
        states.remove(activity);
    }

    /**
     * Ignored while automatic is set, so a seek made by the retry itself does not cancel the
     * attempt that caused it.
     */
    public static void seek(Activity activity) {
        State state = states.get(activity);
        if (state != null && !state.automatic) {
            cancel(state);
            record(activity, state, "interrupted");
            state.policy.seek(SystemClock.elapsedRealtime());
        }
    }

    public static void pauseIntent(Activity activity) {
        State state = states.get(activity);
        if (state != null && !state.automatic) {
            cancel(state);
            record(activity, state, "interrupted");
        }
    }

    /**
     * rendered is only set while an event is open; tick needs it before it can mark that event
     * recovered.
     */
    public static void frame(Activity activity) {
        State state = states.get(activity);
        if (state != null) {
            state.policy.frame();
            if (state.event != null) state.rendered = true;
        }
    }

    /**
     * Closes the open attempt as manual_retry and resets the policy, as on a new stream.
     */
    public static void retryRequested(Activity activity) {
        State state = state(activity);
        if (!state.automatic) {
            cancel(state);
            record(activity, state, "manual_retry");
            state.policy.reset();
        }
    }

    /**
     * Returns true when the failure is absorbed (retry queued or already pending, or activity
     * inactive) and false when the caller should take its own failure path; any exception gives
     * false.
     */
    public static boolean handle(Activity activity) {
        try {
            State state = state(activity);
            // Settings → Playback → Auto-retry off sends every failure to the caller's own path.
            if (state.bypass || !activity.getSharedPreferences("rivaltv_polish", Context.MODE_PRIVATE).getBoolean("recover", true)) return false;
            if (!state.active || activity.isFinishing() || activity.isDestroyed()) return true;
            if (!owner(activity, state)) return false;
            // A retry already queued absorbs repeated failure callbacks for the same stall.
            if (state.pending != null) return true;
            Object player = StudioShell.readField(activity, "player");
            if (player == null || !yes(player, "getPlayWhenReady")) return false;
            int error = 0;
            int statusCode = 0;
            boolean transient_ = false;
            Object value = call(player, "getPlayerError");
            if (value != null) {
                // errorCode is the public field on media3's PlaybackException.
                error = value.getClass().getField("errorCode").getInt(value);
                Throwable cause = (Throwable) value;
                int depth = 0;
                // Walks the cause chain at most 12 links deep. responseCode is overwritten by each
                // link that has it, so the deepest one wins, and transient_ becomes true if any
                // link is a socket, DNS or interrupted I/O exception.
                while (cause != null && depth++ < 12) {
                    try { statusCode = cause.getClass().getField("responseCode").getInt(cause); }
                    catch (Exception ignored) {}
                    transient_ = transient_ || cause instanceof SocketException ||
                        cause instanceof UnknownHostException || cause instanceof InterruptedIOException;
                    cause = cause.getCause();
                }
                // An error the policy will not retry closes the open attempt as failed and hands
                // the failure back.
                if (!RecoveryPolicy.retryable(error, statusCode, transient_)) {
                    record(activity, state, "failed");
                    return false;
                }
            } else if (number(player, "getPlaybackState") != 2 ||
                number(player, "getPlaybackSuppressionReason") != 0) {
                // With no error, only STATE_BUFFERING (2) with no suppression reason is a retry
                // candidate.
                return false;
            }
            return schedule(activity, state, player, error, value == null ? "buffering" : "error");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A negative delay from reserve means no retry is allowed, and the open attempt is closed as
     * failed. Otherwise the runnable is posted, the status text and toast show at once, and true
     * is returned.
     */
    private static boolean schedule(
        Activity activity, State target, Object expected, int code, String reason
    ) throws Exception {
        long delay = target.policy.reserve(SystemClock.elapsedRealtime());
        if (delay < 0L) {
            record(activity, target, "failed");
            return false;
        }
        // An attempt still open when a new retry is scheduled counts as failed.
        record(activity, target, "failed");
        Object generation = StudioShell.readField(activity, "generation");
        String expectedUri = target.uri;
        // Held weakly so that a queued retry does not keep a finished activity alive.
        WeakReference<Activity> reference = new WeakReference<Activity>(activity);
        target.pending = new Runnable() {
            @Override
            public void run() {
                // Cleared first so that a later handle call can schedule again even when this run
                // returns early.
                target.pending = null;
                Activity current = reference.get();
                if (current == null) return;
                try {
                    // Any change of player, generation or uri since scheduling, or a loss of
                    // ownership, drops the retry silently.
                    if (!owner(current, target) || expected != StudioShell.readField(current, "player") ||
                        !generation.equals(StudioShell.readField(current, "generation")) ||
                        !expectedUri.equals(String.valueOf(StudioShell.readField(current, "uri"))) ||
                        !yes(expected, "getPlayWhenReady")) return;
                    Object currentError = call(expected, "getPlayerError");
                    // If the player has left buffering without an error, it recovered by itself
                    // and no retry is made.
                    if (currentError == null && number(expected, "getPlaybackState") != 2) return;
                    target.rendered = false;
                    // Ids look like "<millis>-<n>"; the new event is saved as attempted before the
                    // retry runs.
                    target.event = System.currentTimeMillis() + "-" + (++sequence);
                    save(current, target.event, reason, code, "attempted");
                    target.stable = -1L;
                    // Set only around the retry so that seek, pauseIntent or retryRequested
                    // triggered by retryPlayback do nothing; finally clears it even if the call
                    // throws.
                    target.automatic = true;
                    try {
                        // 1002: playback fell behind the live window
                        if (code == 1002 &&
                            yes(expected, "isCurrentMediaItemLive")) {
                            Class.forName("androidx.media3.common.Player")
                                .getMethod("seekToDefaultPosition").invoke(expected);
                        }
                        invoke(current, "retryPlayback");
                    } finally {
                        target.automatic = false;
                    }
                    // Read after the retry because retryPlayback may replace the player; tick
                    // compares against this to detect a change.
                    target.eventPlayer = StudioShell.readField(current, "player");
                } catch (Throwable ignored) {
                    target.automatic = false;
                    record(current, target, "failed");
                    try {
                        // bypass makes any handle call made from inside showFailure return false
                        // instead of scheduling another retry.
                        target.bypass = true;
                        invoke(current, "showFailure", "Playback could not reconnect. Choose Retry or Back.");
                    } catch (Throwable ignoredAgain) {}
                    target.bypass = false;
                }
            }
        };
        Object status = StudioShell.readField(activity, "status");
        if (status instanceof TextView) ((TextView) status).setText("Reconnecting…");
        Toast.makeText(activity, "Reconnecting…", Toast.LENGTH_SHORT).show();
        handler.postDelayed(target.pending, delay);
        return true;
    }

    /**
     * Called repeatedly. It feeds the policy and marks an attempt recovered after 10 s of
     * continuous playing once a frame has rendered. For example, if playing starts at t=0, stable
     * becomes 0, and a rendered attempt is recorded at t=10000. A tick that is not playing in
     * between resets stable.
     */
    public static void tick(Activity activity) {
        try {
            State state = state(activity);
            if (!owner(activity, state)) return;
            Object player = StudioShell.readField(activity, "player");
            if (player == null) return;
            long now = SystemClock.elapsedRealtime();
            boolean playing = yes(player, "isPlaying");
            int playbackState = number(player, "getPlaybackState");
            RecoveryPolicy policy = state.policy;
            RecoveryProfile213.configure(activity, policy);
            boolean failed = policy.observe(
                now,
                playbackState,
                yes(player, "getPlayWhenReady"),
                playing,
                number(player, "getPlaybackSuppressionReason") != 0
            );
            if (state.event != null) {
                // Adopts the current player when the runnable did not store one.
                if (state.eventPlayer == null) state.eventPlayer = player;
                if (state.eventPlayer != player) record(activity, state, "changed");
                else if (!playing) state.stable = -1L;
                else {
                    if (state.stable < 0L) state.stable = now;
                    if (state.rendered && now - state.stable >= 10000L) record(activity, state, "recovered");
                }
            }
            // When the policy reports failure and no retry is queued, handle gets a chance first.
            // If it declines, the policy is suspended and the failure dialog is shown with bypass
            // set, so a nested handle returns false.
            if (failed && state.pending == null && !handle(activity)) {
                state.policy.suspend();
                state.bypass = true;
                try {
                    invoke(activity, "showFailure", "Playback is still buffering. Choose Retry or Back.");
                } finally {
                    state.bypass = false;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing when no event is open, so repeated closes keep only the first status.
     */
    private static void record(Activity activity, State state, String status) {
        if (state.event != null) {
            save(activity, state.event, null, 0, status);
            state.event = null;
            state.eventPlayer = null;
            state.stable = -1L;
        }
    }

    /**
     * Synchronized on the class. It keeps the last 49 stored entries plus the updated one, at most
     * 50, and moves the updated entry to the end. With 60 stored, indices 11 to 59 are read and
     * the rest dropped. If the id is no longer among them, a new entry is made; put with a null
     * reason leaves that key out and code is 0.
     */
    private static synchronized void save(
        Context context, String id, String reason, int code, String status
    ) {
        try {
            SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("studio_playback_recovery", Context.MODE_PRIVATE);
            JSONArray old = new JSONArray(preferences.getString("events", "[]"));
            JSONArray next = new JSONArray();
            JSONObject found = null;
            for (int index = Math.max(0, old.length() - 49); index < old.length(); index++) {
                JSONObject item = old.optJSONObject(index);
                if (item == null) continue;
                if (id.equals(item.optString("id"))) found = item;
                else next.put(item);
            }
            if (found == null) found = new JSONObject().put("id", id).put("reason", reason).put("code", code);
            found.put("status", status).put("updated", System.currentTimeMillis());
            next.put(found);
            preferences.edit().putString("events", next.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Any parse failure falls back to a fixed message without counts.
     */
    public static String summary(Context context) {
        try {
            JSONArray events = new JSONArray(context.getApplicationContext()
                .getSharedPreferences("studio_playback_recovery", Context.MODE_PRIVATE)
                .getString("events", "[]"));
            int recovered = 0;
            int failed = 0;
            for (int index = 0; index < events.length(); index++) {
                String status = events.getJSONObject(index).optString("status");
                if (status.equals("recovered")) recovered++;
                if (status.equals("failed")) failed++;
            }
            return "Automatic recovery: " + events.length() + " recent attempts · " +
                recovered + " recovered for 10s+ · " + failed +
                " failed.\nOne quick retry per stream, then the existing fallback. Pauses and leaving the player cancel pending retries.";
        } catch (Throwable ignored) {
            return "Automatic recovery is enabled.";
        }
    }

    private static final class State {
        final RecoveryPolicy policy = new RecoveryPolicy();
        /**
         * Queued retry runnable, or null when none is waiting.
         */
        Runnable pending;
        String uri = "";
        boolean active = true;
        /**
         * True only while the retry runnable calls into the activity.
         */
        boolean automatic;
        boolean bypass;
        /**
         * Id of the open attempt; null when no attempt is open.
         */
        String event;
        Object eventPlayer;
        /**
         * When continuous playing began after a retry, or -1 when not timing.
         */
        long stable = -1L;
        boolean rendered;
    }
}
