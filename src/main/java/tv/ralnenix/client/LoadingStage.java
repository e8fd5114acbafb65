/*
 * Maps status text to stage index 2, 1, 0 or -1, checking series before movie before live,
 * ignoring case.
 */
package tv.ralnenix.client;

import java.util.Locale;

final class LoadingStage {
    static int from(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.contains("series"))
            return 2;
        if (lower.contains("movie"))
            return 1;
        if (lower.contains("live"))
            return 0;
        return -1;
    }
}
