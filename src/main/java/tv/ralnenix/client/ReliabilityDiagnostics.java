/*
 * Keeps a short timing log for library work. begin and end pair up on each thread through a start
 * time keyed by name. event records the elapsed milliseconds into a shared list of the last 16
 * lines, which text prints with ArtworkEngine's diagnostics appended.
 */
package tv.ralnenix.client;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class ReliabilityDiagnostics {
    /**
     * The map is per thread, so one name timed on two threads cannot collide; calling begin twice
     * overwrites the first start.
     */
    private static final ThreadLocal<Map<String, Long>> times = new ThreadLocal<Map<String, Long>>() {
        protected Map<String, Long> initialValue() { return new HashMap<String, Long>(); }
    };
    private static final ArrayDeque<String> events = new ArrayDeque<String>();

    public static void begin(String name) { times.get().put(name, System.nanoTime()); }
    public static void end(String name) {
        Long start = times.get().remove(name);
        // end without a matching begin records nothing; bytes of -1 leaves out the byte count.
        if (start != null) event(name + "_TOTAL", start, -1);
    }
    public static synchronized void event(String name, long start, long bytes) {
        // At most 16 entries are kept, oldest dropped first. A start 2,500,000 ns ago logs 2ms,
        // and a negative difference is clamped to 0.
        if (events.size() == 16) events.removeFirst();
        events.addLast(name + " " + Math.max(0, (System.nanoTime() - start) / 1_000_000) + "ms"
            + (bytes < 0 ? "" : " " + bytes + " bytes"));
    }
    public static synchronized String text() {
        StringBuilder out = new StringBuilder("\nLibrary timings (accounts and URLs omitted)\n");
        for (String event : events) out.append(event).append('\n');
        return out.append(ArtworkEngine.diagnostics()).toString();
    }
}
