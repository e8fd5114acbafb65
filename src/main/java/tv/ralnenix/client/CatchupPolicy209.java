/*
 * Turns a live stream URL into a guide request and a catch-up replay URL, and filters a provider's
 * JSON guide down to programmes that can still be replayed. Source is built first from the live
 * URL, and guide() gives the request whose response body goes to parse(). parse() reads each row's
 * times with time() and localStart() and keeps a row only if available() accepts it. A Programme
 * taken from that list is handed back to Source.replay(), which runs available() again with the
 * same window and clock and uses minutes() for the length segment.
 */
package tv.ralnenix.client;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatchupPolicy209 {
    /**
     * One day in milliseconds; it caps programme length and scales the catch-up window in
     * available().
     */
    static final long DAY = 86400000L;

    /**
     * Holds the pieces split out of a live URL; the constructor throws IllegalArgumentException
     * unless the URL has the expected shape.
     */
    static final class Source {
        final String base, user, password, id;
        Source(String url) throws Exception {
            URI u = new URI(url);
            // The last "/live/" is used, so a base path that itself contains "/live/" still splits
            // at the final one.
            String path = u.getRawPath(), needle = "/live/"; int at = path.lastIndexOf(needle);
            boolean supported = "https".equals(u.getScheme()) || "http".equals(u.getScheme());
            // Rejects any scheme other than http or https, a missing host, user info, a query, a
            // fragment, or a path without "/live/".
            if (!supported || u.getHost() == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || at < 0) throw new IllegalArgumentException();
            String[] parts = path.substring(at + needle.length()).split("/", -1);
            // Exactly three segments must follow "/live/": a non-empty user, a non-empty password,
            // and a numeric id of 1 to 18 digits with no leading zero, ending in .ts or .m3u8.
            if (parts.length != 3 || parts[0].length() == 0 || parts[1].length() == 0 || !parts[2].matches("[1-9][0-9]{0,17}\\.(ts|m3u8)")) throw new IllegalArgumentException();
            base = u.getScheme() + "://" + u.getRawAuthority() + path.substring(0, at); user = parts[0]; password = parts[1]; id = parts[2].substring(0, parts[2].lastIndexOf('.'));
        }
        /**
         * Asks for this stream's guide from prevDays back and none ahead; user and password pass
         * through query(), while the id is already plain digits.
         */
        String guide(int prevDays) { return base + "/player_api.php?username=" + query(user) + "&password=" + query(password) + "&action=get_simple_data_table&stream_id=" + id + "&prev_days=" + prevDays + "&next_days=0"; }
        /**
         * Escapes the raw path characters that carry meaning in a query; existing %XX escapes stay valid.
         */
        private static String query(String raw) { return raw.replace("+", "%2B").replace("&", "%26").replace("=", "%3D"); }
        /**
         * Throws unless available() passes. It prefers the provider's own local start text, and
         * only when that is empty formats the epoch start in the given zone, which must be a
         * listed TimeZone ID. The result has the form
         * base/timeshift/user/password/minutes/start/id.ts.
         */
        String replay(Programme p, int window, long now, String zone) {
            if (!available(p, window, now)) throw new IllegalArgumentException("This programme is no longer available.");
            String local = p.localStart;
            if (local.length() == 0) {
                if (!validZone(zone)) throw new IllegalArgumentException("Provider programme time is unavailable.");
                // This pattern gives the same yyyy-MM-dd:HH-mm form that localStart() builds, so
                // both paths yield the same segment.
                java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
                out.setTimeZone(TimeZone.getTimeZone(zone));
                local = out.format(new Date(p.start));
            }
            return base + "/timeshift/" + user + "/" + password + "/" + minutes(p) + "/" + local + "/" + id + ".ts";
        }
    }

    static final class Programme {
        /**
         * start and end are epoch milliseconds; an empty localStart means the provider gave no
         * usable local start time.
         */
        final String title, description, localStart; final long start, end; final boolean archive;
        Programme(String title, String description, long start, long end, boolean archive, String localStart) {
            this.title = title; this.description = description; this.start = start; this.end = end; this.archive = archive; this.localStart = localStart;
        }
    }

    /**
     * Requires the archive flag, a window of 1 to 31 days, a positive start, an end after the
     * start, a length of at most one day, and an end at least one minute before now. The start,
     * floored to the minute, must be no older than window days. With window 7, a floored start of
     * exactly now minus 7 days passes; one millisecond earlier fails.
     */
    static boolean available(Programme p, int window, long now) {
        return p != null && p.archive && window > 0 && window <= 31 && p.start > 0 && p.end > p.start && p.end - p.start <= DAY && p.end <= now - 60000L && p.start / 60000L * 60000L >= now - window * DAY;
    }
    /**
     * Whole minutes from the minute-floored start to the end, rounded up. For a start at 10:00:30
     * and an end at 10:30:10, the floored start is 10:00:00 and the span is 1,810,000 ms; adding
     * 59,999 and dividing by 60,000 gives 31.
     */
    static int minutes(Programme p) { return (int) ((p.end - p.start / 60000L * 60000L + 59999L) / 60000L); }
    /**
     * Accepts only exact IDs from getAvailableIDs, so null or unknown names give false instead of
     * letting TimeZone fall back to GMT.
     */
    static boolean validZone(String zone) { return zone != null && java.util.Arrays.asList(TimeZone.getAvailableIDs()).contains(zone); }
    /**
     * Returns epoch milliseconds, or -1 when the text matches none of the three forms or fails to
     * parse.
     */
    static long time(String text, String zone) {
        long value = -1L;
        try {
            // Values with 9 to 13 digits that are below 100000000000 count as seconds, so
            // "123456789" becomes 123456789000.
            if (text.matches("[0-9]{9,13}")) { value = Long.parseLong(text); if (value < 100000000000L) value *= 1000L; }
            else if (text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(Z|[+-][0-9]{2}:[0-9]{2})")) {
                // SimpleDateFormat's Z pattern wants +hhmm, so a trailing "Z" becomes "+0000" and
                // "+02:00" loses its colon to become "+0200".
                String iso = text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+0000" : text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
                // Non-lenient parsing makes out-of-range fields such as month 13 throw, which
                // leaves -1.
                java.text.SimpleDateFormat d = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US); d.setLenient(false); value = d.parse(iso).getTime();
            }
            else if (text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}") && validZone(zone)) {
                java.text.SimpleDateFormat d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); d.setLenient(false); d.setTimeZone(TimeZone.getTimeZone(zone)); value = d.parse(text).getTime();
            }
        } catch (Exception e) { }
        return value;
    }
    /**
     * Reformats "yyyy-MM-dd HH:mm:ss" as "yyyy-MM-dd:HH-mm", keeping the provider's wall-clock
     * digits. time(start, "UTC") rejects impossible calendar values, and any rejected text gives
     * "", which replay() treats as absent.
     */
    static String localStart(String start) {
        if (!start.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}") || time(start, "UTC") < 0) return "";
        return start.substring(0, 10) + ":" + start.substring(11, 16).replace(':', '-');
    }

    /**
     * Rejects a null body, a body over 2 MiB, a missing epg_listings array, or more than 10000
     * rows. It skips non-object rows and rows whose trimmed title is empty or over 4096
     * characters, keeps only rows that available() accepts, and drops later rows with the same
     * start and end pair.
     */
    static List<Programme> parse(byte[] body, String zone, int window, long now) throws Exception {
        if (body == null || body.length > 1024 * 1024 * 2) throw new IllegalArgumentException("Guide response is too large.");
        JSONArray rows = new JSONObject(new String(body, "UTF-8")).optJSONArray("epg_listings");
        if (rows == null || rows.length() > 10000) throw new IllegalArgumentException("Programme guide unavailable.");
        List<Programme> out = new ArrayList<Programme>(); java.util.Set<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i); if (r == null) continue;
            // The start comes from start_timestamp and the end from stop_timestamp, then
            // end_timestamp; the next line falls back to the plain start and end fields.
            long s = time(r.optString("start_timestamp", ""), zone), e = time(r.optString("stop_timestamp", ""), zone); if (e < 0) e = time(r.optString("end_timestamp", ""), zone);
            if (s < 0) s = time(r.optString("start", ""), zone); if (e < 0) e = time(r.optString("end", ""), zone);
            String title = r.optString("title", "").trim(); if (title.length() == 0 || title.length() > 4096) continue;
            // has_archive counts when it is 1 or boolean true. localStart is taken from the raw
            // "start" text, not from the timestamps.
            Programme p = new Programme(title, r.optString("description", ""), s, e, r.optInt("has_archive", 0) == 1 || r.optBoolean("has_archive", false), localStart(r.optString("start", "")));
            // Because && short-circuits, a rejected row never enters seen, so a later row with the
            // same times can still be kept.
            if (available(p, window, now) && seen.add(s + ":" + e)) out.add(p);
        }
        // Newest start first; Collections.sort is stable, so programmes with equal starts keep
        // their guide order.
        Collections.sort(out, new Comparator<Programme>() { public int compare(Programme a, Programme b) { return a.start == b.start ? 0 : a.start < b.start ? 1 : -1; } });
        return out;
    }

}
