/*
 * Persists favourite ids in the "saved_identifiers" preferences. Without an account the shared
 * "ids" set is read and toggled directly; with one, that set is a read-only base and each account
 * scope keeps its own added and removed sets, combined by Favourites.effective.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class FavouriteStore {
    static Set<String> ids(Context context, Xtream.Connection account) {
        SharedPreferences prefs =
                context.getSharedPreferences("saved_identifiers", Context.MODE_PRIVATE);
        // The empty default covers a first run with nothing stored.
        Set<String> base = prefs.getStringSet("ids", Collections.<String>emptySet());
        if (account == null) return new HashSet<String>(base);
        String user = account.progressScope();
        return Favourites.effective(base,
                prefs.getStringSet("added:" + user, Collections.<String>emptySet()),
                prefs.getStringSet("removed:" + user, Collections.<String>emptySet()));
    }

    static boolean toggle(Context context, Xtream.Connection account, String id) {
        SharedPreferences prefs =
                context.getSharedPreferences("saved_identifiers", Context.MODE_PRIVATE);
        // Copied before editing, since sets returned by getStringSet must not be modified in
        // place.
        Set<String> base = new HashSet<String>(prefs.getStringSet("ids",
                Collections.<String>emptySet()));
        if (account == null) {
            // remove returns true when the id was present, so saved is false and it stays removed;
            // otherwise it is added and saved is true.
            boolean saved = !base.remove(id);
            if (saved) base.add(id);
            prefs.edit().putStringSet("ids", base).apply();
            return saved;
        }

        String user = account.progressScope();
        Set<String> added = new HashSet<String>(prefs.getStringSet("added:" + user,
                Collections.<String>emptySet()));
        Set<String> removed = new HashSet<String>(prefs.getStringSet("removed:" + user,
                Collections.<String>emptySet()));
        boolean saved = Favourites.toggle(id, base, added, removed);
        // For an account the base "ids" set is never written; only its overlays change.
        prefs.edit().putStringSet("added:" + user, added)
                .putStringSet("removed:" + user, removed).apply();
        return saved;
    }
}
