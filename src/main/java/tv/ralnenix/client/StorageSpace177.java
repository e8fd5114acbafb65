/*
 * Answers free-space queries for a folder and, when configure enables it, avoids asking the
 * filesystem on most calls by keeping a running estimate in one shared Gate, locked on the Gate
 * itself. Each usable call either samples getUsableSpace or returns the estimate less a 1 MiB
 * guard, then deducts the row's size plus 64 bytes. newSlots and reset force the next call to
 * sample, and diagnostics appends the Gate's counters to a report.
 */
package tv.ralnenix.client;

import java.io.File;
import java.util.BitSet;

/** Caches free-space answers during TV imports so the filesystem is not asked for every row. */
public final class StorageSpace177 {
    private static volatile boolean television;
    private static final Gate gate = new Gate();
    public static void configure(boolean enabled) { television = enabled; }
    public static BitSet newSlots() {
        if (!television) return null;
        // A remaining of -1 is below LOW, so the next usable call samples the filesystem instead
        // of trusting an old estimate.
        synchronized (gate) { gate.remaining = -1L; }
        // Null means either disabled or the 524288-bit set could not be allocated.
        try { return new BitSet(524288); } catch (OutOfMemoryError ignored) { return null; }
    }
    public static void reset() { if (television) synchronized (gate) { gate.reset(); } }
    public static long usable(File folder, long bytes) {
        if (!television) return folder.getUsableSpace();
        synchronized (gate) { return gate.usable(folder, bytes, System.nanoTime()); }
    }
    public static String diagnostics(String baseline) {
        if (!television) return baseline;
        synchronized (gate) { return baseline + "\n\nTV STORAGE CHECKS\nrows=" + gate.rows + " filesystem_checks=" + gate.samples + " sampled_ms=" + (gate.sampleNanos / 1_000_000L) + " estimated_bytes=" + gate.charged + "\nFull import stages above include downloading, parsing, encryption and indexing; these counters cover free-space checks only."; }
    }
    static final class Gate {
        /**
         * TTL is 250 ms in nanoseconds, GUARD is 1 MiB and LOW is 64 MiB.
         */
        static final long TTL = 250_000_000L, GUARD = 1_048_576L, LOW = 64L * 1_048_576L;
        long remaining = -1L, last;
        String parent;
        int batchRows;
        long batchBytes, sampleNanos, samples, rows, charged;
        void reset() { remaining = -1L; batchBytes = sampleNanos = samples = rows = charged = last = 0L; batchRows = 0; parent = null; }
        long usable(File folder, long size, long now) {
            if (folder == null) throw new NullPointerException("folder");
            String current = folder.getParent();
            boolean parentChanged = parent == null ? current != null : !parent.equals(current);
            // Samples when the estimate is under 64 MiB, after 128 rows or 1 MiB charged since the
            // last sample, after 250 ms or a backwards clock, on a new parent path, or for a
            // negative or over-1 MiB size.
            boolean sample = remaining < LOW || batchRows >= 128 || batchBytes >= 1_048_576L || now < last || now - last >= TTL || parentChanged || size < 0L || size > GUARD;
            rows++; long result;
            if (sample) {
                long start = System.nanoTime();
                long actual = folder.getUsableSpace();
                sampleNanos += Math.max(0L, System.nanoTime() - start); samples++;
                remaining = Math.max(0L, actual);
                last = now; batchRows = 0; batchBytes = 0L; parent = current; result = remaining;
            } else result = Math.max(0L, remaining - GUARD);
            // A negative size charges Long.MAX_VALUE, which empties the estimate.
            long charge = size >= 0L && size <= Long.MAX_VALUE - 64L ? size + 64L : Long.MAX_VALUE;
            remaining = Math.max(0L, remaining - Math.min(remaining, charge));
            batchBytes = charge > Long.MAX_VALUE - batchBytes ? Long.MAX_VALUE : batchBytes + charge;
            charged = charge > Long.MAX_VALUE - charged ? Long.MAX_VALUE : charged + charge;
            batchRows++; return result;
        }
    }
}
