/*
 * Fetches one byte range of provider media over OkHttp while keeping every request inside the
 * session's checks. open loops over redirect hops: each hop is checked, sent with an optional
 * Range header on the session's client and either returned as a body stream on 200 or 206 or
 * followed through its Location. close may run on another thread at any time, so the current call,
 * the kept response and the closed flag are shared under this object's lock. header, headers,
 * finalUri and status describe the response only after open has returned.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One ranged GET of provider media. Redirects are followed here, one hop at a time, and every hop
 * passes the access gate (or the scope) before it is requested.
 */
final class MediaTransport {
    // OkHttp's own follow-up limit.
    private static final int REDIRECTS = 20;
    /**
     * The base client never follows redirects or retries on its own, so no request leaves the
     * checks. The 15-second limits match the provider API's.
     */
    private static final OkHttpClient BASE = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private final ProviderScope scope;
    private final MediaAccess access;
    /**
     * The call in flight and the response whose body open returned; both are guarded by this
     * object's lock so close can release them from another thread.
     */
    private Call call;
    private Response response;
    /**
     * One-way: once set, open refuses to start or keep a request.
     */
    private boolean closed;
    /** Valid after open: the URI that answered and its status, 200 or 206. */
    String finalUri;
    int status;

    MediaTransport(ProviderScope scope, MediaAccess access) { this.scope = scope; this.access = access; }

    /**
     * Without an access gate this is the shared base client. With one, the session gets its own
     * dispatcher and pool, so clear cancels and evicts only its requests, and names resolve only
     * through the gate (no proxy resolves them instead).
     */
    static OkHttpClient client(MediaAccess access) {
        if (access == null) return BASE;
        // Built lazily under the gate's lock, the same lock clear takes, so a client is never
        // built into a gate halfway through clearing.
        synchronized (access) {
            if (access.client == null) access.client = BASE.newBuilder().dispatcher(new Dispatcher())
                    .connectionPool(new ConnectionPool()).proxy(Proxy.NO_PROXY).dns(access::lookup).build();
            return access.client;
        }
    }

    private void check(String url) throws IOException {
        // Without a gate the fallback checks only scope and scheme: it has no per-account consent,
        // path account check or address check.
        if (access != null) access.require(url);
        else if (!scope.sameOriginPath(url) || !(Playlist.isHttps(url) || scope.allowsHttp(url)))
            throw new MediaFailure("PLAY-SCOPE", "Provider media redirect is outside this approved server session. "
                    + "No request or credential forwarding was made.");
    }

    /** Tags follow FriendlyPlaybackError; the status is kept, the URL never. */
    private static MediaFailure failure(int code) {
        // Example: 403 becomes "[PLAY-AUTH-403] Provider refused this stream..."; a 500 falls to
        // the last line as PLAY-HTTP-500.
        if (code == 401 || code == 403) return new MediaFailure("PLAY-AUTH-" + code, "Provider refused this stream. Check subscription status and connection limit.");
        if (code == 404 || code == 410) return new MediaFailure("PLAY-NOT-FOUND", "Provider has no stream at this address (HTTP " + code + ").");
        if (code == 429) return new MediaFailure("PLAY-RATE-LIMIT", "Provider is limiting requests (HTTP 429).");
        return new MediaFailure("PLAY-HTTP-" + code, "Provider could not supply the stream.");
    }

    /**
     * length -1 means to the end. Position 0 to the end sends no Range, so the server answers 200;
     * a server may also ignore the range and answer 200, which the caller handles.
     */
    InputStream open(String url, long position, long length) throws IOException {
        String current = url;
        // hop 0 is the original URL; the limit test below throws on the redirect answering hop 20,
        // so at most 20 redirects are followed and 21 requests sent.
        for (int hop = 0; ; hop++) {
            // Runs before the request is built, so a refused redirect target never receives the
            // request or the credentials in its path.
            check(current);
            Request.Builder request = new Request.Builder().url(current).header("User-Agent", "RivalTV/0.5")
                    .header("Accept-Encoding", "identity");
            if (position > 0 || length != -1)
                request.header("Range", "bytes=" + position + "-" + (length == -1 ? "" : String.valueOf(position + length - 1)));
            Call next = client(access).newCall(request.build());
            // A close before or during execute abandons the request and any response it returns.
            synchronized (this) { if (closed) throw new InterruptedIOException("Media request cancelled."); call = next; }
            // Runs outside the lock so close can cancel the call from another thread while it
            // blocks.
            Response opened = next.execute();
            synchronized (this) {
                // close ran during execute and saw no response to release, so the late response is
                // released here.
                if (closed) { opened.close(); throw new InterruptedIOException("Media request cancelled."); }
                response = opened;
            }
            int code = opened.code();
            if (code == 200 || code == 206) {
                finalUri = current; status = code;
                // The stream belongs to the kept response, so close on this transport also ends
                // the stream.
                return opened.body().byteStream();
            }
            String location = opened.header("Location");
            // A relative Location is resolved against the URL actually requested; a Location that
            // cannot be parsed resolves to null and fails below as PLAY-PROTOCOL.
            HttpUrl target = location == null ? null : opened.request().url().resolve(location);
            // Cleared before the close, so a concurrent close or header never touches a closed
            // redirect response.
            synchronized (this) { response = null; }
            opened.close();
            // Any other status, such as 304 or 500, ends the loop with an HTTP failure and is
            // never retried.
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) throw failure(code);
            if (target == null) throw new MediaFailure("PLAY-PROTOCOL", "Stream server sent a redirect without a usable address.");
            if (hop >= REDIRECTS) throw new MediaFailure("PLAY-PROTOCOL", "Stream server redirected too many times.");
            current = target.toString();
        }
    }

    /**
     * Returns null before open has kept a response, after a failed hop and after close.
     */
    String header(String name) {
        Response current; synchronized (this) { current = response; }
        return current == null ? null : current.header(name);
    }

    Map<String, List<String>> headers() {
        Response current; synchronized (this) { current = response; }
        // Empty rather than null before open and after close, so callers can iterate without a
        // check.
        return current == null ? Collections.<String, List<String>>emptyMap() : current.headers().toMultimap();
    }

    /** Idempotent; later opens fail. The response is released before the call is cancelled. */
    synchronized void close() {
        closed = true;
        if (response != null) { response.close(); response = null; }
        // Cancelling the call also interrupts an execute still blocked in open, which then throws.
        if (call != null) { call.cancel(); call = null; }
    }
}
