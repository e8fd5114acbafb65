/*
 * Pixel sizes for the hero banner and its image and text columns.
 */
package tv.ralnenix.premium;

final class HeroRules {
    /**
     * Density below 1 is treated as 1: density 1 gives 240 and density 2 gives 352.
     */
    static int height(float density) {
        return Math.max(240, Math.round(128f + 112f * Math.max(1f, density)));
    }
    /**
     * Height 352, available 1000, landscape: max(625.8, 660) rounds to 660, then clamped to
     * 1..available.
     */
    static int imageWidth(int available, int height, boolean portrait) {
        int natural = Math.round(portrait ? height * 2f / 3f
                : Math.max(height * 16f / 9f, available * .66f));
        return Math.max(1, Math.min(Math.max(1, available), natural));
    }
    /**
     * height is unused; for example, width 1000 gives 460, 400 gives 280 and 200 gives 200.
     */
    static int copyWidth(int width, int height) {
        int minimum = Math.min(280, width);
        return Math.max(1, Math.min(width, Math.max(minimum, Math.round(width * .46f))));
    }
}
