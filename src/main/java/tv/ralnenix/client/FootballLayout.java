/*
 * Turns font scale, screen width and a query's date into widths and display strings for the
 * football panel, without touching any view.
 */
package tv.ralnenix.client;

import java.util.Date;
import java.util.Locale;

/** Pure layout and wording decisions for the read-only football panel. */
final class FootballLayout {
    static boolean compactDate(int widthDp, float fontScale) {
        // Compact when narrower than 360dp or when text is enlarged beyond 125%; for example,
        // 400dp at scale 1.3 is compact.
        return widthDp < 360 || fontScale > 1.25f;
    }
    static int scoreWidth(float fontScale) {
        // Scale is floored at 1 and the result at 48, so scale 0.85 gives 48 and scale 1.5 gives
        // 60.
        return Math.max(48, (int) Math.ceil(Math.max(1, fontScale) * 40));
    }
    static int dateArrowWidth(float fontScale) {
        return Math.max(48, (int) Math.ceil(Math.max(1, fontScale) * 32));
    }
    static String day(FootballModel.Query query, Locale locale) {
        return FootballModel.format("EEE, d MMM", query.zone, locale)
                .format(new Date(FootballModel.day(query.date, query.zone)));
    }
    static String accessibleDay(FootballModel.Query query, Locale locale) {
        return FootballModel.format("EEEE, d MMMM yyyy", query.zone, locale)
                .format(new Date(FootballModel.day(query.date, query.zone)));
    }
    static String status(FootballModel.Match match) {
        return match.status().replace(" \u00b7 delayed", "");
    }
    static String score(Integer value) {
        return value == null ? "\u2014" : String.valueOf(value);
    }
}
