/*
 * path rewrites only discover queries: it parses the query into an ordered map, forces adult,
 * language and date limits, adds optional filters from Options and rebuilds the query. clean
 * filters a results payload for discover and search paths into a copy. Both take today as
 * yyyy-MM-dd and return their input unchanged on any failure.
 */
package tv.ralnenix.premium;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adjusts discover queries for UK listings and filters their results. */
public final class CatalogueRules {
    /**
     * path clamps cinemaDays to 14 through 60, caps minimumRating at 9 and clamps minimumVotes to
     * 0 through 1000; hideMissingArtwork is read only by clean.
     */
    public static final class Options {
        public double minimumRating = 0; public int minimumVotes = 0; public int cinemaDays = 42; public boolean englishOnly = false; public boolean hideMissingArtwork = true;
    }

    /** Today's date in London, as yyyy-MM-dd. */
    static String today() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setTimeZone(TimeZone.getTimeZone("Europe/London")); return f.format(new Date()); }

    private static LinkedHashMap<String,String> query(String path) throws Exception {
        // Each pair splits on its first equals sign, so a bare key gets an empty value; a repeated
        // key keeps its last value at its first position.
        LinkedHashMap<String,String> out = new LinkedHashMap<String,String>(); int mark = path.indexOf('?'); if (mark < 0) return out;
        for (String item : path.substring(mark + 1).split("&")) { String[] pair = item.split("=", 2); out.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : ""); }
        return out;
    }
    private static String encode(String base, LinkedHashMap<String,String> values) throws Exception {
        // The first pair gets a question mark and later ones an ampersand; URLEncoder turns spaces
        // into plus signs and the pipe into %7C.
        StringBuilder out = new StringBuilder(base); for (Map.Entry<String,String> e : values.entrySet()) out.append(out.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        return out.toString();
    }
    public static String path(String raw, Options o, String today) {
        try {
            if (raw == null || !(raw.startsWith("discover/movie?") || raw.startsWith("discover/tv?"))) return raw;
            // A movie query that already names a release type is treated as a cinema listing and
            // gets a recent release window instead of a released-by-today cap.
            LinkedHashMap<String,String> p = query(raw); boolean movie = raw.startsWith("discover/movie?"); boolean cinema = movie && p.containsKey("with_release_type");
            p.put("include_adult", "false"); p.put("language", "en-GB"); if (movie) p.put("include_video", "false");
            if (cinema) {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US); parser.setLenient(false); parser.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                Date end = parser.parse(today); Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"), Locale.US); start.setTime(end);
                // Example: a cinemaDays of 90 clamps to 60, so the window runs from 60 days before
                // today through today; 5 becomes 14.
                int window = Math.max(14, Math.min(60, o.cinemaDays)); start.add(Calendar.DATE, -window);
                p.put("release_date.gte", parser.format(start.getTime())); p.put("release_date.lte", today); p.put("with_release_type", "3|2");
                if (!p.containsKey("region")) p.put("region", "GB");
            } else p.put(movie ? "primary_release_date.lte" : "first_air_date.lte", today);
            if (o.minimumRating > 0) p.put("vote_average.gte", String.format(Locale.US, "%.1f", Math.min(9d, o.minimumRating)));
            // With no vote floor set, popularity-sorted non-cinema queries still get a floor of
            // 10; otherwise any vote_count.gte already in the query is left as is.
            int votes = Math.max(0, Math.min(1000, o.minimumVotes)); if (votes > 0) p.put("vote_count.gte", String.valueOf(votes)); else if (!cinema && "popularity.desc".equals(p.get("sort_by"))) p.put("vote_count.gte", "10");
            if (o.englishOnly) p.put("with_original_language", "en");
            return encode(raw.substring(0, raw.indexOf('?')), p);
        } catch (Exception ignored) { return raw; }
    }
    /**
     * Requires the exact yyyy-MM-dd shape and a strict parse that formats back to the same text,
     * so a month of 13 or a day past month end fails.
     */
    private static boolean validDate(String value) { try { if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) return false; SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setLenient(false); return value.equals(f.format(f.parse(value))); } catch (Exception e) { return false; } }
    public static JSONObject clean(JSONObject source, String path, Options o, String today) {
        if (source == null || path == null) return source; boolean discover = path.startsWith("discover/movie?") || path.startsWith("discover/tv?");
        boolean search = path.startsWith("search/movie?") || path.startsWith("search/tv?");
        if (!discover && !search) return source; JSONArray raw = source.optJSONArray("results"); if (raw == null) return source;
        // Works on a copy made by reparsing the source text; ids must be positive decimals without
        // a leading zero, and the first item with a given id wins.
        try { JSONObject out = new JSONObject(source.toString()); JSONArray array = new JSONArray(); HashSet<String> seen = new HashSet<String>();
            boolean tv = path.startsWith("discover/tv?") || path.startsWith("search/tv?"); boolean premieres = path.contains("with_release_type=");
            for (int i = 0; i < raw.length(); i++) { JSONObject item = raw.optJSONObject(i); if (item == null || item.optBoolean("adult", false)) continue;
                String id = item.optString("id", ""); String title = item.optString(tv ? "name" : "title", "").trim(); if (!id.matches("[1-9][0-9]*") || title.length() == 0 || seen.contains(id)) continue;
                if (discover) { if (o.hideMissingArtwork && item.optString("poster_path", "").trim().length() == 0) continue;
                    // Dates compare as strings because yyyy-MM-dd sorts in date order;
                    // release-type queries skip this so upcoming premieres stay.
                    if (!premieres) { String released = item.optString(tv ? "first_air_date" : "release_date", ""); if (!validDate(released) || released.compareTo(today) > 0) continue; }
                }
                seen.add(id); array.put(item);
            } out.put("results", array); return out;
        } catch (Exception e) { return source; }
    }
}
