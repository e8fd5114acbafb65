/*
 * Holds responses in memory under an entry limit, an approximate byte limit of two bytes per
 * character and a ttl, evicting the least recently accessed entries. Concurrent get calls for a
 * missing key share one FutureTask: the first caller runs the loader outside the lock and the
 * others block on the same result.
 */
package tv.ralnenix.client.online;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class MetadataResponseCache {
    public interface Loader { String load() throws Exception; }
    public interface Clock { long now(); }
    private static final class Entry {
        final String value; final long time;
        Entry(String value, long time) { this.value = value; this.time = time; }
    }
    private final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private final Map<String, FutureTask<String>> pending =
            new HashMap<String, FutureTask<String>>();
    private final int limit;
    private final int byteLimit;
    private final long ttl;
    private final Clock clock;
    private int bytes;

    public MetadataResponseCache(int limit, int byteLimit, long ttl, Clock clock) {
        this.limit = limit;
        this.byteLimit = byteLimit;
        this.ttl = ttl;
        this.clock = clock;
    }

    public String get(final String key, final Loader loader) throws Exception {
        FutureTask<String> task; boolean leader;
        synchronized (this) {
            Entry found = entries.get(key);
            long now = clock.now();
            // A stored time later than now, as after a clock change, is treated as expired; stale
            // entries stay until replaced or evicted.
            if (found != null && now >= found.time && now - found.time < ttl)
                return found.value;
            task = pending.get(key);
            leader = task == null;
            if (leader) {
                task = new FutureTask<String>(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String value = loader.load();
                        // A null load becomes a failure, so it is never cached and every waiter
                        // gets the exception.
                        if (value == null) throw new IllegalStateException("Missing metadata");
                        store(key, value);
                        return value;
                    }
                });
                pending.put(key, task);
            }
        }
        if (leader) task.run();
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Waiters receive the loader's own exception, unwrapped from the ExecutionException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new Exception("Metadata request failed", cause);
        } finally {
            if (leader) synchronized (this) {
                // The leader clears the pending task once it finishes, so a later miss starts a
                // fresh load instead of reusing a failed one.
                if (pending.get(key) == task) pending.remove(key);
            }
        }
    }

    private synchronized void store(String key, String value) {
        Entry removed = entries.remove(key);
        if (removed != null) bytes -= removed.value.length() * 2;
        // A value that alone would exceed byteLimit is not cached, though any older entry for the
        // key has already been dropped.
        if (value.length() > byteLimit / 2) return;
        entries.put(key, new Entry(value, clock.now()));
        bytes += value.length() * 2;
        java.util.Iterator<Entry> iterator = entries.values().iterator();
        while ((entries.size() > limit || bytes > byteLimit) && iterator.hasNext()) {
            bytes -= iterator.next().value.length() * 2;
            iterator.remove();
        }
    }
}
