/*
 * Keeps, for the whole process, at most the 24 newest timing lines for a fixed set of import
 * stages. record appends a line and summary joins the kept lines with newlines. All access is
 * synchronized on the class.
 */
package tv.ralnenix.client;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

/** Bounded import timing diagnostics. */
final class ImportMetrics {
    static final int LIMIT = 24;
    private static final ArrayDeque<String> completed = new ArrayDeque<String>();

    static synchronized void record(String stage, long sourceReadMs, long parseMs,
                                    long secureEncodeMs, long indexWriteMs,
                                    long elapsedMs, long rows, long bytes) {
        // Unknown stage names are dropped without recording anything.
        if (!Arrays.asList("ACCOUNT", "LIVE-CATEGORIES", "MOVIE-CATEGORIES", "SERIES-CATEGORIES", "LIVE-CATALOGUE", "MOVIE-CATALOGUE", "SERIES-CATALOGUE", "LIVE-STORE", "MOVIE-STORE", "SERIES-STORE", "HOME-LAYOUT", "HOME-FRAME-READY", "CACHE-VERIFY", "CACHE-SAVE").contains(stage)) {
            return;
        }
        // These stages keep only their newest line; earlier lines for the same stage are removed
        // first.
        if (stage.equals("HOME-LAYOUT") || stage.equals("HOME-FRAME-READY")) {
            Iterator<String> entries = completed.iterator();
            while (entries.hasNext()) {
                if (entries.next().startsWith(stage + " ")) {
                    entries.remove();
                }
            }
        }
        completed.addLast(stage + " rows=" + rows + " bytes=" + bytes + " source_read_ms=" + ms(sourceReadMs) + " parse_ms=" + ms(parseMs) + " secure_encode_ms=" + ms(secureEncodeMs) + " index_write_ms=" + ms(indexWriteMs) + " elapsed_ms=" + ms(elapsedMs));
        // Evicts the oldest lines beyond 24, the same count as LIMIT.
        while (completed.size() > 24) {
            completed.removeFirst();
        }
    }

    private static long ms(long nanoseconds) {
        // Values are treated as nanoseconds, with negatives clamped to zero and division
        // truncating; 1,999,999 gives 1.
        return Math.max(0L, nanoseconds) / 1000000;
    }

    static synchronized String summary() {
        if (completed.isEmpty()) {
            return "No import timings in this process yet.";
        }
        StringBuilder out = new StringBuilder();
        for (String line : completed) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line);
        }
        return out.toString();
    }

    static synchronized void clear() {
        completed.clear();
    }
}
