/*
 * Set arithmetic for per-account favourites, plus two label helpers.
 */
package tv.ralnenix.client;

import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

final class Favourites {
    static Set<String> effective(Set<String> base, Set<String> added, Set<String> removed) {
        // Removed ids are dropped first and added ones put back, so an id in both ends up saved.
        Set<String> out = new HashSet<String>(base);
        out.removeAll(removed);
        out.addAll(added);
        return out;
    }

    /**
     * Edits added and removed in place. With base {a}, toggling a puts it in removed and returns
     * false; toggling again takes it out of removed, leaves added alone since a is in base, and
     * returns true.
     */
    static boolean toggle(String id, Set<String> base, Set<String> added, Set<String> removed) {
        boolean saved = effective(base, added, removed).contains(id);
        if (saved) {
            added.remove(id);
            if (base.contains(id)) removed.add(id);
            return false;
        }
        removed.remove(id);
        if (!base.contains(id)) added.add(id);
        return true;
    }

    static String action(boolean saved) {
        return saved ? "Saved \u2713" : "Add to favourites";
    }

    static void navigation(Button navigation, boolean saved) {
        // Any text beginning with Favourites is reset to exactly Favourites; other texts are left
        // unchanged.
        if (String.valueOf(navigation.getText()).startsWith("Favourites")) {
            navigation.setText("Favourites");
        }
    }
}
