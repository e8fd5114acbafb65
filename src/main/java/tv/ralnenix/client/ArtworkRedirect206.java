/*
 * Wraps HttpURLConnection to follow up to three redirects by hand, checking each hop against
 * ArtworkPolicy with the provider scope captured at open. getResponseCode walks the chain once and
 * caches the final code, and the last hop's connection, kept in current, serves the body, content
 * type and length. disconnect sets stopped and closes the current hop, so a transfer on another
 * thread ends with an IOException.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;

public final class ArtworkRedirect206 extends HttpURLConnection {
    /**
     * At most four requests: the original plus three redirects.
     */
    private static final int REDIRECTS = 3;
    private final ProviderScope scope;
    private volatile HttpURLConnection current;
    private volatile boolean stopped;
    private int code = -1;

    private ArtworkRedirect206(URL url, ProviderScope scope) {
        super(url); this.scope = scope;
    }

    public static URLConnection open(URL url) {
        return new ArtworkRedirect206(url, Session.provider == null ? null : Session.provider.scope);
    }

    @Override public void connect() throws IOException { getResponseCode(); }

    @Override public int getResponseCode() throws IOException {
        if (code != -1) return code;
        URL target = url;
        // seen refuses any URL reached twice, so a redirect loop fails at once instead of using up
        // the hops.
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (int hop = 0; hop <= REDIRECTS; hop++) {
            if (stopped) throw new IOException("Artwork cancelled");
            if (!ArtworkPolicy.allowed(target.toExternalForm(), scope) || !seen.add(target.toExternalForm()))
                throw new IOException("Artwork redirect refused");
            HttpURLConnection attempt = (HttpURLConnection) target.openConnection();
            // Published before connecting so a concurrent disconnect can close this hop; the
            // stopped check right after covers a disconnect that came just before.
            current = attempt;
            if (stopped) { attempt.disconnect(); throw new IOException("Artwork cancelled"); }
            attempt.setInstanceFollowRedirects(false);
            attempt.setConnectTimeout(getConnectTimeout());
            attempt.setReadTimeout(getReadTimeout());
            // Timeouts and the User-Agent set on the wrapper are copied to each hop.
            String agent = getRequestProperty("User-Agent");
            if (agent != null) attempt.setRequestProperty("User-Agent", agent);
            int next = attempt.getResponseCode();
            if (stopped) throw new IOException("Artwork cancelled");
            if (next == 301 || next == 302 || next == 303 || next == 307 || next == 308) {
                String location = attempt.getHeaderField("Location");
                // A redirect on the last allowed hop (hop 3) fails rather than going further.
                if (hop == REDIRECTS || location == null || location.trim().length() == 0)
                    throw new IOException("Artwork redirect limit");
                // A relative Location resolves against the current hop's URL.
                URL destination = new URL(target, location);
                // HTTPS to HTTP is refused, while HTTP to HTTPS is allowed.
                if ("https".equalsIgnoreCase(target.getProtocol())
                        && !"https".equalsIgnoreCase(destination.getProtocol()))
                    throw new IOException("Artwork redirect downgrade");
                attempt.disconnect(); target = destination; continue;
            }
            // Any other code, errors included, is cached and returned, and current stays open for
            // reading the body.
            return code = next;
        }
        throw new IOException("Artwork redirect limit");
    }

    @Override public InputStream getInputStream() throws IOException {
        getResponseCode();
        if (stopped) throw new IOException("Artwork cancelled");
        return current.getInputStream();
    }

    @Override public String getContentType() { return current == null ? null : current.getContentType(); }

    @Override public int getContentLength() { return current == null ? -1 : current.getContentLength(); }

    @Override public void disconnect() {
        stopped = true;
        HttpURLConnection attempt = current;
        if (attempt != null) attempt.disconnect();
    }

    @Override public boolean usingProxy() { HttpURLConnection attempt = current; return attempt != null && attempt.usingProxy(); }
}
