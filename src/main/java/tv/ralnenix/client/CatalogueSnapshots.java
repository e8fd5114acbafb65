/*
 * Two folder helpers for snapshot stores: a recursive byte count that fails on an unreadable
 * folder, and a name check that keeps a snapshot file directly inside its folder.
 */
package tv.ralnenix.client;

import java.io.File;
import java.io.IOException;

/** Folder helpers for catalogue stores and their saved snapshots. */
final class CatalogueSnapshots {
    /** Bytes of every file under the folder; an unreadable folder fails rather than counting 0. */
    static long bytes(File folder) throws IOException {
        File[] entries = folder.listFiles();
        if (entries == null) throw new IOException("Snapshot folder unavailable");
        long total = 0;
        // Subfolders are counted recursively, and one that cannot be listed fails the whole count.
        for (File entry : entries) total += entry.isDirectory() ? bytes(entry) : entry.length();
        return total;
    }

    /**
     * A child of the folder named by a plain file name. Separators, "." and "..", and any name
     * whose canonical path leaves the folder are refused.
     */
    static File safe(File folder, String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) throw new IOException("Unsafe snapshot path");
        File child = new File(folder, name);
        // Canonical paths resolve symbolic links and odd names, so a child whose real parent is
        // not the folder is refused even without a separator in its name.
        if (!child.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) throw new IOException("Unsafe snapshot path");
        return child;
    }
}
