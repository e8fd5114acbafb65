/*
 * Resolves host names for MediaAccess over DNS-over-HTTPS to dns.google. It asks for IPv4 then
 * IPv6 records, merges them, and caches the result for a short, TTL-bounded time. An epoch
 * counter, guarded by this object's lock, ties each in-flight call and cache read to one
 * generation. reset bumps it, cancels tracked calls and clears the cache, so work started earlier
 * fails at its next check. Literal IP addresses skip the network, and every I/O failure surfaces
 * as UnknownHostException with no system DNS fallback.
 */
package tv.ralnenix.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class GooglePlaybackDns implements MediaAccess.Resolver {
    private final SecureRandom random = new SecureRandom();
    /**
     * Calls currently executing in ask, kept so reset can cancel them; guarded by this.
     */
    private final Set<Call> calls = new HashSet<>();
    /**
     * Insertion-ordered, so the first key is the oldest insert, which resolve evicts when the
     * cache is full.
     */
    private final LinkedHashMap<String, Entry> cache = new LinkedHashMap<>();
    /**
     * No proxy, redirects, retries, cookies or authentication, so each query goes only to the
     * pinned resolver; connect and read allow 6 s each, and a whole call 8 s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS)
            .dns(new Dns() {
                // Only the resolver host itself is looked up, pinned to its fixed addresses.
                @Override
                public List<InetAddress> lookup(String host) throws UnknownHostException {
                    if (!"dns.google".equals(host)) throw new UnknownHostException("Resolver bootstrap rejected.");
                    // A test bench may point the bootstrap at its own stand-in; by default it is Google's.
                    String bench = System.getProperty("tv.ralnenix.doh.bootstrap");
                    if (bench != null) return Collections.singletonList(InetAddress.getByName(bench));
                    return Arrays.asList(InetAddress.getByAddress(new byte[]{8, 8, 8, 8}),
                            InetAddress.getByAddress(new byte[]{8, 8, 4, 4}));
                }
            }).build();
    /**
     * Generation counter, incremented by every reset; each resolve captures it and aborts once it
     * differs.
     */
    private int epoch;
    /**
     * Once true, every check fails until a later reset(false) clears it.
     */
    private boolean closed;

    /**
     * Both modes invalidate in-flight work and the cache; close also cancels all dispatcher calls
     * and hands the connection pool to DnsPoolCleanup84.
     */
    public synchronized void reset(boolean close) {
        epoch++;
        closed = close;
        for (Call call : calls) call.cancel();
        calls.clear();
        cache.clear();
        if (close) {
            client.dispatcher().cancelAll();
            DnsPoolCleanup84.evict(client.connectionPool());
        }
    }

    /**
     * Lets callers holding only the interface type reset this implementation; other resolvers are
     * left untouched.
     */
    static void lifecycle(MediaAccess.Resolver resolver, boolean close) {
        if (resolver instanceof GooglePlaybackDns) ((GooglePlaybackDns) resolver).reset(close);
    }

    /**
     * The InterruptedIOException thrown here is caught in resolve and rethrown as
     * UnknownHostException.
     */
    private void check(int current) throws IOException {
        synchronized (this) {
            if (closed || current != epoch) throw new InterruptedIOException("Encrypted DNS cancelled.");
        }
    }

    private DohWire.Result ask(String host, int type, int current) throws IOException {
        check(current);
        // A fresh message id from 0 to 65535 for each query, passed to DohWire.parse together with
        // host and type.
        int id = random.nextInt(65_536);
        byte[] query = DohWire.query(host, type, id);
        Request request = new Request.Builder().url("https://dns.google/dns-query").header("Accept", "application/dns-message")
                .post(RequestBody.create(MediaType.parse("application/dns-message"), query)).build();
        Call call = client.newCall(request);
        // Rechecked under the lock before registering, so a reset that ran since the first check
        // cannot miss this call.
        synchronized (this) { check(current); calls.add(call); }
        Response response = null;
        try {
            response = call.execute();
            check(current);
            String content = response.header("Content-Type");
            // Parameters after ';' are ignored, so "application/dns-message; charset=x" is
            // accepted.
            if (response.code() != 200 || content == null
                    || !"application/dns-message".equalsIgnoreCase(content.split(";", 2)[0].trim())
                    || response.body() == null) throw DohWire.bad();
            // contentLength is -1 when the length is unknown, so the read loop's cap still applies
            // then.
            if (response.body().contentLength() > 16_384) throw DohWire.bad();
            InputStream in = response.body().byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Read with a hard size cap, aborting as soon as the epoch changes.
            for (int read; (read = in.read(chunk)) != -1; ) {
                check(current);
                // After sixteen 1024-byte chunks (16384 bytes), even one more byte rejects the
                // reply.
                if (out.size() + read > 16_384) throw DohWire.bad();
                out.write(chunk, 0, read);
            }
            check(current);
            return DohWire.parse(out.toByteArray(), host, type, id);
        } finally {
            // Runs on success and failure alike, so the call always leaves the tracked set.
            if (response != null) response.close();
            synchronized (this) { calls.remove(call); }
        }
    }

    @Override public List<InetAddress> resolve(String raw) throws UnknownHostException {
        try {
            int current;
            synchronized (this) { current = epoch; check(current); }
            // A non-null result is a literal address, returned without touching the cache or the
            // network.
            InetAddress address = NumericAddress.parse(raw);
            if (address != null) { check(current); return Collections.singletonList(address); }
            String host = DohWire.host(raw);
            long now = System.nanoTime();
            synchronized (this) {
                check(current);
                Entry cached = cache.get(host);
                // Expired entries are only bypassed here, not removed; a copy is returned so
                // callers cannot alter the cached list.
                if (cached != null && now < cached.until) return new ArrayList<>(cached.addresses);
            }
            // Queries run one after the other, type 1 then type 28; if either throws, the whole
            // resolve fails even when the other had answers.
            DohWire.Result ipv4 = ask(host, 1, current);
            DohWire.Result ipv6 = ask(host, 28, current);
            check(current);
            List<InetAddress> addresses = new ArrayList<>(ipv4.addresses);
            addresses.addAll(ipv6.addresses);
            if (addresses.isEmpty()) throw DohWire.bad();
            // The shorter TTL wins, in seconds: 300 and 60 give 60, stored as a deadline
            // 60,000,000,000 ns ahead; a TTL of zero skips caching.
            long ttl = Math.min(ipv4.ttl, ipv6.ttl);
            synchronized (this) {
                check(current);
                if (ttl > 0) {
                    // Evict the oldest entry once the cache is full.
                    if (cache.size() >= 32) cache.remove(cache.keySet().iterator().next());
                    cache.put(host, new Entry(new ArrayList<>(addresses), System.nanoTime() + ttl * 1_000_000_000L));
                }
            }
            return addresses;
        } catch (IOException ignored) {
            throw new UnknownHostException("Google encrypted DNS failed or was cancelled. No system DNS fallback.");
        }
    }

    /**
     * until is a System.nanoTime deadline and is only compared against nanoTime.
     */
    static final class Entry {
        final List<InetAddress> addresses;
        final long until;
        Entry(List<InetAddress> a, long u) { addresses = a; until = u; }
    }
}
