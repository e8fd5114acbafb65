/*
 * Rules for the on-disk artwork cache. The file name is the hex SHA-256 of the URL. HTTP 429 and
 * 5xx count as temporary failures. A missing or image-like content type is accepted. A file is
 * fresh when it is non-empty, within the byte cap and no older than the TTL. prune deletes expired
 * files, and deletes oldest-first while over the cap.
 */
package tv.ralnenix.client;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class ArtworkCachePolicy {
    public static boolean temporaryStatus(int status) {
        return status == 429 || (status >= 500 && status <= 599);
    }

    public static boolean imageContentType(String value) {
        // A missing or blank content type is accepted rather than rejected.
        if (value == null || value.trim().length() == 0) return true;
        // Parameters such as charset are dropped before comparison.
        String media = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return media.startsWith("image/") || media.equals("application/octet-stream")
                || media.equals("binary/octet-stream");
    }

    public static String key(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 64-character name.
        for (byte item : digest) {
            name.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return name.toString();
    }

    public static boolean fresh(File file, long now, long ttl, long maximumBytes) {
        return file.isFile() && file.length() > 0
                && file.length() <= maximumBytes
                && now >= file.lastModified()
                && now - file.lastModified() <= ttl;
    }

    // Deletes oldest files first while over the size limit, plus any expired ones.
    public static void prune(File dir, long now, long maximumBytes, long ttl) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Oldest first, so the over-limit deletions in the loop below start with the oldest files.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File first, File second) {
                return first.lastModified() < second.lastModified() ? -1 :
                        first.lastModified() == second.lastModified() ? 0 : 1;
            }
        });
        long total = 0;
        for (File file : files) {
            if (file.isFile()) total += file.length();
        }
        for (File file : files) {
            if (!file.isFile()) continue;
            boolean expired = now < file.lastModified() || now - file.lastModified() > ttl;
            if (total > maximumBytes || expired) {
                long length = file.length();
                // The total only drops when the delete succeeds, so a file that fails to delete
                // keeps later files in line for removal.
                if (file.delete()) total -= length;
            }
        }
    }
}
