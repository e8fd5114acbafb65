/*
 * Grants global playback ownership through numbered tickets. reserve issues the next serial as
 * pending, acquire turns that pending ticket into the owner, and release or finish151 clear
 * ownership and record the media release time. recentlyReleased and handoffDelay152 read that
 * time. Every method is synchronized, and 0 means "none" for owner, pending and releasedAt.
 */
package tv.ralnenix.client;

import android.os.SystemClock;

/** Global playback ownership keyed by serial tickets. */
final class PlaybackLease {
    /**
     * Incremented on every successful reservation, so only the newest ticket can ever acquire.
     */
    private long serial;
    private long owner;
    private long pending;
    private long releasedAt;
    private long pendingAt155;

    /**
     * Example: reserve returns 5. After the 3-second expiry, another reserve returns 6, and
     * acquire(5) now fails because the serial is 6.
     */
    synchronized boolean acquire(long token) {
        if (token == 0 || token != serial || owner != 0 || (pending != 0 && pending != token)) return false;
        pending = 0;
        owner = token;
        return true;
    }

    /**
     * A call from a non-owner is ignored. The release time is recorded only when media was
     * actually created.
     */
    synchronized void release(long token, boolean mediaCreated, long released) {
        if (owner == token) {
            owner = 0;
            if (mediaCreated) releasedAt = released;
        }
    }

    synchronized void cancel(long token) { if (pending == token) pending = 0; }
    synchronized void mediaReleased(long released) { releasedAt = released; }

    /**
     * True within 15,000 ms inclusive after the recorded release. A time earlier than releasedAt
     * returns false.
     */
    synchronized boolean recentlyReleased(long now) {
        return releasedAt != 0 && now >= releasedAt && now - releasedAt <= 15_000;
    }

    /**
     * Clears both ownership and a pending reservation held by this token, then reports whether
     * some other token still owns playback.
     */
    synchronized boolean finish151(long token, boolean mediaCreated, long released) {
        if (owner == token) { owner = 0; if(mediaCreated)releasedAt=released; }
        if (pending == token) pending = 0;
        return owner != 0;
    }

    /**
     * Example: released at 1,000 and now 2,000 gives a 1,500 ms wait. From 3,500 on, it returns 0.
     */
    synchronized long handoffDelay152(long now) {
        if (releasedAt <= 0 || now < releasedAt) return 0;
        long elapsed = now - releasedAt;
        return elapsed >= 2_500 ? 0 : 2_500 - elapsed;
    }

    /**
     * Returns 0 when refused, that is, while owned or while a pending ticket is younger than 3,000
     * ms. An older pending ticket is replaced by the new serial.
     */
    synchronized long reserve() {
        if (owner != 0 || (pending != 0 && SystemClock.elapsedRealtime() - pendingAt155 < 3_000)) return 0;
        pending = ++serial;
        pendingAt155 = SystemClock.elapsedRealtime();
        return pending;
    }
}
