/*
 * Turns a playback exception and a numeric error code into one user-facing message tagged with a
 * PLAY- code. A MediaFailure anywhere in the first 12 causes supplies the message directly. For
 * codes 2000–2999, known network exception types are then mapped through MediaFailure.network.
 * Otherwise the code range picks a fixed text. account tags provider account-check failures.
 */
package tv.ralnenix.client;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class PlaybackDiagnostic {
    /**
     * Examples: code 2001 with a SocketTimeoutException cause gives the network message. Code 2001
     * with no such cause gives the PLAY-IO/2001 text. Code 5000 matches no range and gives
     * PLAY-MEDIA/5000.
     */
    static String error(Throwable e, int code) {
        Throwable original = e;
        // The 12-level cap bounds the walk even if a cause chain loops.
        for (int i = 0; i < 12 && e != null; i++, e = e.getCause())
            if (e instanceof MediaFailure) return e.getMessage();
        e = original;
        // The range test is part of the loop condition, so for codes outside 2000–2999 the loop
        // never runs.
        for (int i = 0; code >= 2000 && code < 3000 && i < 12 && e != null; i++, e = e.getCause()) {
            if (e instanceof SSLException || e instanceof SocketTimeoutException || e instanceof UnknownHostException
                || e instanceof EOFException || e instanceof ProtocolException || e instanceof SocketException
                || e instanceof InterruptedIOException) return MediaFailure.network((Exception) e).getMessage();
        }
        if (code >= 2000 && code < 3000) return "[PLAY-IO/" + code + "] Media loading failed. This I/O code alone does not identify a network, provider or format cause. Share this code and build number, not stream addresses.";
        if (code >= 4000 && code < 5000) return "[PLAY-CODEC/" + code + "] Device could not decode this stream. Try another provider-advertised output if offered.";
        if (code >= 3000 && code < 4000) return "[PLAY-FORMAT/" + code + "] Response was not a supported stream/container or HLS playlist. Confirm output and entitlement with the provider.";
        if (code >= 6000 && code < 7000) return "[PLAY-DRM/" + code + "] Stream requires unsupported protected playback. Use the provider's official app.";
        return "[PLAY-MEDIA/" + code + "] Playback failed. Check network, provider access and supported device format.";
    }

    /**
     * An Xtream.Failure message is shown as-is. Any other exception gets the generic retry text.
     */
    static String account(Exception e) {
        return "[PLAY-ACCOUNT] " + (e instanceof Xtream.Failure ? e.getMessage()
            : "Provider account check failed. Check network and Retry.");
    }
}
