/*
 * Holds the category picker's rows and filters them by the words of a query, keeping list order.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The category picker's rows and its search filter. */
final class CategoryOptions {
    static final class Entry {
        /** The id handed back on choice; count is below 0 when unknown. */
        final String id, name; final int count;
        Entry(String id, String name, int count) { this.id = id; this.name = name; this.count = count; }
    }

    /** Entries whose name holds every word of the query, in order of the list; an empty query keeps them all. */
    static List<Entry> filter(List<Entry> entries, String query) {
        // trim before split means no empty leading word; a blank query splits to one empty word,
        // which every name contains, so all entries stay. For example "bbc  news" gives the words
        // bbc and news.
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries) {
            String name = entry.name.toLowerCase(Locale.ROOT);
            boolean all = true;
            // Matching is by substring and case-blind, so "new" also matches "Newsround".
            for (String word : words) if (!name.contains(word)) { all = false; break; }
            if (all) out.add(entry);
        }
        return out;
    }

    /** A null selection is the "All" entry, whose id is null too. */
    static boolean selected(Entry entry, String selected) {
        // Equality of ids, with null meaning All on both sides.
        return selected == null ? entry.id == null : selected.equals(entry.id);
    }
}
