/*
 * Wraps a carousel position with floorMod, so moving back from 0 among 5 items gives 4 and moving
 * on from 4 gives 0.
 */
package tv.ralnenix.client;

/** Position arithmetic of the featured carousel: moving past either end wraps round. */
final class CarouselPolicy {
    /** index moved by delta among count items, wrapped into 0..count-1 (0 when there are none). */
    static int position(int index, int delta, int count) {
        return count <= 0 ? 0 : Math.floorMod(index + delta, count);
    }
}
