package tv.ralnenix.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;

/**
 * Builds a complete replacement library away from the visible one.
 *
 * <p>If any step fails, everything loaded so far is closed, so the session is
 * never handed a half-updated set of channels, movies and series.
 */
final class LibraryRefresh implements Closeable {
    Xtream.Connection connection;
    OnDemand.Catalogue movies, series;
    /**
     * When true, the connection belongs to the caller, and close() must not close its channels.
     */
    private boolean borrowed;

    /**
     * Variant of {@link #load} which reuses the connection supplied by the
     * caller instead of reconnecting.
     *
     * The caller keeps ownership of {@code current}.
     */
    static LibraryRefresh completeConnected(Xtream.Connection current,
            Xtream.Transport t, Xtream.Progress p) throws IOException {
        LibraryRefresh r = new LibraryRefresh();
        r.connection = current;
        r.borrowed = true;
        boolean ok = false;
        try {
            CatalogueParallel.load(current, p, r);
            RefreshGuard.protect(current, r, p);
            ProviderBody.cancelled();
            ok = true; return r;
        } finally {
            // A borrowed connection is closed by its owner, never here.
            if (!ok) r.close();
        }
    }

    static LibraryRefresh load(Xtream.Connection old, Xtream.Transport t, Xtream.Progress p) throws IOException {
        LibraryRefresh r = new LibraryRefresh();
        boolean ok = false;
        try {
            ReliabilityDiagnostics.begin("LIVE");
            // The old connection is left untouched. If reconnect throws, connection stays null and
            // close() releases only what was loaded.
            r.connection = old.reconnect(t, p);
            ReliabilityDiagnostics.end("LIVE");
            CatalogueParallel.load(r.connection, p, r);
            RefreshGuard.protect(old, r, p);
            ProviderBody.cancelled();
            ok = true; return r;
        } finally { if (!ok) r.close(); }
    }

    /**
     * Ownership passes to Session here. The fields are nulled afterwards so a later close() cannot
     * close the published catalogues.
     */
    void publish() {
        // A full refresh clears the whole old session. A borrowed refresh only
        // replaces the movie and series catalogues and keeps the live channels.
        if (borrowed) {
            // Only the old movie and series catalogues are closed. The live channels stay because
            // the connection is the one already in use.
            if (Session.movies != null) CatalogueStore.close(Session.movies.titles);
            if (Session.series != null) CatalogueStore.close(Session.series.titles);
            Session.episodes = Collections.emptyList();
            Session.detailedMovie = null;
            Session.detailedMovieId = null;
        } else Session.clear();
        // When borrowed, this reassigns the same connection the caller passed in.
        Session.provider = connection; Session.channels = connection.channels;
        Session.movies = movies; Session.series = series;
        Session.importNote = "Provider library refreshed.";
        connection = null; movies = null; series = null;
    }

    @Override
    public void close() {
        // Borrowed channels are left for their owner to close.
        if (connection != null && !borrowed) CatalogueStore.close(connection.channels);
        if (movies != null) CatalogueStore.close(movies.titles);
        if (series != null) CatalogueStore.close(series.titles);
        connection = null; movies = null; series = null;
    }
}
