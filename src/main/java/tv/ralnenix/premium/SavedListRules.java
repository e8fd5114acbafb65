/*
 * Normalises saved-list entries: kind maps any source type onto Movies, Series or Live TV, and
 * accepts and key take those exact strings for filtering and identity.
 */
package tv.ralnenix.premium;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class SavedListRules {
    private SavedListRules() {
    }
    public static String kind(String value) {
        if ("tv".equals(value) || "Series".equals(value) || "Episode".equals(value)) return "Series";
        if ("Live TV".equals(value)) return "Live TV";
        return "Movies";
    }
    /**
     * Filter 0 accepts everything and 1 to 3 accept one kind each; any other value accepts
     * nothing.
     */
    public static boolean accepts(int filter, String kind) {
        return filter == 0
                || (filter == 1 && "Movies".equals(kind))
                || (filter == 2 && "Series".equals(kind))
                || (filter == 3 && "Live TV".equals(kind));
    }
    public static String key(String provider, String kind, String id) {
        return provider + ':' + kind + ':' + id;
    }
    public static String poster(String path) {
        // Returns an empty string unless the path has a single leading slash and no "..", query or
        // fragment.
        if (path == null || !path.startsWith("/") || path.startsWith("//")
                || path.contains("..") || path.contains("?") || path.contains("#")) return "";
        return "https://image.tmdb.org/t/p/w342" + path;
    }
    /**
     * Keeps the first item per key in input order; keys a,b,a over items x,y,z give x,y.
     */
    public static <T> List<T> unique(List<T> items, List<String> keys) {
        LinkedHashMap<String, T> result = new LinkedHashMap<String, T>();
        for (int index = 0; index < items.size(); index++)
            if (!result.containsKey(keys.get(index))) result.put(keys.get(index), items.get(index));
        return new ArrayList<T>(result.values());
    }
}
