/*
 * Checks and converts values around Watchmode data: two-letter country codes, title types and
 * their Movie or Series label, https links, offer type names and user messages for HTTP error
 * statuses.
 */
package tv.ralnenix.premium;

import java.net.URI;
import java.util.Locale;

public final class WatchmodeRules {
    public static String country(String value) {
        // Locale.US keeps uppercasing independent of the device locale; " us " gives "US", while
        // null or "USA" gives an empty string.
        String code = value == null ? "" : value.trim().toUpperCase(Locale.US);
        return code.matches("[A-Z]{2}") ? code : "";
    }

    public static boolean titleType(String kind) {
        return "movie".equals(kind) || "tv_series".equals(kind)
                || "tv_miniseries".equals(kind) || "tv_special".equals(kind)
                || "tv_movie".equals(kind);
    }

    public static String kind(String kind) {
        // "tv_series" gives Series, while "tv_movie", "movie" and null give Movie.
        return kind != null && kind.startsWith("tv_") && !kind.equals("tv_movie") ? "Series" : "Movie";
    }

    /**
     * Accepts only https links with a host and no user info; null or unparseable input returns
     * false.
     */
    public static boolean web(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String offer(String type) {
        if ("sub".equals(type)) return "Subscription";
        if ("rent".equals(type)) return "Rent";
        if ("buy".equals(type)) return "Buy";
        if ("free".equals(type)) return "Free";
        if ("tve".equals(type)) return "TV provider";
        // Unknown or null types fall back to a generic label.
        return "Provider";
    }

    public static String error(int status) {
        if (status == 401)
            return "Watchmode rejected the API key. Check it in Setup.";
        if (status == 403)
            return "Access is unavailable for this key or country. Check your Watchmode plan and Setup.";
        if (status == 429)
            return "Watchmode's request limit has been reached. Try again later.";
        if (status == 404)
            return "No availability was found for this title.";
        // Every other status, including server errors, gets the generic message.
        return "Watchmode is unavailable. Please try again.";
    }
}
