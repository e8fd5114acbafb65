/*
 * Keeps one running total of claimed disk bytes under LIMIT, changed only inside synchronized
 * methods, which stores claim before writing and release when they let go.
 */
package tv.ralnenix.client;

/** Process-wide disk budget shared by every encrypted catalogue store. */
final class CatalogueBudget {
    /**
     * Four full stores: a refresh builds the new live, movie and series stores while the ones on
     * screen still hold their files.
     */
    static final long LIMIT = 4L * CatalogueStore.MAX_DISK;
    private static long claimed;

    /** A claim that would pass the limit fails with the storage message and claims nothing. */
    static synchronized void claim(long bytes) throws Xtream.Failure {
        // A negative claim is refused as well, so it can never shrink the total.
        if (bytes < 0 || claimed + bytes > LIMIT) throw CatalogueStore.capacity();
        claimed += bytes;
    }

    /** Never goes below zero, so a repeated release cannot lend budget to later stores. */
    static synchronized void release(long bytes) { claimed = Math.max(0L, claimed - Math.max(0L, bytes)); }
}
