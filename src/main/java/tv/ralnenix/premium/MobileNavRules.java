/*
 * Maps a page title to a bottom-navigation slot and picks the bar height for a font scale.
 */
package tv.ralnenix.premium;

final class MobileNavRules {

    static int selected(final String title) {
        if ("Library".equals(title)) {
            return 0;
        }
        if ("Channels".equals(title) || "Guide".equals(title)) {
            return 1;
        }
        if ("Movies".equals(title)) {
            return 2;
        }
        if ("Series".equals(title)) {
            return 3;
        }
        return 4;
    }

    /**
     * Scales below 1 count as 1; at 1.3, 46 + 23.4 rounds to 69.
     */
    static int height(final float fontScale) {
        return Math.max(68, Math.round(46 + 18 * Math.max(1f, fontScale)));
    }
}
