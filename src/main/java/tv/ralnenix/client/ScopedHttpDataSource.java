/*
 * Serves one media URI through MediaTransport after checking that the request is a GET inside the
 * provider scope, decided either by a MediaAccess gate or by a same-origin path plus HTTPS or
 * allowed HTTP. open reports transfer events, discards leading bytes when the server answered a
 * ranged request with a full body, and works out how many bytes remain; read counts these down and
 * treats an early end as a failure. close releases the transport and reports the transfer's end
 * once.
 */
package tv.ralnenix.client;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class ScopedHttpDataSource extends BaseDataSource {
    private final ProviderScope scope;
    private final MediaAccess access;
    private Uri uri;
    private MediaTransport transport;
    private InputStream input;
    private long remaining;
    private boolean opened;

    ScopedHttpDataSource(ProviderScope expected) { this(expected, null); }

    ScopedHttpDataSource(ProviderScope expected, MediaAccess gate) {
        // true marks this as a network source for media3's transfer listeners.
        super(true);
        scope = expected;
        access = gate;
    }

    @Override public long open(DataSpec spec) throws IOException {
        if (spec.httpMethod != DataSpec.HTTP_METHOD_GET) {
            throw new MediaFailure("PLAY-SCOPE", "Provider media method rejected.");
        }
        if (access != null) {
            access.require(spec.uri.toString());
        } else if (!scope.sameOriginPath(spec.uri.toString())
                || !(Playlist.isHttps(spec.uri.toString()) || scope.allowsHttp(spec.uri.toString()))) {
            throw new MediaFailure("PLAY-SCOPE", "Provider media scope rejected.");
        }
        transferInitializing(spec);
        uri = spec.uri;
        try {
            transport = new MediaTransport(scope, access);
            input = transport.open(uri.toString(), spec.position, spec.length);
            // The URI is replaced by the transport's final URI so getUri reports where the bytes
            // actually came from.
            uri = Uri.parse(transport.finalUri);
            int status = transport.status;
            opened = true;
            transferStarted(spec);
            // A 200 reply carries the body from byte 0, so the requested position is skipped here;
            // for position 1000 the first 1000 bytes are discarded, while other statuses are taken
            // to start at the position already.
            long skip = status == 200 ? spec.position : 0L;
            while (skip > 0) {
                long skipped = input.skip(skip);
                // skip may return 0 without being at the end, so one byte is read to tell a stall
                // from end of stream.
                if (skipped == 0) {
                    if (input.read() == -1) {
                        throw new EOFException("Provider media range unavailable.");
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }
            long contentLength = -1L;
            try {
                String value = transport.header("Content-Length");
                if (value != null) {
                    contentLength = Long.parseLong(value);
                }
            } catch (NumberFormatException ignored) {
            }
            // With no requested length, Content-Length gives the size: 5000 at position 1000
            // yields 4000 for a 200 reply and 5000 otherwise; a missing or unparseable header
            // leaves it unset.
            remaining = spec.length != C.LENGTH_UNSET
                    ? spec.length
                    : contentLength >= 0 ? Math.max(0,
                    contentLength - (status == 200 ? spec.position : 0))
                    : C.LENGTH_UNSET;
            return remaining;
        } catch (IOException error) {
            // Closing releases the transport and, if the transfer had started, reports its end
            // before the error is wrapped.
            close();
            throw MediaFailure.network(error);
        }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // Reads are capped at the bytes still expected; with an unknown length the caller's length
        // is used as is.
        int wanted = remaining == C.LENGTH_UNSET
                ? length
                : (int) Math.min(length, remaining);
        final int read;
        try {
            read = input.read(buffer, offset, wanted);
        } catch (IOException error) {
            throw MediaFailure.network(error);
        }
        if (read == -1) {
            // An end of stream with bytes still expected is an error; with an unknown length
            // remaining is negative, so the end is normal.
            if (remaining > 0) {
                throw new MediaFailure("PLAY-INCOMPLETE",
                        "Provider closed the stream before the expected bytes arrived.");
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return transport == null ? Collections.emptyMap() : transport.headers();
    }

    @Override public void close() throws IOException {
        if (transport != null) transport.close();
        transport = null;
        input = null;
        uri = null;
        // The opened flag ensures transferEnded fires once per started transfer, even when close
        // is called again.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
