/*
 * A tenth of the heap, capped at 24 MiB and at least 1.
 */
package tv.ralnenix.premium;

final class PosterMemoryRules {
    private static final int MAX = 24 * 1024 * 1024;

    static int budget(long heap) {
        return (int) Math.max(1, Math.min(MAX, heap / 10));
    }
}
