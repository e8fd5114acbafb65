/*
 * Keeps a running upper bound on the artwork cache size in static fields guarded by LOCK. After
 * each save it either adds the saved length or, when the policy changed, the bound may exceed the
 * limit or a minute has passed, calls EfficientArtworkCleanup.prune and rescans the folder. reset
 * clears the folder so the next call rescans.
 */
package tv.ralnenix.client;

import java.io.File;

public final class ArtworkDisk137 {
    public static final Object LOCK = new Object();
    private static long ageSeen;
    private static String directory;
    private static long limitSeen;
    private static long lastScan;
    private static long upperBytes;
    private static final long INTERVAL = 60_000L;

    public static void reset() {
        synchronized (LOCK) {
            directory = null;
            upperBytes = 0L;
            lastScan = 0L;
        }
    }

    // Tracks an upper bound of the cache size and rescans only when needed.
    public static void saved(File dir, long now, long maximumBytes, long ttl) {
        if (dir == null || maximumBytes <= 0 || ttl < 0) return;
        synchronized (LOCK) {
            File parent = dir.getParentFile();
            if (parent == null) return;
            String parentPath = parent.getAbsolutePath();
            // dir is measured with length() and its parent is treated as the cache folder.
            long saved = dir.length();
            boolean changedPolicy = !parentPath.equals(directory)
                    || limitSeen != maximumBytes || ageSeen != ttl;
            boolean overLimit = !changedPolicy
                    && (upperBytes > maximumBytes || saved > maximumBytes - upperBytes);
            boolean intervalReached = changedPolicy
                    || now < lastScan || now - lastScan >= INTERVAL;
            if (!overLimit && !intervalReached) {
                upperBytes += saved;
                return;
            }
            // Over the limit, trims to maximumBytes minus the smaller of 4 MiB and one eighth. For
            // example, 100 MiB trims to 96 MiB and 16 MiB trims to 14 MiB.
            long trimTarget = maximumBytes - Math.min(4L * 1024L * 1024L,
                    maximumBytes / 8L);
            EfficientArtworkCleanup.prune(parent, now, overLimit ? trimTarget : maximumBytes, ttl);
            File[] files = parent.listFiles();
            directory = parentPath;
            lastScan = now;
            limitSeen = maximumBytes;
            ageSeen = ttl;
            long total = 0L;
            if (files == null) {
                // An unreadable folder makes the bound MAX_VALUE, so the next call counts as over
                // the limit and rescans.
                upperBytes = Long.MAX_VALUE;
                return;
            }
            for (File file : files) {
                if (!file.isFile()) continue;
                long length = file.length();
                // Saturates at MAX_VALUE instead of wrapping negative.
                if (length > Long.MAX_VALUE - total) {
                    total = Long.MAX_VALUE;
                    break;
                }
                total += length;
            }
            upperBytes = total;
        }
    }
}
