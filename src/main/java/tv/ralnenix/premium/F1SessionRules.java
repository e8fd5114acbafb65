/*
 * Stateless helpers that turn ISO-8601 timestamps into epoch milliseconds, decide whether a
 * session is in progress, pick one session from a list, and gate polling for F1SessionFollow.
 * choose builds on active, and both build on time.
 */
package tv.ralnenix.premium;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class F1SessionRules {
    /**
     * Reads the first 19 characters as UTC seconds, then an optional fraction and an optional
     * offset; null, short or unparsable input yields 0, which callers treat as missing. For
     * example, a suffix ".5+02:00" adds 500 ms and then subtracts 7,200,000 ms.
     */
    public static long time(String iso) {
        try {
            if (iso == null || iso.length() < 19) return 0L;
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            long value = parser.parse(iso.substring(0, 19)).getTime();
            String rest = iso.substring(19);
            if (rest.startsWith(".")) {
                // The fraction is padded with zeros and cut to three digits, so ".5" adds 500 ms,
                // ".123456" adds 123 and a bare "." adds 0.
                int end = 1;
                while (end < rest.length() && Character.isDigit(rest.charAt(end))) end++;
                String digits = rest.substring(1, end) + "000";
                value += Integer.parseInt(digits.substring(0, 3));
                rest = rest.substring(end);
            }
            // Accepts ±hh:mm or ±hhmm; any other suffix, such as "Z", adds no offset and leaves
            // the value in UTC.
            if (rest.matches("[+-][0-9]{2}:?[0-9]{2}")) {
                String zone = rest.replace(":", "");
                long offset = ((Integer.parseInt(zone.substring(1, 3)) * 60)
                        + Integer.parseInt(zone.substring(3, 5))) * 60000L;
                // A positive offset means local time is ahead of UTC, so it is subtracted to reach
                // UTC.
                value += zone.charAt(0) == '+' ? -offset : offset;
            }
            return value;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Cancelled sessions, an unparsable start, or an end before the start (including an unparsable
     * end, which reads as 0) make it false. A session running 14:00 to 15:00 still counts at 15:09
     * but not at 15:11.
     */
    public static boolean active(JSONObject session, long now) {
        long start = time(session.optString("date_start"));
        long end = time(session.optString("date_end"));
        // A session still counts as active for ten minutes after its end time.
        return !session.optBoolean("is_cancelled")
                && start > 0L
                && end >= start
                && now >= start
                && now <= end + 10L * 60L * 1000L;
    }

    public static JSONObject choose(JSONArray sessions) {
        return choose(sessions, System.currentTimeMillis());
    }

    /**
     * Skips null items, keys of 0 or less, cancelled sessions and unparsable starts. Strict
     * comparisons keep the earlier array item on equal start times. An empty array or one with no
     * usable item returns null.
     */
    public static JSONObject choose(JSONArray sessions, long now) {
        JSONObject active = null;
        JSONObject recent = null;
        JSONObject upcoming = null;
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject item = sessions.optJSONObject(index);
            if (item == null || item.optInt("session_key") <= 0 || item.optBoolean("is_cancelled")) {
                continue;
            }
            long start = time(item.optString("date_start"));
            if (start <= 0L) continue;
            if (active(item, now)
                    && (active == null
                    || start > time(active.optString("date_start")))) active = item;
            if (start <= now
                    && (recent == null
                    || start > time(recent.optString("date_start")))) recent = item;
            if (start > now
                    && (upcoming == null
                    || start < time(upcoming.optString("date_start")))) upcoming = item;
        }
        // Prefer the active session, then the most recently started one, then the next upcoming one.
        return active != null ? active : (recent != null ? recent : upcoming);
    }

    /**
     * True only when the view is neither archived nor replaying, is visible, and no fetch is
     * running.
     */
    public static boolean follow(boolean archive, boolean replay, boolean visible, boolean busy) {
        return !archive && !replay && visible && !busy;
    }
}
