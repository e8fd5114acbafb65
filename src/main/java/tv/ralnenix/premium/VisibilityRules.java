/*
 * Reads country row labels such as "☑ France 3/5 selected" into Row values and builds their
 * caption and spoken text; also decides wide layout, computes row height and rewrites one category
 * summary line.
 */
package tv.ralnenix.premium;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VisibilityRules {
    private static final Pattern ROW = Pattern.compile("^[☑☐−]\\s+(.*?)\\s+(\\d+)/(\\d+) selected$");

    public static final class Row {
        public final String country;
        public final int visible;
        public final int total;

        Row(String country, int visible, int total) {
            this.country = country;
            this.visible = visible;
            this.total = total;
        }

        /**
         * 0 when none are visible, 2 when all are, 1 otherwise; 3 of 5 gives 1.
         */
        public int state() {
            return visible == 0 ? 0 : visible == total ? 2 : 1;
        }

        public String caption() {
            return visible + " of " + total + " visible";
        }

        public String accessibility() {
            return country + ". " + visible + " of " + total + " categories visible. Activate to "
                    + (state() == 2 ? "hide" : "show") + " this country.";
        }
    }

    /**
     * Returns null for a mismatch, total below 1, visible out of range, blank country or any
     * exception such as a number too large for int.
     */
    public static Row parse(String label) {
        try {
            Matcher match = ROW.matcher(label);
            if (!match.matches()) return null;
            int visible = Integer.parseInt(match.group(2));
            int total = Integer.parseInt(match.group(3));
            if (total < 1 || visible < 0 || visible > total || match.group(1).trim().isEmpty()) return null;
            return new Row(match.group(1).trim(), visible, total);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean wide(boolean largeScreen, int width, int height) {
        return largeScreen || (width >= 600 && height < 500);
    }

    public static int rowHeight(float fontScale) {
        // Font scales below 1 count as 1; scale 1 gives 55, raised to 64, while scale 2 gives 70 +
        // 20 = 90.
        return Math.max(64, (int) Math.ceil(28f * Math.max(1f, fontScale) * 1.25 + 20));
    }

    public static String count(String view) {
        Matcher match = Pattern.compile("^Show (\\d+) categories · Hide (\\d+)$").matcher(view);
        // Strings that do not match are returned unchanged.
        return match.matches() ? match.group(1) + " visible  ·  " + match.group(2) + " hidden" : view;
    }
}
