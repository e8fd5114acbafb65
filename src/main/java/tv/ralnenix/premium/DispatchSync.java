/*
 * Runs a periodic per-activity check on the main thread that decides whether to ask the host
 * activity to reload its library. start registers a State for the activity and posts it; each run
 * reads private fields of the activity and of a session class by reflection, feeds them into a
 * DispatchSyncRules.Policy, and calls the activity's refreshAll when the policy says a refresh is
 * due. completed, stop and interacted report success, going to the background and user input, and
 * destroy drops the state. A State reposts itself only while its activity is in the foreground and
 * alive.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Dispatcharr refresh scheduler.
 */
public final class DispatchSync {
    /**
     * Every post and removal goes through this main-looper handler, so State.run always executes
     * on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let an activity be collected without destroy; State holds its activity only weakly
     * so it does not keep its own key alive.
     */
    private static final Map<Activity, State> STATES = new WeakHashMap<Activity, State>();

    /**
     * The State itself is the posted Runnable, which is why removeCallbacks(state) cancels its
     * pending run.
     */
    private static final class State implements Runnable {
        final WeakReference<Activity> host;
        final DispatchSyncRules.Policy policy = new DispatchSyncRules.Policy();
        /**
         * Elapsed-realtime of the last user input; it starts at creation time, so a fresh state
         * counts as recently used.
         */
        long lastInput;
        boolean foreground;

        State(Activity activity) {
            host = new WeakReference<>(activity);
            lastInput = SystemClock.elapsedRealtime();
        }

        @Override public void run() {
            Activity act = host.get();
            if (act == null) return;
            // Returning here, before the try, also skips the repost in finally and ends the cycle.
            if (!foreground || act.isFinishing() || act.isDestroyed()) return;
            long now = SystemClock.elapsedRealtime();
            try {
                Object session = session("provider");
                String owner = owner(session);
                // A different owner, including the empty one, resets the policy, and an empty
                // owner keeps due false.
                policy.account(owner, now);
                if (owner.length() > 0) route(act, owner);
                boolean loading = busy(act);
                // Runs before the due check so a stalled attempt that has stopped loading can end
                // as a failure in this same tick.
                policy.recover(now, loading);
                boolean inactive = now - lastInput >= 45_000L;
                String page = String.valueOf(field(act, "page"));
                // Before any success or failure for this owner, refresh waits only for 8s without
                // input; afterwards it needs 45s without input on the Library page. Either way it
                // also needs automatic refresh on, no loading, no playback, no modal dialog and
                // window focus.
                boolean recover = policy.lastSuccess < 0L && policy.failures == 0;
                boolean blocked = !Boolean.TRUE.equals(field(act, "automaticRefresh"))
                        || loading || playing() || modal(act) || !act.hasWindowFocus()
                        || (recover ? now - lastInput < 8_000L : !inactive || !"Library".equals(page));
                if (policy.due(now, foreground, blocked)) {
                    policy.begin(now);
                    Method refresh = act.getClass().getDeclaredMethod("refreshAll", boolean.class, boolean.class);
                    refresh.setAccessible(true);
                    refresh.invoke(act, false, true);
                    // If refreshAll returns without leaving busy set, the attempt ends here as a
                    // failure; completed can report success only while the attempt is still
                    // running.
                    if (!busy(act)) policy.finish(now, false);
                }
            } catch (Exception ignored) {
                // Any reflection or refresh exception ends a running attempt as failed, which
                // starts the backoff.
                if (policy.running) policy.finish(now, false);
            } finally {
                // INTERVAL / 60 is 900000 / 60 = 15000 ms, so checks repeat every 15 seconds.
                if (foreground && !act.isFinishing() && !act.isDestroyed())
                    UI.postDelayed(this, DispatchSyncRules.INTERVAL / 60L);
            }
        }
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Reads a static field of the client Session class by name; a missing class or field throws to
     * the caller.
     */
    private static Object session(String name) throws Exception {
        Class<?> cls = Class.forName("tv.ralnenix.client.Session");
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static String owner(Object session) {
        if (session == null) return "";
        try {
            String base = (String) field(session, "base");
            String user = (String) field(session, "user");
            // Only sessions on the configured server with a user name get an owner key.
            if (DispatchSyncRules.server(base) && user != null && user.trim().length() > 0)
                return DispatchSyncRules.SERVER + "/" + user;
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static State state(Activity act) {
        State state = STATES.get(act);
        if (state == null) {
            state = new State(act);
            STATES.put(act, state);
        }
        return state;
    }

    private static boolean playing() throws Exception {
        return Boolean.TRUE.equals(session("playbackActive"));
    }

    /** Back in the foreground: the state runs now and then every 15 seconds until stop. */
    public static void start(Activity act) {
        State state = state(act);
        state.foreground = true;
        UI.removeCallbacks(state);
        UI.post(state);
    }

    /**
     * Keeps the state but cancels its pending run; a running attempt ends without counting as a
     * failure, and the next one waits at least a minute.
     */
    public static void stop(Activity act) {
        State state = STATES.get(act);
        if (state != null) {
            state.foreground = false;
            state.policy.stopped(SystemClock.elapsedRealtime());
            UI.removeCallbacks(state);
        }
    }

    public static void destroy(Activity act) {
        stop(act);
        STATES.remove(act);
    }

    /**
     * Ignored for activities that were never started.
     */
    public static void interacted(Activity act) {
        State state = STATES.get(act);
        if (state != null) state.lastInput = SystemClock.elapsedRealtime();
    }

    /**
     * Once per owner, turns on automatic refresh in the activity field and in its stored
     * preference and clears inline_selected; the done marker is written last.
     */
    private static void route(Activity act, String owner) {
        SharedPreferences done = act.getSharedPreferences("rivaltv_dispatch_sync", 0);
        // Applied once per owner.
        String key = "provider_selected:" + owner;
        if (done.getBoolean(key, false)) return;
        try {
            Field field = act.getClass().getDeclaredField("automaticRefresh");
            field.setAccessible(true); field.setBoolean(act, true);
        } catch (Exception ignored) {}
        act.getSharedPreferences("category_visibility", 0).edit()
                .putBoolean("automatic_refresh", true).apply();
        act.getSharedPreferences("premium_uk_library", 0).edit()
                .putBoolean("inline_selected", false).apply();
        done.edit().putBoolean(key, true).apply();
    }

    /**
     * A showing login, refresh or loading dialog blocks refresh; a missing field makes the method
     * return false.
     */
    private static boolean modal(Activity act) {
        try {
            for (String name : new String[]{"loginScreen", "refreshDialog", "libraryLoading"}) {
                Object d = field(act, name);
                if (d instanceof Dialog && ((Dialog) d).isShowing()) return true;
            }
            return false;
        } catch (Exception ignored) {}
        return false;
    }

    private static boolean busy(Activity act) throws Exception {
        return Boolean.TRUE.equals(field(act, "busy"));
    }

    /** Intentionally empty hook. */
    public static void beforeChannels(Activity act, boolean forceRefresh) {}

    /** A library published with its channels ends the running attempt as a success. */
    public static void completed(Activity act, Object channels, Object snapshot) {
        State state = STATES.get(act);
        // Only an attempt still marked running is closed, and a null channel list counts as a
        // failure.
        if (state != null && state.policy.running) state.policy.finish(SystemClock.elapsedRealtime(), channels != null);
    }

    /** Intentionally empty hook. */
    public static void prefill(Activity act) {}
}
