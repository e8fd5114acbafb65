/*
 * Builds the TMDB discover query for recent theatrical films. It parses the given day, steps back
 * 42 days and puts both bounds into a GB-region query sorted by popularity.
 */
package tv.ralnenix.client.online;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The TMDB discover path for films now in cinemas: theatrical releases of the last six weeks, most popular first. */
final class CinemaWindow {
    /**
     * The window ends today and starts 42 days earlier in London time, the default of Content
     * preferences; region=GB is the one the caller swaps for US. "2026-03-10" gives 2026-01-27.
     */
    static String path(int page, String today) {
        try {
            // Lenient parsing is off, so a day such as 2026-02-30 throws instead of rolling into
            // March, and the caller gets IllegalArgumentException.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US); day.setLenient(false); day.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"), Locale.US); start.setTime(day.parse(today)); start.add(Calendar.DATE, -42);
            // The upper bound is the caller's string unchanged, and the lower bound is
            // reformatted; 3%7C2 is the URL-encoded list "3|2".
            return "discover/movie?include_adult=false&include_video=false&language=en-GB&page=" + page + "&region=GB&release_date.gte=" + day.format(start.getTime())
                    + "&release_date.lte=" + today + "&with_release_type=3%7C2&sort_by=popularity.desc";
        } catch (java.text.ParseException e) { throw new IllegalArgumentException("Invalid date " + today); }
    }
}
