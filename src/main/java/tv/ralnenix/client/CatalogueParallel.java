/*
 * Runs the two catalogue loads at once and hands the series result across threads through
 * one-element arrays. The finally block owns cleanup: whatever path leaves load before the series
 * is handed over, it interrupts and waits out the worker, then closes any series store it built.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Loads the movie and series catalogues side by side into a library refresh. */
final class CatalogueParallel {
    /**
     * Series load on a second thread while movies load on the caller's. result.movies is set as
     * soon as it is ready, so on failure LibraryRefresh.close() releases it; a series catalogue
     * that is never handed over is closed here. Cancelling the caller (an interrupt) also stops
     * the series worker, and load returns only after that worker has finished.
     */
    static void load(Xtream.Connection connection, Xtream.Progress progress, LibraryRefresh result) throws IOException {
        // One-element arrays let the lambda store its result and failure; worker.join() makes
        // those writes visible to the caller before it reads them.
        final OnDemand.Catalogue[] series = new OnDemand.Catalogue[1]; final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            ReliabilityDiagnostics.begin("SERIES");
            // Any Throwable, errors included, is kept for the caller to rethrow; end is recorded
            // only on success.
            try { series[0] = OnDemand.load(connection, true, connection.network()); ReliabilityDiagnostics.end("SERIES"); }
            catch (Throwable error) { failure[0] = error; }
        }, "RivalTV series catalogue");
        boolean handed = false;
        progress.phase("Loading movies and series…");
        worker.start();
        try {
            ReliabilityDiagnostics.begin("MOVIES");
            result.movies = OnDemand.load(connection, false, connection.network());
            ReliabilityDiagnostics.end("MOVIES");
            progress.phase("Loading series…");
            // An interrupt while waiting restores the flag and becomes an InterruptedIOException,
            // so callers see a cancelled request as I/O; the finally then stops the worker.
            try { worker.join(); } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt(); throw new InterruptedIOException("Provider request cancelled");
            }
            // rethrow throws the worker's own Throwable unchanged through an unchecked cast, so an
            // IOException or an Error keeps its type; the throw keyword only tells the compiler
            // the branch ends.
            if (failure[0] != null) throw rethrow(failure[0]);
            // handed is set only once result owns the series, after which its close is
            // LibraryRefresh's job.
            result.series = series[0]; handed = true;
        } finally {
            if (!handed) {
                worker.interrupt();
                // The join may not end early: the worker must stop before its store is closed.
                boolean interrupted = false;
                // Each interrupt of this thread is remembered and the join retried until the
                // worker is dead; the flag is set again afterwards.
                while (worker.isAlive()) try { worker.join(); } catch (InterruptedException again) { interrupted = true; }
                if (interrupted) Thread.currentThread().interrupt();
                // Closed only after the worker has ended, so it is not writing into the store
                // being closed.
                if (series[0] != null) CatalogueStore.close(series[0].titles);
            }
        }
    }

    // Rethrows checked failures unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
