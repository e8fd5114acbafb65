/*
 * Pixel sizes for home layout: the hero is 38 percent of height clamped, so TV height 500 gives
 * 190, raised to 196.
 */
package tv.ralnenix.client;

final class ScreenGeometry {
    static int hero(boolean tv, int height) {
        return tv ? Math.max(196, Math.min(216, height * 38 / 100))
                : Math.max(224, Math.min(280, height * 38 / 100));
    }

    static int homePoster(boolean tv, int height) {
        return tv ? height < 520 ? 128 : height < 640 ? 140 : 152 : 118;
    }
}
