/*
 * Accumulates timing for one playback session: time to first frame, total playing and buffering
 * time, stall and error counts, and whether it ended. Playing and buffering are open intervals
 * whose start fields hold -1 when closed. Each transition closes the interval it ends, adding its
 * length to the running total. measuredSuccess needs a first frame, 10 s of playing and no errors.
 */
package tv.ralnenix.premium;

public final class PlaybackStats {
    final long started;
    long firstFrame = -1L;
    long suppressUntil;
    long playingSince = -1L;
    long playedMs;
    long bufferingSince = -1L;
    long bufferedMs;
    int width;
    int height;
    int stalls;
    int errors;
    boolean ended;

    public PlaybackStats(long openedAt) {
        started = openedAt;
    }

    public void frame(long now) {
        // Measured from opening, clamped at zero, and kept from the first call only.
        if (firstFrame < 0) firstFrame = Math.max(0, now - started);
    }

    public void playing(boolean value, long now) {
        if (value) {
            stopBuffer(now);
            if (playingSince < 0) playingSince = now;
        } else stopPlaying(now);
    }

    public void buffering(boolean value, long now) {
        stopPlaying(now);
        // A stall counts only after the first frame, outside the post-seek window, and when
        // buffering is not already open.
        if (firstFrame >= 0 && value && now >= suppressUntil && bufferingSince < 0) {
            bufferingSince = now;
            stalls++;
        }
    }

    public void ready(long now) { stopBuffer(now); }

    /**
     * Buffering that started under 500 ms before a seek is treated as caused by the seek and
     * undone. For example, buffering at 1000 and a seek at 1300 drops the interval and its stall.
     * A seek at 1600 instead keeps 600 ms and the stall.
     */
    public void seek(long now) {
        suppressUntil = now + 2000L;
        if (bufferingSince < 0 || now - bufferingSince >= 500L) stopBuffer(now);
        else {
            bufferingSince = -1L;
            stalls = Math.max(0, stalls - 1);
        }
    }

    public void error(long now) { errors++; stopPlaying(now); stopBuffer(now); }
    public void finish(long now) { stopPlaying(now); stopBuffer(now); ended = true; }

    private void stopPlaying(long now) {
        if (playingSince >= 0) { playedMs += Math.max(0, now - playingSince); playingSince = -1L; }
    }

    private void stopBuffer(long now) {
        if (bufferingSince >= 0) { bufferedMs += Math.max(0, now - bufferingSince); bufferingSince = -1L; }
    }

    /**
     * Includes the still-open interval up to now.
     */
    public long played(long now) {
        return playedMs + (playingSince >= 0 ? Math.max(0, now - playingSince) : 0);
    }

    public long buffered(long now) {
        return bufferedMs + (bufferingSince >= 0 ? Math.max(0, now - bufferingSince) : 0);
    }

    public boolean measuredSuccess(long now) {
        return firstFrame >= 0 && played(now) >= 10000L && errors == 0;
    }
}
