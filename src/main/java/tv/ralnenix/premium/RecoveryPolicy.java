/*
 * Tracks playback health to decide when a stall calls for recovery, and limits retries. observe
 * takes each state sample and reports a stall once its buffering timer passes the profile
 * threshold: 20 s before frame() is called and 12 s after, under the default profile. reserve
 * grants one attempt, and the count resets only after 60 s of steady intended playback. seek and
 * suspend clear the timers, and seek also mutes detection for 5 s.
 */
package tv.ralnenix.premium;

public final class RecoveryPolicy {
    private int stallMs = 12_000, startupMs = 20_000;
    private long buffering = -1, healthy = -1, suppressUntil;
    private boolean rendered;
    public int attempts;

    public void profile(int index) {
        stallMs = index == 1 ? 6_000 : index == 2 ? 15_000 : 12_000;
        startupMs = index == 1 ? 12_000 : index == 2 ? 25_000 : 20_000;
    }

    /**
     * && binds tighter than ||, so the status list applies only to code 2004 and the live flag
     * only to code 2000.
     */
    public static boolean retryable(int code, int status, boolean live) {
        return code == 1002
                || code == 1003
                || code == 2001
                || code == 2002
                || code == 2004
                    && (status == 408 || status == 429 || status == 500
                        || status == 502 || status == 503 || status == 504)
                || code == 2000 && live;
    }

    public long reserve(long now) {
        if (attempts >= 1) return -1;
        buffering = healthy = -1; attempts++; return 500;
    }

    public boolean observe(long now, int state, boolean ready, boolean intended, boolean changing) {
        if (intended && !changing) {
            buffering = -1; if (healthy < 0) healthy = now;
            if (now - healthy >= 60_000) attempts = 0;
        } else {
            healthy = -1;
            if (state == 2 && ready && !changing && now >= suppressUntil)
                { if (buffering < 0) buffering = now; }
            else buffering = -1;
        }
        return buffering >= 0 && now - buffering >= (rendered ? stallMs : startupMs);
    }

    public void frame() { rendered = true; }
    public void seek(long now) { buffering = healthy = -1; suppressUntil = now + 5_000; }
    public void suspend() { buffering = healthy = -1; }
    public void reset() { attempts = 0; rendered = false; suspend(); }
}
