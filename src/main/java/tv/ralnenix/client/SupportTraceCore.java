/*
 * Holds the newest 48 trace lines in memory, checks event names against a fixed allowlist and
 * renders the lines as newline-joined text. add seeds the deque from previously stored text only
 * while it is empty, then appends one line tagged with a random per-instance process label and a
 * running sequence number. All instance methods synchronize on the instance.
 */
package tv.ralnenix.client;

import java.util.ArrayDeque;
import java.util.UUID;

/** Package-private event allowlist and bounded in-memory trace, free of Android UI code. */
final class SupportTraceCore {
    static final int LIMIT = 48;

    /**
     * Names are wrapped in pipes so allowed matches whole names only; a fragment such as MAIN
     * matches nothing.
     */
    private static final String ALLOWED = "|MAIN_CREATE|MAIN_START|MAIN_STOP|MAIN_DESTROY|"
        + "PLAYER_CREATE|PLAYER_FINISH|PLAYER_DESTROY|STOP_BUTTON|STOP_ACTION|"
        + "STARTUP_REQUEST|STARTUP_NO_SNAPSHOT|STARTUP_SNAPSHOT_PUBLISH|SIGNIN_PUBLISH|"
        + "INITIAL_REQUEST|AUTO_REQUEST|AUTO_ALLOWED|AUTO_BLOCKED|RESTORE_ALLOWED|RESTORE_BLOCKED|"
        + "FULL_INITIAL|FULL_BACKGROUND|FULL_MANUAL|FULL_STARTED|FULL_PUBLISH|PROVIDER_CANCEL|"
        + "PLAY_LAUNCH|CACHE_SAVE_ATTEMPT|CACHE_SAVE_OK|CACHE_SAVE_STORE_UNAVAILABLE|"
        + "CACHE_SAVE_NOT_REMEMBERED|CACHE_SAVE_ACCOUNT_MISMATCH|CACHE_RESTORE_ATTEMPT|"
        + "CACHE_RESTORE_OK|CACHE_RESTORE_MISSING|CACHE_RESTORE_STORE_UNAVAILABLE|"
        + "CACHE_ACCOUNT_READ_FAIL|CACHE_RESTORE_CLEAR|"
        + "CACHE_SAVE_FAIL_CAPACITY|CACHE_SAVE_FAIL_IO|CACHE_SAVE_FAIL_CRYPTO|"
        + "CACHE_SAVE_FAIL_INTERRUPTED|CACHE_SAVE_FAIL_OTHER|CACHE_SAVE_FAIL_INCOMPLETE|"
        + "CACHE_SAVE_FAIL_PUBLICATION|CACHE_SAVE_FAIL_BINDING|CACHE_SAVE_FAIL_VERSION|"
        + "CACHE_SAVE_FAIL_DATE|CACHE_SAVE_FAIL_INTEGRITY|CACHE_SAVE_FAIL_SCHEMA|"
        + "CACHE_RESTORE_FAIL_CAPACITY|CACHE_RESTORE_FAIL_IO|CACHE_RESTORE_FAIL_CRYPTO|"
        + "CACHE_RESTORE_FAIL_INTERRUPTED|CACHE_RESTORE_FAIL_OTHER|CACHE_RESTORE_FAIL_BINDING|"
        + "CACHE_RESTORE_FAIL_VERSION|CACHE_RESTORE_FAIL_DATE|CACHE_RESTORE_FAIL_INTEGRITY|"
        + "CACHE_RESTORE_FAIL_SCHEMA|CACHE_INIT_PARENT_IO|CACHE_INIT_PARENT_NORMALIZED|"
        + "CACHE_INIT_READY|CACHE_INIT_UNSAFE_PATH|CACHE_INIT_CAPACITY|CACHE_INIT_IO|";

    /**
     * First eight hex characters of a random UUID, fresh for each instance.
     */
    private final String process = UUID.randomUUID().toString().substring(0, 8);
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private int sequence;

    static boolean allowed(String event) {
        return event != null && !event.isEmpty() && ALLOWED.contains("|" + event + "|");
    }

    synchronized String add(String stored, String event, int activity, int provider,
        boolean providerStable, boolean library, boolean playbackActive) {
        if (!allowed(event)) return snapshot();
        // Reloading only into an empty deque, after construction or clear, means stored lines are
        // never duplicated.
        if (lines.isEmpty() && stored != null) {
            for (String line : stored.split("\n")) {
                // Restores only lines shaped like this class's output: up to 160 characters from a
                // restricted set, starting with proc=; the trim keeps the newest 48.
                if (line.length() <= 160 && line.matches("[a-zA-Z0-9_= .-]+")
                    && line.startsWith("proc=")) {
                    lines.addLast(line);
                    while (lines.size() > LIMIT) lines.removeFirst();
                }
            }
        }
        // Example: proc=1a2b3c4d n=5 event=MAIN_START a=2 p=1 same=true library=false
        // playing=false.
        lines.addLast("proc=" + process + " n=" + ++sequence + " event=" + event
            + " a=" + activity + " p=" + provider + " same=" + providerStable
            + " library=" + library + " playing=" + playbackActive);
        while (lines.size() > LIMIT) lines.removeFirst();
        return snapshot();
    }

    synchronized String snapshot() {
        StringBuilder output = new StringBuilder();
        for (String line : lines) output.append(line).append('\n');
        return output.toString();
    }

    /**
     * sequence is not reset, so numbering continues after a clear.
     */
    synchronized void clear() { lines.clear(); }
}
