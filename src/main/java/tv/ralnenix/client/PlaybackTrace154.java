/*
 * Keeps a rolling text log of playback events in a private SharedPreferences file: record appends
 * a line, read returns the log under a heading, and clear empties the file. All three catch
 * Throwable, so callers never see a failure.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class PlaybackTrace154 {
    private static final String PREFERENCES = "rival_playback154";
    private static final String EVENTS = "events";
    private static final int MAX_CHARS = 4096;

    /**
     * Synchronized so two concurrent records cannot both read the same old log and lose one
     * append; read and clear do not take this lock.
     */
    public static synchronized void record(Context context, String event) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String events = preferences.getString(EVENTS, "");
            // Trims before appending, so the stored text can exceed 4096 chars by one entry and
            // may start mid-line; e.g. a 5000-char log keeps its last 4096 chars.
            if (events.length() > MAX_CHARS) events = events.substring(events.length() - MAX_CHARS);
            // Each line is milliseconds since boot, a space, the event text and a newline.
            events += SystemClock.elapsedRealtime() + " " + event + "\n";
            preferences.edit().putString(EVENTS, events).apply();
        } catch (Throwable ignored) {
        }
    }

    public static String read(Context context) {
        try {
            return "\nPLAYBACK HANDOFF (v154)\n".concat(context
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(EVENTS, ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void clear(Context context) {
        try {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .clear().apply();
        } catch (Throwable ignored) {
        }
    }
}
