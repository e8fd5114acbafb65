/*
 * Loads channel guide schedules in the background and caches them per activity. Each activity's
 * decor view holds a State tied to the current Session provider, with an access-ordered map of
 * per-channel Entry rows. get returns whatever schedule is cached and, when that schedule is stale
 * and no load has run in the last minute, submits a fetch to a small bounded pool. The task opens
 * a guide network handle from the provider, fetches and resolves the schedule, stores it with a
 * status text and asks the activity to redraw its channel page. Detaching the decor view, leaving
 * the channel page or switching provider closes the State.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LiveGuideLoader {
    // Decor view tag key under which the per-activity State is kept
    private static final int KEY = 0x7f0f7b61;
    /**
     * Two threads and a two-slot queue: with both threads busy and two tasks waiting, AbortPolicy
     * throws RejectedExecutionException, which get handles by making the row eligible for an
     * immediate retry.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(2), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Shared by every State; queued handles are closed one after another in submission order.
     */
    private static final ExecutorService canceller = Executors.newSingleThreadExecutor();
    static {
        // Lets the core threads exit after 20 idle seconds, so the pool holds no threads while no
        // guides are loading.
        worker.allowCoreThreadTimeOut(true);
    }

    /**
     * One channel's cache row. schedule is the last stored result, attempted is the start time of
     * the last load, loading is true while a task owns the row, and task and network let close
     * cancel that task. The shown code reads and writes these fields under the owning State's
     * monitor.
     */
    static final class Entry {
        Object schedule;
        long attempted;
        boolean loading;
        String status = "Guide unavailable";
        Future<?> task;
        Object network;
    }

    static final class State implements View.OnAttachStateChangeListener {
        final WeakReference<Activity> activity;
        /**
         * The third argument true makes the map access-ordered, so get() moves a row to the end
         * and iteration starts from the least recently used row, which the eviction in get relies
         * on.
         */
        final LinkedHashMap<String, Entry> rows = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * volatile so worker threads can check closing without the lock; once true, a State is
         * never reopened, and state() replaces it.
         */
        volatile boolean closed;
        /**
         * The provider the rows were loaded for, compared by identity against Session.provider.
         */
        Object owner;
        State(Activity owner, Object ownerObject) {
            this.activity = new WeakReference<>(owner);
            this.owner = ownerObject;
        }
        @Override
        public void onViewAttachedToWindow(View view) {
        }
        @Override
        public void onViewDetachedFromWindow(View view) {
            close();
        }
        /**
         * Idempotent: the first call cancels each pending task with interruption, collects open
         * network handles and clears loading flags, and later calls return at once. Rows keep
         * their schedules, so state() can carry them over.
         */
        void close() {
            ArrayList<Object> closing = new ArrayList<>();
            synchronized (this) {
                if (closed)
                    return;
                closed = true;
                for (Entry entry : rows.values()) {
                    if (entry.task != null)
                        entry.task.cancel(true);
                    if (entry.network != null)
                        closing.add(entry.network);
                    entry.loading = false;
                }
                // Removes cancelled tasks still waiting in the queue, freeing queue slots for
                // later submissions.
                worker.purge();
            }
            // Closing network handles may block, so do it off the calling thread
            if (!closing.isEmpty())
                canceller.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (Object network : closing) {
                            try {
                                invoke(network, "close");
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
        }
    }

    /**
     * Reads the static Session.provider; null means no provider is connected.
     */
    static Object provider() throws Exception {
        Field field = Class.forName("tv.ralnenix.client.Session").getDeclaredField("provider");
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Picks the first declared method with the given name and argument count whose parameter types
     * accept every non-null argument. Boxed arguments never pass isInstance against primitive
     * parameter types, so only methods with reference-typed parameters can match, and inherited
     * methods are not searched.
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Class<?>[] types = method.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < args.length; index++)
                    if (args[index] != null && !types[index].isInstance(args[index]))
                        compatible = false;
                if (!compatible)
                    continue;
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns the live State for this activity. A missing or closed State, or one built for
     * another provider, is replaced; the old one is closed and unregistered from the decor view.
     */
    static State state(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Object owner = provider();
        State state = (State) root.getTag(KEY);
        if (state == null || state.closed || state.owner != owner) {
            if (state != null) {
                state.close();
                root.removeOnAttachStateChangeListener(state);
            }
            State next = new State(activity, owner);
            // Carry over loaded schedules when only the state was closed, not the provider changed
            if (state != null && state.owner == owner)
                synchronized (state) {
                    for (Map.Entry<String, Entry> old : state.rows.entrySet()) {
                        // Only schedule, attempted time and status are copied, and rows without a
                        // schedule are dropped; tasks and handles stay with the closed State.
                        Entry preserved = new Entry();
                        preserved.schedule = old.getValue().schedule;
                        preserved.attempted = old.getValue().attempted;
                        preserved.status = old.getValue().status;
                        if (preserved.schedule != null)
                            next.rows.put(old.getKey(), preserved);
                    }
                }
            root.setTag(KEY, next);
            // Detaching the decor view closes this State.
            root.addOnAttachStateChangeListener(next);
            state = next;
        }
        return state;
    }

    static void leave(Activity activity) {
        if (activity == null)
            return;
        try {
            // Closes the State only when the activity's page is no longer Channels; with the same
            // provider, its loaded rows are carried into the next State.
            if (!"Channels".equals(StudioShell.readField(activity, "page"))) {
                State state = (State) activity.getWindow().getDecorView().getTag(KEY);
                if (state != null)
                    state.close();
            }
        } catch (Exception ignored) {
        }
    }

    static Object get(Activity activity, final Object channel) {
        try {
            final State state = state(activity);
            // Without a provider nothing is cached or fetched.
            if (state.owner == null)
                return null;
            String key = (String) StudioShell.readField(channel, "id");
            long now = System.currentTimeMillis();
            synchronized (state) {
                Entry found = state.rows.get(key);
                if (found == null) {
                    // When full, evict the least recently used row that is not loading
                    if (state.rows.size() >= 96)
                        for (Map.Entry<String, Entry> old : state.rows.entrySet())
                            if (!old.getValue().loading) {
                                state.rows.remove(old.getKey());
                                break;
                            }
                    // If every row is loading, nothing can be evicted, so null is returned and no
                    // row is added.
                    if (state.rows.size() >= 96)
                        return null;
                    found = new Entry();
                    state.rows.put(key, found);
                }
                final Entry entry = found;
                // A current schedule is served for up to five minutes after its last load attempt.
                if (GuideSpeed.current(entry.schedule, now) && now - entry.attempted < 300_000L)
                    return entry.schedule;
                // Otherwise a row loads at most once a minute. While a load is in flight, or
                // within 60 seconds of the last attempt, the cached value is returned even if null
                // or stale. For example, after an attempt at time t, a call at t+45 s returns the
                // cache and a call at t+65 s starts a load.
                if (entry.loading || now - entry.attempted < 60_000L)
                    return entry.schedule;
                entry.loading = true;
                entry.attempted = now;
                try {
                    entry.task = worker.submit(new Runnable() {
                        public void run() {
                            Object schedule = null;
                            boolean failed = false;
                            Object network = null;
                            try {
                                // The task may start after the State has closed, or after
                                // cancel(true) has interrupted it.
                                if (state.closed || Thread.currentThread().isInterrupted())
                                    return;
                                network = invoke(state.owner, "guideNetwork");
                                // The handle is registered under the lock so close() can pass it
                                // to the canceller; if the State closed in the meantime, the
                                // handle is closed here instead.
                                synchronized (state) {
                                    if (!state.closed)
                                        entry.network = network;
                                }
                                if (state.closed) {
                                    invoke(network, "close");
                                    return;
                                }
                                try {
                                    // If the provider's guide call throws, the row is marked as
                                    // failed, which selects the 'temporarily unavailable' status.
                                    schedule = invoke(state.owner, "guide", channel, network);
                                } catch (Exception ignored) {
                                    schedule = null;
                                    failed = true;
                                }
                                if (!state.closed && !Thread.currentThread().isInterrupted())
                                    schedule = LiveGuideIdentity.resolve(channel, schedule);
                                if (schedule != null && !state.closed) {
                                    try {
                                        Class<?> cacheType = Class.forName("tv.ralnenix.client.GuideCache168");
                                        // Passes the result to GuideCache168.finish; an error
                                        // there does not affect the row.
                                        GuideSpeed.call(cacheType, "finish", state.owner, channel, schedule);
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Exception ignored) {
                            } finally {
                                if (network != null) {
                                    try {
                                        invoke(network, "close");
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Loading is cleared even when the State is closed, but schedule
                                // and status are written only while it is open.
                                synchronized (state) {
                                    entry.network = null;
                                    entry.loading = false;
                                    if (!state.closed) {
                                        // Keep a still-current schedule unless the new one is current too
                                        if (GuideSpeed.current(schedule, System.currentTimeMillis())
                                                || !GuideSpeed.current(entry.schedule, System.currentTimeMillis()))
                                            entry.schedule = schedule;
                                        // A thrown guide call gives 'temporarily unavailable', a
                                        // null result gives 'No listings supplied', and anything
                                        // else gives 'No current listing'. The card shows this
                                        // text only while no programme is on air.
                                        entry.status = failed ? "Guide temporarily unavailable"
                                                : schedule == null ? "No listings supplied" : "No current listing";
                                    }
                                }
                                // Redraws only if the activity still exists, the State is open,
                                // the provider is unchanged and the Channels page is showing;
                                // these checks are repeated on the UI thread.
                                final Activity active = state.activity.get();
                                if (active != null && !state.closed)
                                    active.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                if (!state.closed && provider() == state.owner
                                                        && "Channels".equals(StudioShell.readField(active, "page")))
                                                    LivePresentation.apply(active);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                            }
                        }
                    });
                } catch (RejectedExecutionException exception) {
                    // A rejected submit leaves the row idle with attempted at 0, so the next get
                    // may try again at once instead of waiting a minute.
                    entry.loading = false;
                    entry.attempted = 0;
                }
                return entry.schedule;
            }
        } catch (Exception ignored) {
            // Any reflection failure yields no schedule.
            return null;
        }
    }

    static String status(Activity activity, Object channel) {
        try {
            // Calling state() here may itself replace a closed State with a fresh one.
            State state = state(activity);
            if (state.owner == null)
                return "Connect a provider for guide";
            synchronized (state) {
                Entry entry = state.rows.get((String) StudioShell.readField(channel, "id"));
                // A channel with no row yet reports 'Guide unavailable'.
                return entry == null ? "Guide unavailable" : entry.status;
            }
        } catch (Exception ignored) {
            return "Guide unavailable";
        }
    }

    static boolean loading(Activity activity, Object channel) {
        try {
            State state = state(activity);
            synchronized (state) {
                Entry entry = state.rows.get((String) StudioShell.readField(channel, "id"));
                // True only while a load task owns the row, which the card turns into its 'Loading
                // guide…' title.
                return entry != null && entry.loading;
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
