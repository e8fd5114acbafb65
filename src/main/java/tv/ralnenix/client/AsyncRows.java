/*
 * Loads list items off the UI thread one at a time and caches them by position. Each caller token
 * holds at most one request: request replaces the token's earlier one, trims pending to 48
 * oldest-first, and pump runs the oldest on the disk executor. The result is cached and delivered
 * on the ui executor, and only then is the next request pumped, so at most one load runs at a
 * time. close drops all state, and later requests are ignored.
 */
package tv.ralnenix.client;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

final class AsyncRows<T> implements AutoCloseable {
    private final List<T> source;
    private final Executor disk, ui;
    private final Charge<T> charge;
    /**
     * Access-ordered, so iteration starts at the least recently used position, which eviction
     * removes first.
     */
    private final LinkedHashMap<Integer, T> cache = new LinkedHashMap<>(16, .75f, true);
    /**
     * The weight recorded for each cached position, so bytes drops by exactly that amount when the
     * entry leaves.
     */
    private final Map<Integer, Integer> charges = new HashMap<>();
    private final LinkedHashMap<Object, Request> pending = new LinkedHashMap<>();
    /**
     * Each token's newest Request; a result applies only if its Request is still the one bound to
     * its token.
     */
    private final IdentityHashMap<Object, Request> bindings = new IdentityHashMap<>();
    private int bytes;
    private boolean busy, closed;
    private Runnable scheduled;
    static final int LIMIT = 48, BYTE_LIMIT = 1024 * 1024;

    AsyncRows(List<T> source, Executor disk, Executor ui, Charge<T> charge) {
        this.source = source; this.disk = disk; this.ui = ui; this.charge = charge;
    }
    synchronized T peek(int position) { return cache.get(position); }
    synchronized int cached() { return cache.size(); }
    synchronized int bytes() { return bytes; }
    synchronized int queued() { return pending.size(); }
    synchronized void cancel(Object token) { pending.remove(token); bindings.remove(token); }

    synchronized void request(Object token, int position, Ready<T> ready) {
        if (closed) return;
        cancel(token);
        Request request = new Request(token, position, ready);
        bindings.put(token, request);
        pending.put(token, request);
        while (pending.size() > LIMIT) cancel(pending.keySet().iterator().next());
        pump();
    }

    private synchronized void pump() {
        if (closed || busy || pending.isEmpty()) return;
        Object token = pending.keySet().iterator().next();
        Request next = pending.remove(token);
        busy = true;
        scheduled = () -> {
            T value = null; boolean failed = false;
            synchronized (this) {
                // The cache is read on the disk thread as well, so a hit skips source.get.
                if (!closed && bindings.get(next.owner) == next) value = cache.get(next.position);
            }
            try {
                boolean current; synchronized (this) { current = !closed && bindings.get(next.owner) == next; }
                if (current && value == null) value = source.get(next.position);
            } catch (RuntimeException ignored) { failed = true; }
            T finished = value; boolean error = failed;
            ui.execute(() -> {
                try {
                    synchronized (this) {
                        if (closed || bindings.get(next.owner) != next) return;
                        bindings.remove(next.owner);
                        if (finished != null) {
                            // Weight is at least 1; an item heavier than 1 MiB is still delivered
                            // but never cached.
                            int weight = Math.max(1, charge.applyAsInt(finished));
                            if (weight <= BYTE_LIMIT) {
                                Integer old = charges.remove(next.position);
                                if (old != null) { cache.remove(next.position); bytes -= old; }
                                // Evicts least recently used entries until fewer than 48 remain
                                // and the new weight fits; with 900,000 bytes cached and a weight
                                // of 200,000, entries go until the total drops to 848,576 or less.
                                while (!cache.isEmpty() && (cache.size() >= LIMIT || bytes + weight > BYTE_LIMIT)) {
                                    Integer evicted = cache.keySet().iterator().next();
                                    cache.remove(evicted);
                                    bytes -= charges.remove(evicted);
                                }
                                cache.put(next.position, finished);
                                charges.put(next.position, weight); bytes += weight;
                            }
                        }
                        // ready runs under this object's lock, and the finally clears busy even if
                        // it throws, so later requests still run.
                        next.ready.accept(finished, error);
                    }
                } finally { synchronized (this) { busy = false; pump(); } }
            });
        };
        disk.execute(scheduled);
    }

    @Override public synchronized void close() {
        closed = true; pending.clear(); bindings.clear(); cache.clear(); charges.clear(); bytes = 0;
        // Only a ThreadPoolExecutor can withdraw the queued task; with other executors it may
        // still run, and it then finds closed set.
        if (disk instanceof ThreadPoolExecutor && scheduled != null)
            ((ThreadPoolExecutor) disk).remove(scheduled);
        scheduled = null;
    }

    interface Charge<T> { int applyAsInt(T value); }
    interface Ready<T> { void accept(T value, boolean failed); }
    private final class Request {
        final Object owner; final int position; final Ready<T> ready;
        Request(Object owner, int position, Ready<T> ready) {
            this.owner = owner; this.position = position; this.ready = ready;
        }
    }
}
