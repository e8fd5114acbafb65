/*
 * Runs one scores fetch at a time on a single worker thread and delivers states through the UI
 * executor, with the latest load() winning. Each load bumps a generation, cancels the previous
 * Cancel token and Future, and queues a LOADING delivery. deliver() drops any state from an older
 * generation or arriving after close(). A snapshot whose query fields differ from the request
 * becomes ERROR.
 */
package tv.ralnenix.client;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Latest-wins replaceable request coordinator. */
final class FootballController implements AutoCloseable {
    interface Feed { FootballModel.Snapshot fetch(FootballModel.Query query, Cancel cancel)
            throws Exception; }

    interface Delivery { void state(FootballModel.State state, FootballModel.Snapshot snapshot,
            String message); }

    /**
     * A hook registered after cancellation runs immediately. cancel() runs the current hook and
     * clears it. canceled() also reports an interrupted current thread, so Future.cancel(true)
     * counts as cancellation.
     */
    static final class Cancel {
        private Runnable hook;
        private boolean canceled;

        synchronized void hook(Runnable runnable) {
            if (canceled) runnable.run(); else hook = runnable;
        }

        synchronized void cancel() {
            canceled = true;
            if (hook != null) hook.run();
            hook = null;
        }

        synchronized boolean canceled() {
            return canceled || Thread.currentThread().isInterrupted();
        }

        void check() throws InterruptedException {
            if (canceled()) throw new InterruptedException();
        }
    }

    private final Feed feed;
    private final Executor ui;
    private final Delivery delivery;
    /**
     * One thread with a one-slot queue. invalidate() cancels and purges earlier tasks so cancelled
     * work leaves the queue before the next submit.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    private Cancel cancel;
    private Future<?> task;
    private long generation;
    private boolean closed;

    FootballController(Feed feed, Executor ui, Delivery delivery) {
        this.feed = feed; this.ui = ui; this.delivery = delivery;
    }

    synchronized void load(FootballModel.Query query) {
        if (closed) return;
        invalidate();
        // The task keeps this generation and token, so later loads make its deliveries stale.
        final long token = generation;
        final Cancel request = cancel = new Cancel();
        ui.execute(() -> deliver(token, FootballModel.State.LOADING, null, null));
        task = worker.submit(() -> {
            try {
                FootballModel.Snapshot snapshot = feed.fetch(query, request);
                // Checking after fetch drops a result that finished just after cancellation. The
                // InterruptedException lands in the catch, where the error report is suppressed.
                request.check();
                if (snapshot == null || !query.league.equals(snapshot.query.league)
                        || !query.date.equals(snapshot.query.date)
                        || !query.from.equals(snapshot.query.from)
                        || !query.to.equals(snapshot.query.to)) {
                    throw new IllegalArgumentException("Wrong request result");
                }
                ui.execute(() -> deliver(token, snapshot.state(System.currentTimeMillis()),
                        snapshot, null));
            } catch (Exception ignored) {
                // An error is reported only for a live request, so cancellation never shows the
                // failure message.
                if (!request.canceled()) ui.execute(() -> deliver(token,
                        FootballModel.State.ERROR, null,
                        "Scores could not be refreshed. Try again later."));
            }
        });
    }

    private synchronized void deliver(long token, FootballModel.State state,
            FootballModel.Snapshot snapshot, String message) {
        // Synchronized with load() and close(), so the generation test and the delivery cannot
        // interleave with a new load.
        if (!closed && generation == token) delivery.state(state, snapshot, message);
    }

    /**
     * Called only from synchronized load() and close(), which hold the lock.
     */
    private void invalidate() {
        generation++;
        if (cancel != null) cancel.cancel();
        if (task != null) task.cancel(true);
        worker.purge();
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        invalidate();
        // Interrupts a running fetch. Any later load() returns early because closed is set.
        worker.shutdownNow();
    }
}
