/*
 * Tracks one playback attempt's buffering from caller-supplied state snapshots. reset starts the
 * attempt, observe is fed each state change with a clock value, and recovery and details read the
 * result. The observed time never moves backwards, so an out-of-order timestamp is clamped.
 */
package tv.ralnenix.client;

final class PlaybackHealth {
    static final long BUFFER_NOTICE_MS = 30_000;
    /**
     * These values equal Media3 Player.STATE_* constants, so raw player states can be passed to
     * observe.
     */
    static final int IDLE = 1, BUFFERING = 2, READY = 3, ENDED = 4;
    private int state = IDLE;
    private int bufferEvents;
    private boolean waiting, played;
    /**
     * A bufferStarted of -1 means no buffering interval is open. buffered holds the total of
     * closed intervals.
     */
    private long buffered, bufferStarted = -1, observed, started, position;

    void reset(long now) {
        observed = started = now; bufferStarted = -1; position = buffered = 0; state = IDLE;
        bufferEvents = 0; waiting = played = false;
    }

    /**
     * An interval opens only for BUFFERING with playWhenReady and closes on any other snapshot.
     * Example: open at 10,000 and closed at 14,500 adds 4,500 ms and counts one event. Negative
     * positions are stored as 0.
     */
    void observe(long now, int exoState, boolean playWhenReady, boolean normalPlayback, long mediaPos) {
        observed = Math.max(observed, now);
        boolean requested = exoState == BUFFERING && playWhenReady;
        if (requested && bufferStarted < 0) { bufferStarted = observed; bufferEvents++; }
        if (!requested && bufferStarted >= 0) { buffered += observed - bufferStarted; bufferStarted = -1; }
        state = exoState; waiting = requested; played |= normalPlayback; position = Math.max(0, mediaPos);
    }

    /**
     * A live ended state takes priority. The buffering notice uses the last observed time, not the
     * current clock, so it appears only after an observe call at least 30,000 ms into an open
     * interval. Otherwise it returns null.
     */
    String recovery(boolean live) {
        if (live && state == ENDED) return "[PLAY-LIVE-ENDED] The selected live response ended. This does not identify why. Retry checks account access and reopens one stream. Temporary network failures may recover automatically, with a limit of two attempts.";
        if (waiting && bufferStarted >= 0 && observed - bufferStarted >= BUFFER_NOTICE_MS)
            return "[PLAY-BUFFERING] No playable media is ready after 30 seconds of waiting. You can keep waiting, Retry or return. This alone does not establish a provider or network fault.";
        return null;
    }

    /**
     * The buffering total includes the still-open interval. Example: 4,500 ms closed plus 2,000 ms
     * open shows 6s, because of integer division.
     */
    String details() {
        long currentWaiting = bufferStarted < 0 ? 0 : observed - bufferStarted;
        return "Attempt elapsed: " + Math.max(0, observed - started) / 1000 + "s\n"
            + "Playback observed: " + (played ? "yes" : "not yet") + "\n"
            + "Last media position: " + position / 1000 + "s\n"
            + "Requested-play buffering: " + (buffered + currentWaiting) / 1000 + "s / " + bufferEvents + " events\n"
            + "Player state: " + (state == BUFFERING ? "buffering" : state == READY ? "ready" : state == ENDED ? "ended" : "idle") + "\n"
            + "These are local player observations, not network throughput or a root-cause diagnosis.";
    }
}
