/*
 * Pure sizing and status rules with no view access.
 */
package tv.ralnenix.premium;

import java.util.Locale;

public final class PolishRules {
    public static int columns(int widthDp) {
        if (widthDp >= 700) {
            return 5;
        }
        if (widthDp >= 540) {
            return 4;
        }
        if (widthDp >= 312) {
            return 3;
        }
        return 2;
    }

    public static int cardWidth(int pageWidth, int margin, int gap, float scale) {
        // Scale, floored at 0.1, turns pixels to dp for columns(): 1920 px at scale 2 is 960 dp, 5
        // columns, so margin 48 and gap 24 give (1920 − 96 − 96) / 5 = 345, never below 1.
        int columns = columns(Math.round(pageWidth / Math.max(.1f, scale)));
        return Math.max(1, (pageWidth - margin * 2 - gap * (columns - 1)) / columns);
    }

    public static int dotCount(int pages) {
        return Math.min(7, Math.max(0, pages));
    }

    public static int dotStart(int pages, int current) {
        // Window of at most 7 dots starting 3 before current, clamped to 0..pages−7: 20 pages at
        // 10 start at 7.
        return Math.max(0, Math.min(Math.max(0, pages - dotCount(pages)),
                current - 3));
    }

    public static boolean failed(String status, boolean loading) {
        if (loading || status == null) {
            return false;
        }
        String s = status.toLowerCase(Locale.ROOT);
        return s.contains("could not") || s.contains("unable to")
                || s.contains("unavailable") || s.contains("failed")
                || s.contains("timed out") || s.startsWith("error");
    }

    public static boolean takeSearchFocus(boolean hasSearch, boolean openSearch) {
        return hasSearch && openSearch;
    }
}
