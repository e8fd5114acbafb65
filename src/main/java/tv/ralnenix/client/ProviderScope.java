package tv.ralnenix.client;

import java.net.URI;
import java.net.URLDecoder;

// Decides which URLs belong to the configured provider and may be requested.
final class ProviderScope {
    /**
     * base is the normalised server. http is true only when that base itself is plain HTTP, and it
     * gates every HTTP request below.
     */
    final String base;
    final boolean http;

    ProviderScope(String value, boolean allowHttp) throws Xtream.Failure {
        base = Xtream.server(value, allowHttp);
        http = base.startsWith("http://");
    }

    /**
     * Accepts only http URLs with a host, no user info, no fragment, and either no port or one in
     * 1–65535. Any parse failure gives false.
     */
    static boolean isHttp(String value) {
        try {
            URI uri = new URI(value);
            return "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && (uri.getPort() == -1 || (uri.getPort() > 0 && uri.getPort() <= 65535));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The path must extend the base path plus "/", so base "/p" admits "/p/a" but not "/pa" or
     * "/p" itself. A URL without a host throws and gives false.
     */
    private boolean sameBase(String value) {
        try {
            URI candidate = new URI(value);
            URI provider = new URI(base);
            int candidatePort = candidate.getPort() == -1 ? candidate.getScheme().equalsIgnoreCase("http") ? 80 : 443 : candidate.getPort();
            int providerPort = provider.getPort() == -1 ? http ? 80 : 443 : provider.getPort();
            return candidate.getScheme().equalsIgnoreCase(provider.getScheme())
                && candidate.getHost().equalsIgnoreCase(provider.getHost())
                && candidatePort == providerPort
                && candidate.getRawPath().startsWith(provider.getRawPath() + "/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * HTTP is allowed only when the configured base is HTTP, the URL is well-formed HTTP, and it
     * stays under the base.
     */
    boolean allowsHttp(String value) {
        return http && isHttp(value) && sameBase(value) && safePath(value);
    }

    boolean sameOriginPath(String value) {
        return sameBase(value) && safePath(value);
    }

    private boolean safePath(String value) {
        try {
            URI uri = new URI(value);
            // Reject embedded credentials and fragments outright.
            if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) return false;
            String path = uri.getRawPath();
            // Check dot segments and backslashes through up to three rounds of percent-decoding.
            for (int i = 0; i < 3; i++) {
                for (String segment : path.split("/")) if (segment.equals(".") || segment.equals("..")
                    || segment.indexOf('\\') >= 0) return false;
                String decoded = URLDecoder.decode(path, "UTF-8");
                if (decoded.equals(path)) break;
                path = decoded;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Only the provider's player_api.php endpoint, over HTTPS or consented HTTP.
    boolean api(String value) {
        if (!Playlist.isHttps(value) && !allowsHttp(value)) return false;
        if (!sameBase(value)) return false;
        try {
            // The query is not part of the raw path. The path must equal exactly base path +
            // "/player_api.php", so "/player_api.php/x" fails.
            return new URI(value).getRawPath().equals(new URI(base).getRawPath() + "/player_api.php");
        } catch (Exception ignored) {
            return false;
        }
    }

    // Artwork may be any HTTPS URL, or HTTP under the consented provider base.
    boolean artwork(String value) {
        return Playlist.isHttps(value) || allowsHttp(value);
    }

    // Provider playback must stay under its source's base path; other playback must be a web URL.
    static boolean media(String value, boolean providerPlaying, Xtream.Connection connection) {
        Xtream.Connection canonical = Hybrid198.source(connection, value);
        if (!providerPlaying) return PlaylistWeb187.isWeb(value);
        // Without a matching source connection, provider playback is refused.
        return canonical != null && canonical.scope.sameOriginPath(value)
            && (Playlist.isHttps(value) || canonical.scope.allowsHttp(value));
    }
}
