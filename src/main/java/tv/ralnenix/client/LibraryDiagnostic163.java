/*
 * Builds a plain-text report of library refresh state for display. It first adds the playback
 * trace to importText, then reads Session statics and private activity fields by name. It appends
 * the stored startup events, the text of ReliabilityDiagnostics, and the completed import stages.
 * The provider is reported only as present or none. If any lookup fails, it falls back to a short
 * notice followed by importText.
 */
package tv.ralnenix.client;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.Future;

/** Presents current refresh evidence without reading provider credentials. */
public final class LibraryDiagnostic163 {
    /**
     * Passing a null object reads a static field.
     */
    static Object field(Class<?> c, Object o, String n) throws Exception {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }
    static Object get(Object o, String n) throws Exception {return field(o.getClass(), o, n);}
    /**
     * Returns one of three words: "yes" for Boolean TRUE, "no" for anything else including null,
     * and "unavailable" if the read throws.
     */
    static String flag(Object o, String n) {
        try {return Boolean.TRUE.equals(get(o, n)) ? "yes" : "no";}
        catch (Exception e) {return "unavailable";}
    }

    /**
     * The order of checks decides overlapping phrases. "Loading movies and series" stops at the
     * fourth check and never reaches "series" or "movie". "Saving series" maps to "saving library"
     * because the saving check comes earlier.
     */
    static String phase(Object v) {
        if (v == null) return "none";
        String s = String.valueOf(v).toLowerCase(Locale.ROOT);
        if (s.contains("account")) return "account check";
        if (s.contains("saving")) return "saving library";
        if (s.contains("finishing")) return "finishing library";
        if (s.contains("movies and series")) return "movies and series";
        if (s.contains("series")) return "series";
        if (s.contains("movie")) return "movies";
        if (s.contains("channel") || s.contains("live")) return "live TV";
        return "other stage";
    }

    /**
     * Cancellation is tested first because a cancelled Future also reports isDone.
     */
    static String task(Object v) {
        if (!(v instanceof Future)) return "none";
        Future<?> f = (Future<?>) v;
        return f.isCancelled() ? "cancelled" : f.isDone() ? "finished" : "pending";
    }

    public static String text(Activity a, String importText) {
        // The trace is added before the try, so the fallback text includes it too.
        importText += PlaybackTrace154.read(a);
        try {
            Class<?> s = Class.forName("tv.ralnenix.client.Session");
            Object provider = field(s, null, "provider");
            Object auto = field(s, null, "autoRefresh");
            StringBuilder t = new StringBuilder("LIBRARY STATE (at opening)\n");
            t.append("provider=").append(provider != null ? "present" : "none")
                    .append(" busy=").append(flag(a, "busy"))
                    .append(" background=").append(flag(a, "backgroundRefreshing"));
            t.append("\ntask=").append(task(get(a, "providerTask")))
                    .append(" phase=").append(phase(get(a, "cachePhase")));
            t.append("\nrefresh_owner=").append(get(a, "refreshingOwner") != null ? "present" : "none")
                    .append(" startup_dialog=").append(get(a, "startupProgress") == null ? "none" : "present");
            t.append("\nstartup_attempt=").append(flag(a, "startupAttempt"))
                    .append(" playback=").append(Boolean.TRUE.equals(field(s, null, "playbackActive")) ? "yes" : "no");
            t.append("\nauto_running=").append(flag(auto, "running"))
                    .append(" attempted=").append(flag(auto, "attempted"))
                    .append(" owner_matches=").append(get(auto, "owner") == provider ? "yes" : "no");
            Object notice = get(a, "refreshNotice");
            // Only the exact string "Library updated" counts as success; any other non-null notice
            // is reported as failure or cancellation.
            t.append("\nrefresh_result=").append(notice == null ? "none" : "Library updated".equals(notice) ? "updated" : "failure or cancellation");
            t.append("\n\nRECENT STARTUP EVENTS\n").append(a.getSharedPreferences("local_support_trace", Activity.MODE_PRIVATE).getString("events", "none"));
            Class<?> diag = Class.forName("tv.ralnenix.client.ReliabilityDiagnostics");
            Method m = diag.getDeclaredMethod("text");
            m.setAccessible(true);
            // The static text method is invoked with a null receiver.
            t.append(m.invoke(null));
            t.append("\n\nCOMPLETED IMPORT STAGES\n").append(importText);
            return t.toString();
        } catch (Exception ignored) {
            return "Live refresh state unavailable\n\n" + importText;
        }
    }
}
