/*
 * Static helpers that set the back-off between guide fetch attempts and decide, by reading fields
 * reflectively, whether a held schedule is still fresh and useful.
 */
package tv.ralnenix.client;

import java.lang.reflect.Field;
import java.util.List;

/** Cache and retry policy for guide schedules. */
public final class GuidePolicy126 {
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o);
    }

    /**
     * Subtraction binds tighter than the shift, giving 15 s × 2^(attempt−1): attempt 1 or less
     * gives 15 s, 5 gives 240 s, and 6 or more gives 480 s, capped at 300 s.
     */
    public static long retryDelay(int attempt) {
        return Math.min(300_000L, 15_000L << Math.max(1, Math.min(attempt, 6)) - 1);
    }

    public static boolean usable(Object guide, long now) {
        if (guide == null) return false;
        try {
            long fetched = ((Long) field(guide, "fetched")).longValue();
            // Usable means fetched within the last six hours and not in the future, with at least
            // one well-formed programme that has not ended and starts within 24 hours.
            if (now < fetched || now - fetched > 6L * 60L * 60L * 1000L) return false;
            for (Object p : (List<?>) field(guide, "programmes")) {
                long s = ((Long) field(p, "start")).longValue();
                long e = ((Long) field(p, "end")).longValue();
                if (s < e && e > now && s <= now + 24L * 60L * 60L * 1000L) return true;
            }
        } catch (Exception ignored) { return false; }
        return false;
    }
}
