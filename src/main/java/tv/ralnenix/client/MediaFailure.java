/*
 * Turns every media error into an IOException whose message is a fixed "[CODE] text" the UI can
 * show directly. Code that already knows the reason builds one with its own code; network maps any
 * other exception to a code by its type and keeps the original only as the cause, so its message,
 * which may hold a host or URL, never reaches the shown text.
 */
package tv.ralnenix.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * A provider media failure whose message is shown as is, so it starts with its "[CODE]" tag and
 * never carries a URL, host or credential.
 */
final class MediaFailure extends IOException {
    /**
     * Example: code "PLAY-DNS" gives the message "[PLAY-DNS] " followed by the text.
     */
    MediaFailure(String code, String message) { super("[" + code + "] " + message); }

    /**
     * A MediaFailure passes through unchanged; any other error is named by its type and kept as
     * the cause. SocketTimeoutException is an InterruptedIOException and ConnectException a
     * SocketException, so the narrower tests come first.
     */
    static MediaFailure network(Exception error) {
        // Returning it unchanged keeps the code chosen where the failure arose, such as PLAY-SCOPE
        // from require, instead of relabelling it PLAY-NETWORK.
        if (error instanceof MediaFailure) return (MediaFailure) error;
        MediaFailure result;
        // Example: a ConnectException misses the SSL, DNS, timeout and protocol tests and becomes
        // PLAY-CONNECTION; a SocketTimeoutException stops at PLAY-TIMEOUT before the
        // InterruptedIOException test.
        if (error instanceof SSLException) result = new MediaFailure("PLAY-TLS", "A secure connection to the stream server could not be verified. Check device date/time. Certificate checks cannot be bypassed.");
        else if (error instanceof UnknownHostException) result = new MediaFailure("PLAY-DNS", "Stream server name could not be resolved to a public address. No endpoint is displayed.");
        else if (error instanceof SocketTimeoutException) result = new MediaFailure("PLAY-TIMEOUT", "Stream server did not respond in time. Check network and Retry.");
        else if (error instanceof ProtocolException) result = new MediaFailure("PLAY-PROTOCOL", "Stream server did not send a valid HTTP response.");
        else if (error instanceof SocketException) result = new MediaFailure("PLAY-CONNECTION", "Stream connection could not be made or was closed. Check network and Retry.");
        else if (error instanceof InterruptedIOException) result = new MediaFailure("PLAY-INTERRUPTED", "Stream loading was interrupted or cancelled.");
        else if (error instanceof EOFException) result = new MediaFailure("PLAY-INCOMPLETE", "Stream ended before the expected bytes arrived.");
        else result = new MediaFailure("PLAY-NETWORK", "Stream request could not be completed. No private error details are shown.");
        // The original error stays reachable for logs through getCause but adds nothing to the
        // shown message.
        result.initCause(error);
        return result;
    }
}
