package tv.ralnenix.client.premium;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Android-independent decisions. */
final class PremiumPolicy {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /** Strips combining marks, lowercases and trims; null becomes empty. */
    static String normalize(String text) {
        // NFD splits accented letters into a base letter plus combining marks, so "É" becomes "e"
        // once the marks are removed. Locale.ROOT keeps lowercasing independent of the device
        // locale.
        String composed = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD);
        return MARKS.matcher(composed).replaceAll("").toLowerCase(Locale.ROOT).trim();
    }

    /** Timeouts, rate limits, server errors and the two listed failures without a status are retryable. */
    static boolean retryable(int errorKind, int code) {
        // A code of 0 means no HTTP status. Other 4xx codes are never retried.
        return code == 408 || code == 429 || (code >= 500 && code <= 599)
                || (code == 0 && (errorKind == 2001 || errorKind == 2002));
    }

    /** Allows fewer than two attempts, only after ten seconds and when both flags hold. */
    static boolean mayRetry(int attempts, long elapsedMillis,
                            boolean online, boolean cinemasVisible) {
        // Attempts 0 and 1 pass; exactly 10000 ms already qualifies.
        return attempts < 2 && elapsedMillis >= 10000L && online && cinemasVisible;
    }

    /** Returns 1 when the second season/episode pair directly follows the first, else 0. */
    static int nextEpisode(int season, int episode, int nextSeason, int nextEpisode) {
        // From (2, 5), (2, 6) and (3, 1) give 1, while (3, 2) gives 0.
        return (nextSeason == season && nextEpisode == episode + 1)
                || (nextSeason == season + 1 && nextEpisode == 1) ? 1 : 0;
    }
}
