/*
 * Runs a blocking check between two cancellation tests and turns a cancel or thread interrupt,
 * before or after the check, into InterruptedIOException. isInterrupted leaves the thread's
 * interrupt flag set.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.io.InterruptedIOException;

final class PlaybackPreflight {
    interface Cancel { boolean cancelled(); }
    interface Check { void run() throws IOException; }

    static void run(Check check, Cancel cancel) throws IOException {
        if (cancel.cancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        check.run();
        if (cancel.cancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }
}
