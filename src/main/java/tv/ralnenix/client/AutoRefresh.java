/*
 * Gates an automatic refresh to at most one attempt per session object. begin claims the attempt
 * and finished releases it, recording the time on success. The resume variants reset the attempt
 * flag; beginResume175 also suppresses any attempt within 15 minutes of a success for the same
 * session. published177 carries that success record over to a newly published session object.
 */
package tv.ralnenix.client;

final class AutoRefresh {
    private Object owner;
    private boolean running;
    private boolean attempted;
    private Object successOwner175;
    private long lastSuccess175;

    /**
     * Switching to a new session clears both flags. It returns true only when it claims the
     * attempt, and the caller must then call finished with the same session.
     */
    synchronized boolean begin(Object session, long now, boolean needed, boolean playing) {
        if (owner != session) {
            owner = session;
            attempted = false;
            running = false;
        }
        if (session == null || !needed || playing || running || attempted) return false;
        running = true;
        attempted = true;
        return true;
    }

    synchronized void finished(Object session, long now, boolean success) {
        // Results reported for an earlier owner are ignored.
        if (owner != session) return;
        running = false;
        if (success) {
            successOwner175 = session;
            lastSuccess175 = now;
        }
    }

    synchronized void loaded(Object session, long now) {
        owner = session;
        running = false;
        attempted = true;
    }

    synchronized boolean beginResume161(Object session, long now) {
        if (owner == session && running) return false;
        attempted = false;
        return begin(session, now, true, false);
    }

    synchronized boolean beginResume175(Object session, long now) {
        if (successOwner175 == session) {
            long age = now - lastSuccess175;
            // 900_000 ms is 15 minutes; a negative age, from a clock that went backwards, does not
            // suppress the attempt.
            if (age >= 0 && age < 900_000L) return false;
        }
        return beginResume161(session, now);
    }

    synchronized void published177(Object session, Object published) {
        // The success record moves only when the old session had one and the published object is
        // already the owner.
        if (session == null || published == null || successOwner175 != session
                || owner != published || lastSuccess175 <= 0) return;
        successOwner175 = published;
    }
}
