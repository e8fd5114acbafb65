/*
 * Links each search to its HTTP connection so another thread can cut it off. `enter` binds a
 * context to the calling thread, `opened` records the connection under that context, and `leave`
 * unbinds it. `cancel` removes the entry and disconnects on a background daemon thread.
 */
package tv.ralnenix.client.online;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks the connection opened for each catalogue search so that a superseded
 * search can be disconnected.
 */
public final class SearchConnections {
    private static final ThreadLocal<Object> owner = new ThreadLocal<>();
    /**
     * Weak keys let an abandoned context's entry be collected. WeakHashMap is not synchronized, so
     * every access locks on `active`.
     */
    private static final Map<Object, Entry> active = new WeakHashMap<>();
    /**
     * One daemon thread runs disconnects, which can block, off the caller's thread, and it does
     * not keep the process alive.
     */
    private static final ExecutorService closer = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "catalogue-cancel");
        worker.setDaemon(true);
        return worker;
    });

    static void enter(Object context) { owner.set(context); }

    static void leave(Object context) {
        synchronized (active) {
            Entry entry = active.get(context);
            // The thread check stops a finishing search from removing an entry that another thread
            // has since registered for the same context.
            if (entry != null && entry.thread == Thread.currentThread()) active.remove(context);
        }
        owner.remove();
    }

    public static void opened(HttpURLConnection connection)
            throws InterruptedIOException {
        // `isInterrupted` leaves the flag set; an interrupted search closes its connection and
        // aborts instead of registering it.
        if (Thread.currentThread().isInterrupted()) {
            connection.disconnect();
            throw new InterruptedIOException("Search replaced");
        }
        Object context = owner.get();
        if (context != null) synchronized (active) {
            // This replaces any earlier entry for the same context; without a prior `enter` on
            // this thread, nothing is recorded.
            active.put(context, new Entry(connection));
        }
    }

    public static void cancel(Object context) {
        HttpURLConnection connection;
        synchronized (active) {
            Entry entry = active.remove(context);
            connection = entry == null ? null : entry.connection;
        }
        if (connection != null) closer.execute(connection::disconnect);
    }

    private static final class Entry {
        final Thread thread = Thread.currentThread();
        final HttpURLConnection connection;

        Entry(HttpURLConnection connection) { this.connection = connection; }
    }
}
