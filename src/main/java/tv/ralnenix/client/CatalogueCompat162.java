/*
 * Decides from a row's stream type whether it is a movie, trimming and lower-casing first, so "
 * Movie " passes and "Series" does not.
 */
package tv.ralnenix.client;

import java.util.Locale;

/** Provider VOD stream types that count as movies. */
final class CatalogueCompat162 {
    /**
     * "movie" in any case and spacing, and a type the provider left empty or null ("null" is what
     * optString gives for JSON null). "series" or "live" rows in a movie list are refused.
     */
    static boolean movieType(String streamType) {
        String type = streamType == null ? "" : streamType.trim().toLowerCase(Locale.ROOT);
        return type.equals("movie") || type.isEmpty() || type.equals("null");
    }
}
