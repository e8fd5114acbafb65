/*
 * Tests the provider media gate, MediaAccess.require, and the ranged MediaTransport against a
 * loopback HTTP server that serves a known byte pattern under /p. A refusal comes out as an
 * IOException whose message starts with a bracketed code, and the tests match that prefix. The
 * server counts every request, so a refusal at name lookup can be shown to send none. Its old.ts
 * paths redirect either inside or outside the scope.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider media gate and transport: scope, HTTP consent, public addresses, ranged reads. */
@RunWith(RobolectricTestRunner.class)
public class MediaAccessTest {
    private final byte[] media = new byte[1000];
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before public void serve() throws IOException {
        // Each byte is its index cast to byte, so bytes 100 to 109 read back as 100 to 109 and
        // prove the offset was honoured.
        for (int i = 0; i < media.length; i++) media[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/p/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/old.ts")) {
                // A path containing out is sent to an absolute path outside /p; otherwise the
                // relative 1.ts resolves beside old.ts, still inside /p.
                exchange.getResponseHeaders().set("Location", path.contains("out") ? "/elsewhere/1.ts" : "1.ts");
                exchange.sendResponseHeaders(302, -1); exchange.close(); return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = media.length - 1;
            // For bytes=100-109 the six-character prefix is dropped, leaving from 100 and to 109;
            // an open end keeps to at 999.
            if (range != null) { String[] r = range.substring(6).split("-"); from = Integer.parseInt(r[0]); if (r.length > 1) to = Integer.parseInt(r[1]); }
            // That example sends 10 bytes as 206; with no Range header all 1000 go out as 200.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(media, from, to - from + 1); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
    }

    @After public void stop() { server.stop(0); }

    private static String refusal(MediaAccess access, String uri) {
        // Null means require let the URI through.
        try { access.require(uri); return null; } catch (IOException e) { return e.getMessage(); }
    }

    @Test public void mediaOutsideTheSessionIsRefusedWithPlayScope() throws Exception {
        MediaAccess access = new MediaAccess(new ProviderScope("https://provider.example/p", false), "u", "pw", false);
        // Only the scope's host, its /p path and the session user in the path pass; each of the
        // next three lines changes one of these.
        assertNull(refusal(access, "https://provider.example/p/live/u/pw/1.ts"));
        assertTrue(refusal(access, "https://other.example/p/live/u/pw/1.ts").startsWith("[PLAY-SCOPE]"));
        assertTrue(refusal(access, "https://provider.example/q/live/u/pw/1.ts").startsWith("[PLAY-SCOPE]"));
        assertTrue(refusal(access, "https://provider.example/p/live/someone/pw/1.ts").startsWith("[PLAY-SCOPE]"));
        access.clear();
        // After clear the same URI fails on the session rather than on the scope.
        assertTrue(refusal(access, "https://provider.example/p/live/u/pw/1.ts").startsWith("[PLAY-SESSION]"));
    }

    @Test public void plainHttpMediaNeedsConsent() throws Exception {
        ProviderScope scope = new ProviderScope("http://provider.example", true);
        String uri = "http://provider.example/movie/u/pw/7.mp4";
        // The last constructor flag alone decides whether this plain-HTTP URI passes.
        assertTrue(refusal(new MediaAccess(scope, "u", "pw", false), uri).startsWith("[PLAY-SCOPE]"));
        assertNull(refusal(new MediaAccess(scope, "u", "pw", true), uri));
    }

    @Test public void nonPublicAddressesAreRefusedBeforeAnyRequest() throws Exception {
        ProviderScope local = new ProviderScope(base, true);
        assertTrue(refusal(new MediaAccess(local, "u", "pw", true), base + "/live/u/pw/1.ts").startsWith("[PLAY-DNS]"));
        // A name that resolves to this machine is refused at lookup, so the server sees nothing.
        String named = "http://media.test:" + server.getAddress().getPort() + "/p";
        MediaAccess access = new MediaAccess(new ProviderScope(named, true), "u", "pw",
                host -> Collections.singletonList(InetAddress.getLoopbackAddress()), true);
        MediaTransport transport = new MediaTransport(new ProviderScope(named, true), access);
        try { transport.open(named + "/live/u/pw/1.ts", 0, -1); fail(); }
        catch (IOException e) { assertTrue(MediaFailure.network(e).getMessage().startsWith("[PLAY-DNS]")); }
        // Zero requests shows the refusal came before any connection.
        assertEquals(0, requests.get());
        assertTrue(MediaAccess.publicAddress(InetAddress.getByName("8.8.8.8")));
        // None of these, IPv4 or IPv6 alike, may count as public.
        for (String a : new String[] {"10.1.2.3", "100.64.0.1", "198.18.0.1", "169.254.1.1", "::1", "fd00::1", "64:ff9b::a00:1"})
            assertFalse(a, MediaAccess.publicAddress(InetAddress.getByName(a)));
    }

    @Test public void rangedReadFollowsRedirectsInsideTheScopeOnly() throws Exception {
        MediaTransport transport = new MediaTransport(new ProviderScope(base, true), null);
        // Offset 100 and length 10 ask for bytes=100-109; the 302 from old.ts is followed to 1.ts
        // first.
        InputStream in = transport.open(base + "/old.ts", 100, 10);
        byte[] read = new byte[10];
        // read may return fewer bytes than asked, so it loops until all ten arrive.
        for (int n = 0; n < 10; ) n += in.read(read, n, 10 - n);
        assertEquals(206, transport.status);
        assertEquals(base + "/1.ts", transport.finalUri);
        assertEquals("10", transport.header("Content-Length"));
        for (int i = 0; i < 10; i++) assertEquals((byte) (100 + i), read[i]);
        transport.close();
        // The out redirect leaves /p, so open fails with PLAY-SCOPE.
        try { new MediaTransport(new ProviderScope(base, true), null).open(base + "/out/old.ts", 0, -1); fail(); }
        catch (MediaFailure e) { assertTrue(e.getMessage().startsWith("[PLAY-SCOPE]")); }
    }
}
