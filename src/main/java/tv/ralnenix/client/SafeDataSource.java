/*
 * Picks, on each open, the media3 DataSource that will serve a URI and forwards reads, URI,
 * headers and close to it. The choice runs in order: the bundled asset for one fixed asset URI, a
 * ScopedHttpDataSource in provider mode after a scope check, a DefaultHttpDataSource with
 * NativeCinema headers for web URIs, and a scoped source when ProviderScope.media accepts the URI;
 * anything else throws MediaFailure. Listeners are remembered so each new delegate gets them, and
 * close drops the delegate so the next open chooses again.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.AssetDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.ralnenix.client.online.NativeCinema;

final class SafeDataSource implements DataSource {
    private final Context context;
    private final Xtream.Connection provider;
    private final boolean providerMode;
    private final String rootUri;
    private final MediaAccess access;
    /**
     * Kept so listeners added before open, or between opens, are attached to every delegate open
     * creates.
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    /**
     * Set by open and cleared by close; read, getUri and getResponseHeaders check it for null.
     */
    private DataSource delegate;

    SafeDataSource(Context context) { this(context, null); }

    SafeDataSource(Context source, MediaAccess gate) {
        // Mode, connection and root URI come from Session's playback fields as they are at
        // construction time, not at open.
        this(source, gate, Session.playingProvider, Session.provider, Session.playingUri);
    }

    SafeDataSource(Context source, MediaAccess gate, boolean inside,
            Xtream.Connection active, String root) {
        // Only the application context is kept, so the source holds no reference to a
        // shorter-lived Context such as an Activity.
        context = source.getApplicationContext();
        access = gate;
        providerMode = inside;
        provider = Hybrid198.source(active, root);
        rootUri = root;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        String uri = spec.uri.toString();
        if ("asset:///big-buck-bunny.mp4".equals(uri)) {
            delegate = new AssetDataSource(context);
        } else if (providerMode) {
            // In provider mode a missing connection fails playback rather than falling through to
            // the web or plain branches below.
            if (provider == null) {
                throw new MediaFailure("PLAY-SESSION", "Provider session has ended.");
            }
            // When a MediaAccess gate is given it alone decides the URI and is also passed to the
            // scoped source; ProviderScope.media is consulted only without a gate.
            if (access != null) {
                access.require(uri);
            } else if (!ProviderScope.media(uri, true, provider)) {
                throw new MediaFailure("PLAY-SCOPE",
                        "Provider playlist, segment or key is outside this approved server session. "
                                + "No request or credential forwarding was made.");
            }
            delegate = new ScopedHttpDataSource(provider.scope, access);
        } else if (PlaylistWeb187.isWeb(uri)) {
            delegate = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15_000)
                    .setReadTimeoutMs(15_000)
                    .setDefaultRequestProperties(NativeCinema.headers(uri, rootUri))
                    .setUserAgent(NativeCinema.agent(rootUri))
                    .createDataSource();
        } else if (ProviderScope.media(uri, providerMode, provider)) {
            delegate = new ScopedHttpDataSource(provider.scope);
        } else {
            throw new MediaFailure("PLAY-SCOPE",
                    "Unsupported media URI. HTTPS or consented provider scope required.");
        }
        // Listeners are attached before opening so the delegate's transfer start events reach
        // them.
        for (TransferListener listener : listeners) delegate.addTransferListener(listener);
        return delegate.open(spec);
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (delegate == null) throw new IOException("No source opened.");
        return delegate.read(buffer, offset, length);
    }

    @Override public Uri getUri() { return delegate == null ? null : delegate.getUri(); }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return delegate == null ? Collections.emptyMap() : delegate.getResponseHeaders();
    }

    @Override public void close() throws IOException {
        if (delegate == null) return;
        try {
            delegate.close();
        } finally {
            // In finally so the delegate is dropped even when its close throws, letting a later
            // open start fresh.
            delegate = null;
        }
    }

    @Override public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
        if (delegate != null) delegate.addTransferListener(listener);
    }
}
