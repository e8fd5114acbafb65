/*
 * Persists string responses on disk, one file per hashed key. get returns a stored value when its
 * file is intact and younger than ttl, and otherwise calls the loader and writes the result. Each
 * file holds a 24-byte header (magic, save time, length, CRC32) followed by UTF-8 bytes. read and
 * write are synchronized, and each successful write trims the oldest files until total size and
 * count fit their limits.
 */
package tv.ralnenix.client.online;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.CRC32;

public final class MetadataDisk039 {
    private static final int MAGIC = 0x52545639;

    public interface Clock {
        long now();
    }

    public interface Loader {
        String load() throws Exception;
    }

    private final File directory;
    private final long ttl;
    private final long maxBytes;
    private final int maxEntry;
    private final int maxEntries;
    private final Clock clock;

    public MetadataDisk039(File directory, Clock clock, long ttl,
                           long maxBytes, int maxEntry, int maxEntries) {
        this.directory = directory;
        this.clock = clock;
        this.ttl = ttl;
        this.maxBytes = maxBytes;
        this.maxEntry = maxEntry;
        this.maxEntries = maxEntries;
    }

    /**
     * Hashes user id and endpoint together, so one endpoint gives a different key per user, then
     * writes each byte as two lowercase hex digits, e.g. 0xA3 becomes "a3".
     */
    public static String key(String endpoint, String userId) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((userId + "\n" + endpoint).getBytes("UTF-8"));
        char[] hex = "0123456789abcdef".toCharArray();
        char[] value = new char[64];
        for (int i = 0; i < hash.length; i++) {
            int b = hash[i] & 255;
            value[i * 2] = hex[b >>> 4];
            value[i * 2 + 1] = hex[b & 15];
        }
        return new String(value);
    }

    public String get(String key, Loader loader) throws Exception {
        // Only 64 hex characters pass, so a key can only name a .dat file directly inside the
        // directory.
        if (!key.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid cache key");
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        String cached = read(key);
        if (cached != null) return cached;
        String loaded = loader.load();
        // A null result is never stored, nor one loaded while the thread was interrupted; the
        // loaded value is returned either way.
        if (loaded != null && !Thread.currentThread().isInterrupted()) write(key, loaded);
        return loaded;
    }

    private synchronized String read(String key) {
        File file = new File(directory, key + ".dat");
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // Header: magic, timestamp, length and CRC32 take 24 bytes
            if (input.readInt() != MAGIC) throw new IOException();
            long saved = input.readLong();
            long age = clock.now() - saved;
            int length = input.readInt();
            long checksum = input.readLong();
            // A negative age (clock set back), an age at or past ttl, a length out of range or a
            // file size other than header plus length all count as a miss.
            if (age < 0 || age >= ttl || length < 0 || length > maxEntry
                    || file.length() != 24L + length) throw new IOException();
            byte[] value = new byte[length];
            input.readFully(value);
            CRC32 crc = new CRC32();
            crc.update(value);
            if (crc.getValue() != checksum) throw new IOException();
            return new String(value, "UTF-8");
        } catch (IOException | SecurityException ignored) {
            // Any failure, including a missing file, deletes the file so a bad or expired entry is
            // not read again, and reports a miss.
            remove(file);
            return null;
        }
    }

    private synchronized void write(String key, String value) {
        File temp = null;
        try {
            byte[] bytes = value.getBytes("UTF-8");
            // A value over the per-entry limit, or one that with its header alone exceeds the
            // total budget, is not written.
            if (bytes.length > maxEntry || bytes.length + 24L > maxBytes) return;
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            temp = File.createTempFile("write-", ".tmp", directory);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            try (DataOutputStream output = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp)))) {
                output.writeInt(MAGIC);
                output.writeLong(clock.now());
                output.writeInt(bytes.length);
                output.writeLong(crc.getValue());
                output.write(bytes);
            }
            File destination = new File(directory, key + ".dat");
            // If the rename fails, for example because the destination exists, the old file is
            // deleted and the rename tried once more.
            if (!temp.renameTo(destination)) {
                remove(destination);
                if (!temp.renameTo(destination)) return;
            }
            trim();
        } catch (IOException | SecurityException ignored) {
        } finally {
            // After a successful rename the temp path no longer exists, so this only clears up a
            // failed write.
            if (temp != null) remove(temp);
        }
    }

    private static boolean remove(File file) {
        try {
            return file.delete();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private void trim() {
        // Only .dat files count, so leftover temp files are neither removed nor counted.
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".dat");
            }
        });
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int count = files.length;
        long total = 0;
        for (File file : files) total += file.length();
        // Deletes from the oldest modification time onward until both limits hold; a file that
        // cannot be deleted is skipped without lowering the totals.
        for (File file : files) {
            if (total <= maxBytes && count <= maxEntries) break;
            long length = file.length();
            if (remove(file)) {
                total -= length;
                count--;
            }
        }
    }
}
