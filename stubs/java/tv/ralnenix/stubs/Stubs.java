// Stand-ins for the outside servers the code calls: entry point and router, not a stand-in itself.
// TLS on :443 (relayed to a plain HttpServer) and one HttpServer on :80 of the address stubs/hosts gives (address()) hand each
// request to the stand-in registered for its Host header. stubs/hosts maps the names here; the build's certificate (stubs/Certificates.java)
// covers them. Each stand-in computes its answers from its data file under stubs/data/.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

public final class Stubs {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static boolean started;
    /** Where the stand-ins listen: the address stubs/hosts (the JVM's -Djdk.net.hosts.file) gives their names. */
    static InetAddress address() throws IOException { return InetAddress.getByName("provider.example"); }
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stand-in"); t.setDaemon(true); return t; });

    /** Every stand-in, with the host names it answers for (each listed in stubs/hosts). */
    private static void register() {
        serve(new XtreamProvider(), "provider.example", "media.example", "media-sync.example");
        serve(new VideoSources(), "text-script.vidfix.cc", "vidsrc.to", "vaplayer.ru", "2embed.cc", "www.2embed.cc", "m4uhdfree.net", "if9.ppzj-youtube.cfd");
        serve(new Metadata(), "api.themoviedb.org", "image.tmdb.org");
        serve(new Hostline(), "feed.hostline.example", "view.hostline.example", "extras.example");
        serve(new PublicGuide(), "www.open-epg.com");
        serve(new MemberControl(), "control.example");
        serve(new UkLibraryFeeds(), "uk-guide.example", "uk-live.example");
        serve(new GoogleDns(), "dns.google");
        serve(new FootballScores(), "scores.service.example");
        serve(new F1Feed(), "api.openf1.org", "watch.ralnenix.example", "api.jolpi.ca");
        serve(new WatchmodeApi(), "api.watchmode.com");
        serve(new UpdateServer(), "updates.quillora.example");
    }

    private static void serve(HttpHandler standIn, String... names) { for (String name : names) HOSTS.put(name, standIn); }

    /**
     * Starts the servers once per JVM; tests and the start call it freely. Robolectric loads a test's classes
     * again in each sandbox, so the call is handed to this class as the application class loader holds it.
     */
    public static void start() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (Stubs.class.getClassLoader() != system) {
            try { Class.forName(Stubs.class.getName(), true, system).getMethod("start").invoke(null); return; }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("Stand-ins did not start", e.getCause() != null ? e.getCause() : e); }
        }
        synchronized (Stubs.class) {
            if (started) return;
            try {
                register();
                // The build writes the key store beside the clients' trust store, under the same password.
                String trust = System.getProperty("javax.net.ssl.trustStore");
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
                if (trust == null) throw new IllegalStateException("-Djavax.net.ssl.trustStore is not set (pom.xml sets it)");
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(Paths.get(trust).resolveSibling("server.p12"))) { keys.load(in, password); }
                KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                managers.init(keys, password);
                // Robolectric puts Conscrypt first among the security providers, and the JDK's own TLS server
                // then fails; a Conscrypt context works with or without it.
                SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
                tls.init(managers.getKeyManagers(), null, null);
                HttpServer https = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                HttpServer http = HttpServer.create(new InetSocketAddress(address(), 80), 0);
                for (HttpServer server : new HttpServer[] { https, http }) {
                    server.createContext("/", Stubs::route);
                    server.setExecutor(WORKERS);
                    server.start();
                }
                ServerSocket secure = tls.getServerSocketFactory().createServerSocket(443, 50, address());
                WORKERS.execute(() -> { while (true) try { Socket client = secure.accept(); WORKERS.execute(() -> relay(client, https.getAddress().getPort())); } catch (IOException e) { return; } });
                F1Feed.mqtt(managers);
                started = true;
            } catch (Exception e) { throw new IllegalStateException("Stand-ins did not start", e); }
        }
    }

    /**
     * The TLS side of :443. The JDK's HttpServer refuses request targets that java.net.URI refuses, while the
     * servers the code calls take OpenF1's raw "date>=" filters; so each request is read here, its '<' and '>'
     * percent-encoded, and handed to the plain server behind, one request a connection ("Connection: close"
     * both ways, so the client opens a new one for the next).
     */
    private static void relay(Socket client, int port) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
            InputStream in = c.getInputStream(), back = server.getInputStream();
            String request = head(in);
            int line = request.indexOf("\r\n");
            // Unlike the real servers, each TLS connection carries one request, with Connection:
            // close forced on request and response alike, and any '<' or '>' in the request line
            // reaches the handlers percent-encoded.
            server.getOutputStream().write((request.substring(0, line).replace("<", "%3C").replace(">", "%3E") + closing(request.substring(line))).getBytes(StandardCharsets.ISO_8859_1));
            WORKERS.execute(() -> { try { in.transferTo(server.getOutputStream()); } catch (IOException ignored) {} });
            String response = head(back);
            line = response.indexOf("\r\n");
            c.getOutputStream().write((response.substring(0, line) + closing(response.substring(line))).getBytes(StandardCharsets.ISO_8859_1));
            back.transferTo(c.getOutputStream());
        } catch (IOException | RuntimeException ignored) {}
    }

    /** An HTTP head up to and with its blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.write(b);
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** The header lines after the first, with "Connection: close" in place of any Connection header. */
    private static String closing(String headers) {
        return "\r\nConnection: close" + headers.replaceAll("(?i)\r\nConnection:[^\r]*", "");
    }

    /** True for a request that came in over TLS (through relay) rather than on :80. */
    static boolean secure(HttpExchange exchange) { return exchange.getLocalAddress().getPort() != 80; }

    private static void route(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler standIn = HOSTS.get(host);
            if (standIn == null) send(exchange, 404, "text/plain", "No stand-in answers for " + host);
            else standIn.handle(exchange);
        } catch (Exception e) {
            // A handler that throws, for example on a query number it cannot parse, answers a
            // plain-text 500 carrying the exception text rather than the service's own JSON error.
            send(exchange, 500, "text/plain", "Stand-in failed: " + e);
        } finally { exchange.close(); }
    }

    /** Reads a data file of stubs/data/ afresh, so an edit shows in the next answer. */
    static JSONObject data(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Path.of("stubs", "data", file)), StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }
}
