/*
 * Guards a library refresh against a provider answer that suddenly empties the catalogue. When the
 * result belongs to the session's current provider and turns a non-empty movie or series list
 * empty, protect discards the fresh catalogues and reloads once through CatalogueParallel. If the
 * retry is still suspect, it throws Xtream.Failure.
 */
package tv.ralnenix.client;

import java.io.IOException;

final class RefreshGuard {

    /**
     * True only when both catalogues exist, the old one has titles and the new one has none; a
     * null fresh catalogue never counts as lost.
     */
    private static boolean lost(OnDemand.Catalogue old, OnDemand.Catalogue fresh) {
        return old != null && fresh != null && !old.titles.isEmpty() && fresh.titles.isEmpty();
    }


    public static void protect(Xtream.Connection connection, LibraryRefresh result, Xtream.Progress progress) throws IOException {
        if (!suspect(connection, result)) return;
        ProviderBody.cancelled();
        progress.phase("Retrying library update...");
        // Titles from the rejected attempt are closed through CatalogueStore before the fields are
        // cleared for the reload.
        if (result.movies != null) CatalogueStore.close(result.movies.titles);
        if (result.series != null) CatalogueStore.close(result.series.titles);
        result.movies = null;
        result.series = null;
        CatalogueParallel.load(connection, progress, result);
        if (suspect(connection, result)) {
            throw new Xtream.Failure("The library update came back empty. Your existing library has been kept. Try Reconnect again shortly.");
        }
    }

    private static boolean suspect(Xtream.Connection connection, LibraryRefresh result) {
        // Applies only when a provider is in the session and its progress scope equals the
        // refreshing connection's, so refreshing another provider is never suspect.
        if (Session.provider == null || !Session.provider.progressScope().equals(connection.progressScope())) {
            return false;
        }
        return lost(Session.movies, result.movies) || lost(Session.series, result.series);
    }
}
