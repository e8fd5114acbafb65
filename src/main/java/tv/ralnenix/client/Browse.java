/*
 * Groups and filters live channels and on-demand titles. Each operation hands a list that is a
 * CatalogueStore to its own counts or filter, and otherwise scans it in order, building
 * insertion-ordered maps or unmodifiable lists. A null or "*" category means all titles, and an
 * empty group or category id is shown as "Ungrouped". titleCounts feeds both category naming and
 * the visibility filter.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Grouping and filtering helpers for channel and title lists. */
final class Browse {
    static final String ALL = "All channels";

    /**
     * Counts keep first-seen order: groups News, Sports, News, "" give {News=2, Sports=1,
     * Ungrouped=1}.
     */
    static Map<String, Integer> groups(List<Playlist.Channel> channels) {
        if (channels instanceof CatalogueStore) return ((CatalogueStore) channels).counts();
        Map<String, Integer> groups = new LinkedHashMap<>();
        for (Playlist.Channel channel : channels) {
            String group = group(channel);
            groups.put(group, groups.containsKey(group) ? groups.get(group) + 1 : 1);
        }
        return Collections.unmodifiableMap(groups);
    }

    static String group(Playlist.Channel channel) {
        return channel.group.isEmpty() ? "Ungrouped" : channel.group;
    }

    static List<Playlist.Channel> channels(List<Playlist.Channel> all, String group) {
        if (all instanceof CatalogueStore) return CatalogueStore.filter(all, group);
        List<Playlist.Channel> selected = new ArrayList<>();
        for (Playlist.Channel channel : all) {
            // Matches against group(), so passing "Ungrouped" selects channels with an empty
            // group; a null group selects all.
            if (group == null || group.equals(group(channel))) selected.add(channel);
        }
        return Collections.unmodifiableList(selected);
    }

    static List<OnDemand.Title> titles(OnDemand.Catalogue all, String category) {
        if (all.titles instanceof CatalogueStore) {
            // "*" is turned into null before the store filter, so both mean every title.
            return CatalogueStore.filter(all.titles,
                    category == null || category.equals("*") ? null : category);
        }
        List<OnDemand.Title> selected = new ArrayList<>();
        for (OnDemand.Title title : all.titles) {
            // Compares the raw category, so an empty id matches titles with no category.
            if (category == null || category.equals("*") || category.equals(title.category)) {
                selected.add(title);
            }
        }
        return Collections.unmodifiableList(selected);
    }

    static String category(OnDemand.Catalogue catalogue, String id) {
        // Order of checks: all, empty, declared name, then "Other category · x9" for an id seen
        // only on titles, else "Category unavailable".
        if (id == null || id.equals("*")) return "All titles";
        if (id.isEmpty()) return "Ungrouped";
        for (OnDemand.Category category : catalogue.categories) {
            if (category.id.equals(id)) return category.name;
        }
        return titleCounts(catalogue).containsKey(id)
                ? "Other category · " + id : "Category unavailable";
    }

    static Map<String, String> categoryNames(OnDemand.Catalogue catalogue) {
        Map<String, String> names = new LinkedHashMap<>();
        for (OnDemand.Category category : catalogue.categories) names.put(category.id, category.name);
        // Declared categories come first; ids that appear only on titles are appended after them
        // with a fallback name.
        for (String id : titleCounts(catalogue).keySet()) {
            if (!names.containsKey(id)) {
                names.put(id, id.isEmpty() ? "Ungrouped" : "Other category · " + id);
            }
        }
        return names;
    }

    static List<OnDemand.Title> visibleTitles(OnDemand.Catalogue catalogue, String category,
            Set<String> hidden) {
        // A hidden specific category yields an empty list instead of its titles.
        if (category != null && !category.equals("*")) return hidden.contains(category)
                ? Collections.<OnDemand.Title>emptyList() : titles(catalogue, category);
        return CategoryVisibility.visible(
                catalogue.titles, titleCounts(catalogue), hidden, title -> title.category);
    }

    static Map<String, Integer> titleCounts(OnDemand.Catalogue catalogue) {
        if (catalogue.titles instanceof CatalogueStore) {
            return ((CatalogueStore) catalogue.titles).counts();
        }
        // Keys are raw category ids, including the empty string, and the map stays mutable, unlike
        // groups().
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (OnDemand.Title title : catalogue.titles) {
            counts.put(title.category, counts.containsKey(title.category)
                    ? counts.get(title.category) + 1 : 1);
        }
        return counts;
    }
}
