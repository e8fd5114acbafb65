/*
 * Turns a title's JSON metadata into display strings: year, runtime, a block of labelled extras
 * and a synopsis. Each value has control and format characters stripped, is trimmed and cut to a
 * length, and is emptied when it reads null or N/A. parse tries sources in order: release dates
 * when the year is unusable, and for runtime first seconds, then an h:mm:ss duration, then a
 * series episode length in minutes. successor separately picks the next episode when the list
 * allows only one answer.
 */
package tv.ralnenix.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Parses title metadata into year, runtime and extra display facts. */
final class DetailFacts {
    final String synopsis, year, runtime, extra;
    final boolean perEpisode;

    DetailFacts(String s, String y, String r, String e, boolean per) {
        synopsis = s; year = y; runtime = r; extra = e; perEpisode = per;
    }

    /**
     * Only string or number values count; objects, arrays, booleans and missing keys give an empty
     * string. Truncation comes after trimming.
     */
    static String clean(JSONObject meta, String key, int max) {
        Object value = meta == null ? null : meta.opt(key);
        if (!(value instanceof String) && !(value instanceof Number)) return "";
        String text = String.valueOf(value).replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
        if (text.equalsIgnoreCase("null") || text.equalsIgnoreCase("N/A")) return "";
        return text.substring(0, Math.min(text.length(), max));
    }

    static DetailFacts parse(JSONObject meta, boolean series) {
        String y = clean(meta, "year", 10);
        // The year must be four digits from 1800 to 2199. Otherwise releasedate, then releaseDate,
        // are tried, and the year of the first valid calendar date is used.
        if (!y.matches("(?:18|19|20|21)[0-9]{2}")) y = "";
        if (y.isEmpty()) {
            for (String key : new String[] { "releasedate", "releaseDate" }) {
                String date = clean(meta, key, 30);
                if (validDate(date)) { y = date.substring(0, 4); break; }
            }
        }
        // Zero means absent or invalid; at most 604800 seconds, one week, is accepted.
        long seconds = positive(clean(meta, "duration_secs", 12), 604800);
        if (seconds == 0) {
            String d = clean(meta, "duration", 30);
            // For example, 1:05:30 gives 3600 + 300 + 30 = 3930 seconds.
            if (d.matches("[0-9]{1,2}:[0-5][0-9]:[0-5][0-9]")) {
                String[] p = d.split(":");
                seconds = Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 +
                    Long.parseLong(p[2]);
            }
        }
        boolean perEpisode = false;
        // For series only, episode_run_time is read as minutes, up to 10080, and perEpisode
        // records that the runtime is per episode.
        if (seconds == 0 && series) {
            long minutes = positive(clean(meta, "episode_run_time", 10), 10080);
            seconds = minutes * 60; perEpisode = minutes > 0;
        }
        String r = "";
        // 45 gives "45 sec", 3930 gives "1 hr 5 min", and 7200 gives "2 hr " trimmed to "2 hr". 90
        // gives "1 min", dropping the spare seconds.
        if (seconds > 0 && seconds <= 604800) {
            if (seconds < 60) r = seconds + " sec";
            else r = (seconds / 3600 > 0 ? seconds / 3600 + " hr " : "") +
                (seconds % 3600 / 60 > 0 ? seconds % 3600 / 60 + " min" : "");
        }
        StringBuilder e = new StringBuilder();
        String[][] labels = { { "genre", "Genre" }, { "cast", "Cast" },
            { "director", "Director" }, { "rating", "Provider rating" } };
        for (String[] item : labels) {
            String value = clean(meta, item[0], 300);
            // A rating that Presentation.usefulRating rejects is left out.
            if (item[0].equals("rating") && !Presentation.usefulRating(value)) continue;
            if (!value.isEmpty()) {
                // Entries are separated by a blank line, for example "Genre: Drama" then "Cast:
                // ...".
                if (e.length() > 0) e.append("\n\n");
                e.append(item[1]).append(": ").append(value);
            }
        }
        return new DetailFacts(clean(meta, "plot", 1200), y, r.trim(),
            e.toString(), perEpisode);
    }

    private static long positive(String value, long max) {
        // Accepts one to nine digits only, so signs, spaces and decimals give 0, as do zero and
        // values above max.
        if (!value.matches("[0-9]{1,9}")) return 0;
        long result = Long.parseLong(value);
        return result > 0 && result <= max ? result : 0;
    }

    private static boolean validDate(String value) {
        if (!value.matches("(?:18|19|20|21)[0-9]{2}-[0-9]{2}-[0-9]{2}")) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Strict parsing rejects dates such as 2023-02-30 that pass the pattern.
        format.setLenient(false);
        try { format.parse(value); return true; } catch (ParseException ignored) {
            return false;
        }
    }

    String summary() {
        // The middle dot appears only when both parts are present: "2021 · 1 hr 5 min", or just
        // "2021".
        return year + ((year.isEmpty() || runtime.isEmpty()) ? "" : " · ") + runtime;
    }

    /**
     * Returns the episode numbered one higher in the same season only if exactly one episode has
     * the current number, its playable id matches the current one, and exactly one playable
     * episode has the next number. For example, current 3 with entries 3 and 4 gives 4, while two
     * entries numbered 4 give null. A non-zero skipped count also gives null.
     */
    static OnDemand.Episode successor(OnDemand.Details details,
            OnDemand.Episode current) {
        if (details == null || current == null || current.playable == null ||
            details.skipped != 0 || !current.number.matches("[0-9]{1,5}")) return null;
        int number = Integer.parseInt(current.number);
        if (number < 1) return null;
        int matching = 0, next = 0; OnDemand.Episode found = null; boolean exact = false;
        for (OnDemand.Episode e : details.episodes) {
            if (!e.season.equals(current.season)) continue;
            // Any non-numeric episode number in the season makes the whole lookup return null
            // rather than being skipped.
            if (!e.number.matches("[0-9]{1,5}")) return null;
            int n = Integer.parseInt(e.number);
            if (n == number) {
                matching++;
                if (e.playable != null && e.playable.id.equals(current.playable.id))
                    exact = true;
            }
            if (n == number + 1) { next++; found = e; }
        }
        return exact && matching == 1 && next == 1 && found.playable != null ? found : null;
    }
}
