/*
 * Keeps a cache directory within an age limit and a byte limit. prune records the size and
 * modification time of each regular file and returns early if no file is expired or future-dated
 * and the total fits the limit. Otherwise it deletes oldest first: every file that is expired or
 * dated after now, and non-expired files while the running total still exceeds maxBytes.
 */
package tv.ralnenix.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Deletes expired or future-dated files and, oldest first, enough others to fit the byte limit. */
public final class EfficientArtworkCleanup {
    static final class Entry {
        final File file; final long size; final long modified;
        Entry(File file) {
            this.file = file; size = file.length(); modified = file.lastModified();
        }
    }

    public static void prune(File directory, long now, long maxBytes, long maxAgeMillis) {
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        File[] files = directory.listFiles(); if (files == null) return;
        List<Entry> entries = new ArrayList<Entry>(files.length);
        long total = 0; boolean expired = false;
        for (File file : files) {
            if (!file.isFile()) continue;
            Entry entry = new Entry(file); entries.add(entry); total += entry.size;
            // A modification time later than now also counts as expired.
            if (now < entry.modified || now - entry.modified > maxAgeMillis) expired = true;
        }
        if (total <= maxBytes && !expired) return;
        Collections.sort(entries, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                return a.modified < b.modified ? -1 : (a.modified == b.modified ? 0 : 1);
            }
        });
        for (Entry entry : entries) {
            boolean expiredEntry = now < entry.modified || now - entry.modified > maxAgeMillis;
            // A failed delete keeps its bytes in the total, so deletion moves on to newer files;
            // for example, with a limit of 100 and fresh files of 60 and 60, the older one goes
            // and the total falls to 60.
            if ((total <= maxBytes && !expiredEntry) || !entry.file.delete()) continue;
            total -= entry.size;
        }
    }
}
