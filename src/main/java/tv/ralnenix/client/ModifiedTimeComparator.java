/*
 * Orders files by last-modified time, oldest first, with equal times comparing as zero.
 */
package tv.ralnenix.client;

import java.io.File;
import java.util.Comparator;

class ModifiedTimeComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return lhs.lastModified() < rhs.lastModified()
                ? -1 : lhs.lastModified() == rhs.lastModified() ? 0 : 1;
    }
}
