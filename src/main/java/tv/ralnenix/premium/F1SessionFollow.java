/*
 * Polls about every 30 seconds, while a root view is attached, for the latest session, and reloads
 * the page when the session shown is no longer that one. install keeps one instance per root in a
 * view tag, adds or toggles a "Return to live session" button, and queues the first poll. The
 * attach and detach callbacks start and stop the cycle. Each poll reads the root's state by field
 * name, asks F1SessionRules.follow whether to proceed, fetches sessions on a shared worker thread
 * and posts the result back to the UI thread. The epoch counter, the busy flag and the root's
 * generation value let a result that arrives after a detach, an overlapping poll or a page change
 * be dropped.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class F1SessionFollow implements Runnable, View.OnAttachStateChangeListener {
    /**
     * View tag id under which the single instance for a root is stored, so repeated install calls
     * reuse it instead of adding a second listener.
     */
    private static final int KEY = R.id.f1_session_follow_key;
    /**
     * One worker thread is shared by all instances, so fetches from every root run one at a time,
     * in the order they were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private final View root;
    /**
     * True while a run is posted; schedule checks it so at most one delayed run is queued per
     * root.
     */
    private boolean pending;
    /**
     * Set when a fetch is submitted and cleared when its result is handled; it is passed to
     * F1SessionRules.follow so no second fetch starts meanwhile.
     */
    private boolean busy;
    /**
     * Incremented on each detach; a fetch remembers the value it started with, and its result is
     * ignored if the two differ.
     */
    private int epoch;
    /**
     * Written on the worker thread and read by the detach callback on the UI thread, hence
     * volatile.
     */
    private volatile Object request;
    private Button live;

    private F1SessionFollow(View root) {
        this.root = root;
        root.addOnAttachStateChangeListener(this);
    }

    private static Object get(Object target, String name) throws Exception {
        return StudioShell.readField(target, name);
    }

    /**
     * Finds a method declared on the target's own class (inherited ones are not searched) with
     * exactly these parameter types, makes it accessible and invokes it; lookup and invocation
     * failures surface as exceptions that every caller here catches.
     */
    private static Object call(Object target, String name, Class<?>[] parameters, Object... args)
            throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Any failure is swallowed, so a root without the expected fields gets no follow behaviour. A
     * repeat call on the same root refreshes the button and queues a poll if none is pending.
     */
    public static void install(View root) {
        try {
            F1SessionFollow state = (F1SessionFollow) root.getTag(KEY);
            if (state == null) {
                state = new F1SessionFollow(root);
                root.setTag(KEY, state);
            }
            state.liveButton();
            state.schedule();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a LinearLayout root gets the button. It is created the first time the root is in a
     * manual session or replaying; after that only its visibility changes: visible in those two
     * states, gone otherwise.
     */
    private void liveButton() throws Exception {
        if (!(root instanceof LinearLayout)) return;
        boolean archived = Boolean.TRUE.equals(get(root, "manualSession"))
                || Boolean.TRUE.equals(get(root, "replaying"));
        if (archived && live == null) {
            live = new Button(root.getContext());
            live.setText("Return to live session");
            live.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    try {
                        // Clearing manualSession before loading "Circuit" lets the next poll treat
                        // the root as following live again; a failure in either step shows a toast
                        // instead.
                        Field field = root.getClass().getDeclaredField("manualSession");
                        field.setAccessible(true);
                        field.setBoolean(root, false);
                        call(root, "load", new Class<?>[]{String.class}, "Circuit");
                        live.setVisibility(View.GONE);
                    } catch (Exception ignored) {
                        Toast.makeText(root.getContext(),
                                "Unable to switch session. Please retry.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            LinearLayout column = (LinearLayout) root;
            View status = (View) get(root, "status");
            // Places the button right after the status view; if status is not a child,
            // indexOfChild gives -1, the index becomes 0 and the button goes first.
            int index = Math.max(0, column.indexOfChild(status) + 1);
            // -1 is MATCH_PARENT, so the button spans the column at a height of 44 dp.
            column.addView(live, index, new LinearLayout.LayoutParams(-1,
                    StudioShell.dp(root.getContext(), 44.0F)));
        }
        if (live != null && live.getVisibility() != (archived ? View.VISIBLE : View.GONE)) {
            live.setVisibility(archived ? View.VISIBLE : View.GONE);
        }
    }

    private void schedule() {
        // A detached root queues nothing; onViewAttachedToWindow calls this again when it returns.
        if (pending || !root.isAttachedToWindow()) return;
        pending = true;
        root.postDelayed(this, 30000L);
    }

    public void onViewAttachedToWindow(View ignored) {
        schedule();
    }

    /**
     * Cancels the queued run, clears pending so a later attach can reschedule, bumps epoch so an
     * in-flight result is dropped, and closes the client of a running fetch.
     */
    public void onViewDetachedFromWindow(View ignored) {
        epoch++;
        root.removeCallbacks(this);
        pending = false;
        Object request = this.request;
        if (request != null) {
            try {
                call(request, "close", new Class<?>[0]);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Polls only on the "Circuit" and "Race control" pages and otherwise just reschedules.
     * Fetching also needs no manual session or replay, a shown root that is neither closed nor
     * paused, a focused host window and no fetch already running.
     */
    public void run() {
        pending = false;
        try {
            final String target = String.valueOf(get(root, "page"));
            final Activity host = (Activity) get(root, "owner");
            if (!target.equals("Circuit") && !target.equals("Race control")) {
                schedule();
                return;
            }
            if (!F1SessionRules.follow(
                    Boolean.TRUE.equals(get(root, "manualSession")),
                    Boolean.TRUE.equals(get(root, "replaying")),
                    root.isShown()
                            && !Boolean.TRUE.equals(get(root, "closed"))
                            && !Boolean.TRUE.equals(get(root, "paused"))
                            && host.hasWindowFocus(),
                    busy)) {
                schedule();
                return;
            }
            busy = true;
            // Both snapshots are compared again when the result returns, so a detach or a reload
            // of the root in the meantime discards it.
            final int startEpoch = epoch;
            final int startGeneration = ((Number) get(root, "generation")).intValue();
            WORK.execute(new Runnable() {
                public void run() {
                    JSONObject latest = null;
                    Object client = null;
                    try {
                        // The client is built with the root's Context; its "array" method is
                        // called with the query "sessions?session_key=latest" and 0L, and
                        // F1SessionRules.choose picks one session from the returned array.
                        Class<?> client_type = Class.forName("tv.ralnenix.client.sports.F1Data");
                        Constructor<?> constructor = client_type.getDeclaredConstructor(Context.class);
                        constructor.setAccessible(true);
                        client = constructor.newInstance(root.getContext());
                        // Published so a detach on the UI thread can close the client mid-request.
                        request = client;
                        latest = F1SessionRules.choose((JSONArray) call(client, "array",
                                new Class<?>[]{String.class, long.class},
                                "sessions?session_key=latest", 0L));
                    } catch (Exception ignored) {
                    } finally {
                        // The client is closed whether or not the fetch succeeded; on any failure
                        // latest stays null and no reload happens.
                        if (client != null) {
                            try {
                                call(client, "close", new Class<?>[0]);
                            } catch (Exception ignored) {
                            }
                        }
                        request = null;
                    }
                    final JSONObject latestSession = latest;
                    // The result goes back to the UI thread, where busy, epoch and the root's
                    // fields are touched.
                    root.post(new Runnable() {
                        public void run() {
                            // Cleared first so that even an early return below leaves the next
                            // poll free to fetch.
                            busy = false;
                            try {
                                // After a detach this returns without rescheduling; the attach
                                // callback restarts polling.
                                if (startEpoch != epoch || !root.isAttachedToWindow()) return;
                                // Every condition from the start of the poll is checked again,
                                // along with the generation and page, since any of them may have
                                // changed during the fetch.
                                if (latestSession != null
                                        && root.isShown()
                                        && host.hasWindowFocus()
                                        && startGeneration == ((Number) get(root, "generation")).intValue()
                                        && !Boolean.TRUE.equals(get(root, "closed"))
                                        && !Boolean.TRUE.equals(get(root, "paused"))
                                        && !Boolean.TRUE.equals(get(root, "manualSession"))
                                        && !Boolean.TRUE.equals(get(root, "replaying"))
                                        && target.equals(get(root, "page"))) {
                                    JSONObject current = (JSONObject) get(root, "session");
                                    // Sessions are compared by session_key; optInt gives 0 when
                                    // the key is missing.
                                    if (latestSession.optInt("session_key")
                                            != current.optInt("session_key")) {
                                        // Reload the page when the latest session differs
                                        // from the one currently shown.
                                        call(root, "load", new Class<?>[]{String.class}, target);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            schedule();
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            // Reached if reading state or submitting the task fails, possibly after busy was set;
            // no result will be posted, so busy is cleared here.
            busy = false;
            schedule();
        }
    }
}
