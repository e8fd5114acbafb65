/*
 * A gate that every provider media request of one playback session passes twice: require checks
 * the URI text before a request is built, and lookup checks the addresses OkHttp resolves for its
 * host. Both refuse once clear has run, and that state is shared under this object's lock with
 * MediaTransport.client, which builds the client that clear later tears down. publicAddress is the
 * one address rule both paths use. prepare must run before a new start, because clear closes the
 * resolver.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * One playback session's media gate: every provider media request must stay under the session's
 * server, use HTTPS unless HTTP media was consented, name only this account in its media path and
 * reach only public addresses. clear ends the session and cancels its requests.
 */
final class MediaAccess {
    /** Resolves a media host name; the answers are checked before any connection. */
    interface Resolver { List<InetAddress> resolve(String host) throws UnknownHostException; }

    // Without an explicit resolver the system's own lookup is used.
    private static final Resolver SYSTEM = host -> Arrays.asList(InetAddress.getAllByName(host));
    /**
     * Only paths whose first segment below the base is one of these media kinds get the account
     * check in require; any other first segment skips it.
     */
    private static final List<String> KINDS = Arrays.asList("live", "movie", "series", "timeshift");
    private final ProviderScope scope;
    private final String user, password;
    private final Resolver resolver;
    private final boolean httpMedia;
    /** The session's own client, built by MediaTransport.client and dropped by clear. */
    OkHttpClient client;
    /**
     * Written only under this object's lock and never reset, not even by prepare, so a cleared
     * gate refuses every later require and lookup.
     */
    private boolean cleared;

    MediaAccess(ProviderScope scope, String user, String password, boolean httpMedia) {
        this(scope, user, password, SYSTEM, httpMedia);
    }

    MediaAccess(ProviderScope scope, String user, String password, Resolver resolver, boolean httpMedia) {
        this.scope = scope; this.user = user; this.password = password;
        // A null resolver falls back to the system lookup, so lookup never has to test for one.
        this.resolver = resolver == null ? SYSTEM : resolver; this.httpMedia = httpMedia;
    }

    /**
     * Checks run before any request, so a refusal never sends the URI or the credentials it holds.
     * A literal address is checked here because OkHttp never asks the resolver about one.
     */
    void require(String uri) throws IOException {
        // The session check comes first, so an ended session answers PLAY-SESSION even for a URI
        // that would also fail the scope checks.
        synchronized (this) { if (cleared) throw new MediaFailure("PLAY-SESSION", "Provider session has ended."); }
        if (uri == null || !scope.sameOriginPath(uri)) throw new MediaFailure("PLAY-SCOPE",
                "Provider playlist, segment or key is outside this approved server session. No request or credential forwarding was made.");
        // HTTPS always passes this step; plain HTTP needs both the consent passed to the
        // constructor and the scope's own HTTP permission.
        if (!Playlist.isHttps(uri) && !(httpMedia && scope.allowsHttp(uri))) throw new MediaFailure("PLAY-SCOPE",
                "Plain HTTP media needs this account's HTTP media permission. No request was made.");
        URI parsed;
        // The failure message leaves out the URI, so a malformed address is never echoed to the
        // user.
        try { parsed = new URI(uri); } catch (Exception invalid) { throw new MediaFailure("PLAY-SCOPE", "Provider media address is invalid."); }
        // Below the base, a media kind is followed by this account's encoded user and password, as
        // Xtream builds them; "/live/other/x/1.ts" names another account and is refused.
        String[] parts = parsed.getRawPath().substring(URI.create(scope.base).getRawPath().length() + 1).split("/", -1);
        // Example: base path "/p" and path "/p/live/u/pw/1.ts" give parts [live, u, pw, 1.ts],
        // which passes when u and pw are this account's encoded user and password; "/p/live/u" has
        // three parts and is refused.
        if (KINDS.contains(parts[0]) && (parts.length < 4 || !parts[1].equals(Xtream.encode(user))
                || !parts[2].equals(Xtream.encode(password)))) throw new MediaFailure("PLAY-SCOPE",
                "Provider media path does not belong to this account session. No request was made.");
        InetAddress literal = NumericAddress.parse(parsed.getHost());
        // Wrapping the UnknownHostException through network makes a literal private address fail
        // with the same PLAY-DNS code as a resolved one.
        if (literal != null && !publicAddress(literal))
            throw MediaFailure.network(new UnknownHostException("Private or reserved media address."));
    }

    /**
     * The OkHttp lookup for media host names. One private or reserved answer refuses the whole
     * name, so a mixed answer can never reach a local address.
     */
    List<InetAddress> lookup(String host) throws UnknownHostException {
        synchronized (this) { if (cleared) throw new UnknownHostException("Provider session has ended."); }
        // The resolver's own UnknownHostException propagates as is.
        List<InetAddress> found = resolver.resolve(host);
        if (found == null || found.isEmpty()) throw new UnknownHostException("No media address.");
        for (InetAddress address : found) if (!publicAddress(address)) throw new UnknownHostException("Private or reserved media address.");
        return found;
    }

    /** Reopens the resolver for a new start; an encrypted resolver drops earlier lookups. */
    void prepare() { GooglePlaybackDns.lifecycle(resolver, false); }

    /**
     * Ends the session: later requests fail with PLAY-SESSION, running ones are cancelled, pooled
     * connections are evicted off this thread and the resolver is closed.
     */
    void clear() {
        OkHttpClient owned;
        // Taking and nulling the client in one locked step means a concurrent
        // MediaTransport.client, which locks the same object, either sees the old client before
        // this or a null after it.
        synchronized (this) { cleared = true; owned = client; client = null; }
        // Runs outside the lock, so require and lookup on other threads are not held while
        // requests are cancelled and the pool is evicted.
        if (owned != null) { owned.dispatcher().cancelAll(); DnsPoolCleanup84.evict(owned.connectionPool()); }
        GooglePlaybackDns.lifecycle(resolver, true);
    }

    /**
     * Global unicast only: the ranges refused here are those DestinationDetails.category names.
     * IPv6 must lie in 2000::/3; a NAT64 address is judged by its embedded IPv4 address.
     */
    static boolean publicAddress(InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        // getAddress gives 4 bytes for IPv4 and 16 for IPv6; any other length is refused below.
        byte[] b = address.getAddress();
        if (b.length == 16) {
            InetAddress embedded = Nat64Support.embedded(b);
            if (embedded != null) return publicAddress(embedded);
            int b0 = b[0] & 0xff, b1 = b[1] & 0xff, b2 = b[2] & 0xff, b3 = b[3] & 0xff;
            // Outside 2000::/3 (this includes fc00::/7), documentation, 2002::/16 and 2001::/23.
            return (b0 & 0xe0) == 0x20
                    && !(b0 == 0x20 && b1 == 0x01 && b2 == 0x0d && b3 == 0xb8 || b0 == 0x3f && b1 == 0xff && (b2 & 0xf0) == 0)
                    && !(b0 == 0x20 && b1 == 0x02 || b0 == 0x20 && b1 == 0x01 && b2 < 0x02);
        }
        if (b.length != 4) return false;
        int b0 = b[0] & 0xff, b1 = b[1] & 0xff, b2 = b[2] & 0xff;
        // Private, shared carrier, documentation, benchmark, then 0/8, 192.0.0/24, 192.88.99/24
        // and 240/4 (which holds the broadcast address).
        return !(b0 == 10 || b0 == 172 && b1 >= 16 && b1 <= 31 || b0 == 192 && b1 == 168
                || b0 == 100 && b1 >= 64 && b1 <= 127
                || b0 == 192 && b1 == 0 && b2 == 2 || b0 == 198 && b1 == 51 && b2 == 100 || b0 == 203 && b1 == 0 && b2 == 113
                || b0 == 198 && (b1 == 18 || b1 == 19)
                || b0 == 0 || b0 == 192 && b1 == 0 && b2 == 0 || b0 == 192 && b1 == 88 && b2 == 99 || b0 >= 240);
    }
}
