/*
 * Holds the server check and the refresh timing rules used by DispatchSync, with no Android
 * dependencies. server accepts only a bare HTTPS origin of the configured host, and Policy tracks
 * one account's attempts: begin and finish bracket an attempt, failures back off, and stopped and
 * recover end attempts that were interrupted or stalled.
 */
package tv.ralnenix.premium;

import java.net.URI;

/** Pure, device-independent constraints for Dispatcharr-only library refresh. */
public final class DispatchSyncRules {
    public static final String SERVER = "https://media-sync.example";
    public static final long INTERVAL = 15L * 60_000L;

    /**
     * Accepts the configured host on the default port or explicit 443 with an empty or root path
     * and no user info, query or fragment; an extra path or query returns false, and a null or
     * malformed URL lands in the catch.
     */
    public static boolean server(String url) {
        try {
            URI u = new URI(url);
            String path = u.getPath();
            return "https".equalsIgnoreCase(u.getScheme())
                    && "media-sync.example".equalsIgnoreCase(u.getHost())
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && (path == null || path.length() == 0 || "/".equals(path))
                    && u.getUserInfo() == null && u.getQuery() == null
                    && u.getFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Refresh scheduling state for one provider account. */
    public static final class Policy {
        String owner = "";
        /**
         * -1 means no success yet for this owner, and started is -1 whenever no attempt is
         * running.
         */
        long lastSuccess = -1L;
        long nextAttempt = 0L;
        long started = -1L;
        int failures;
        boolean running;

        /**
         * The same owner keeps its history; a new owner may try at once because nextAttempt
         * becomes now.
         */
        public void account(String owner, long now) {
            if (!this.owner.equals(owner)) {
                this.owner = owner; lastSuccess = -1L; nextAttempt = now;
                started = -1L; failures = 0; running = false;
            }
        }

        public boolean due(long now, boolean foreground, boolean blocked) {
            return owner.length() > 0 && foreground && !blocked && !running
                    && now >= nextAttempt
                    && (lastSuccess < 0 || now < lastSuccess
                    || now - lastSuccess >= INTERVAL);
        }

        public void begin(long now) {
            // nextAttempt moves a full interval ahead until finish or stopped sets it again.
            running = true; started = now; nextAttempt = now + INTERVAL;
        }

        public void finish(long now, boolean success) {
            running = false; started = -1L;
            if (success) { lastSuccess = now; failures = 0; nextAttempt = now + INTERVAL; return; }
            // Backoff doubles from one minute per failure, with failures capped at 5 and the delay
            // at the interval: 1, 2, 4, 8, then 15 minutes rather than 16.
            failures = Math.min(5, failures + 1);
            nextAttempt = now + Math.min(INTERVAL, 60_000L * (1L << (failures - 1)));
        }

        public void stopped(long now) {
            if (!running) return;
            // nextAttempt is never moved earlier here.
            running = false; started = -1L; nextAttempt = Math.max(nextAttempt, now + 60_000L);
        }

        /** Ends a run that is no longer loading after at least 30 seconds as a failure. */
        public void recover(long now, boolean loading) {
            if (running && !loading && started >= 0 && now - started >= 30_000L)
                finish(now, false);
        }
    }
}
