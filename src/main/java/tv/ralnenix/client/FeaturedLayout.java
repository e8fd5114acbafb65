/*
 * Computes featured hero sizes. TV height comes from SkinLayout.hero; other height is 210 plus 180
 * per unit of scale above 1, so scale 1.5 gives 300. Copy width is never below 180.
 */
package tv.ralnenix.client;

/** Shared hero geometry for the featured carousel. */
final class FeaturedLayout {
    static int height(boolean tv, int width, float scale) {
        return tv ? SkinLayout.hero(true, width, scale) :
                210 + Math.max(0, Math.round((scale - 1f) * 180f));
    }

    static int poster(boolean tv) { return tv ? 144 : 84; }

    static int copy(float x) {
        return Math.max(180, Math.min(SkinLayout.heroCopy(x), Math.round(x) - 192));
    }

    /**
     * Returns the next and previous positions, or one entry when they coincide (two items). Fewer
     * than two items gives an empty array.
     */
    static int[] neighbours(int index, int count) {
        if(count < 2) return new int[0];
        int next = CarouselPolicy.position(index, 1, count);
        int before = CarouselPolicy.position(index, -1, count);
        return next == before ? new int[]{next} : new int[]{next, before};
    }
}
