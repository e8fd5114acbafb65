/*
 * Holds navigation rules: which labels count as main tabs, and density-scaled minimum sizes.
 */
package tv.ralnenix.client;

final class NavigationLayout {
    /**
     * Exact, case-sensitive match against the eight main labels.
     */
    static boolean main(String text) {
        return text.equals("Library") || text.equals("Channels") ||
                text.equals("Guide") || text.equals("Movies") ||
                text.equals("Series") || text.equals("Cinema") ||
                text.equals("Search") || text.equals("Saved");
    }

    /**
     * Pixels for 48 dp, rounded up, with density below 1 treated as 1; density 2.625 gives
     * ceil(126.0) = 126.
     */
    static int targetHeight(float density) {
        return Math.max(48, (int) Math.ceil(48f * Math.max(1f, density)));
    }

    static int minimumWidth(float density) {
        // Same scheme for 80 dp: density 2.625 gives 210, and density 0.75 gives 80.
        return Math.max(80, (int) Math.ceil(80f * Math.max(1f, density)));
    }
}
