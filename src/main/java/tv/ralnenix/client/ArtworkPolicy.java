/*
 * Static checks applied to artwork: which URLs may be fetched, which decoded sizes are acceptable,
 * and a size-capped read of a response body.
 */
package tv.ralnenix.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;

final class ArtworkPolicy {

    static final int MAX_BYTES = 4 * 1024 * 1024;

    static final int MAX_SIDE = 4096;

    static boolean allowed(String raw) {
        return allowed(raw, null);
    }

    static boolean allowed(String raw, ProviderScope scope) {
        // Requires HTTPS unless the scope allows plain HTTP for this URL, caps the URL at 4096
        // characters, and rejects paths that look like stream or API endpoints; an unparsable URI
        // or a null path lands in the catch and returns false.
        if (raw == null || raw.length() > MAX_SIDE ||
                (!Playlist.isHttps(raw) && (scope == null || !scope.allowsHttp(raw)))) return false;
        try {
            String path = new URI(raw).getPath().toLowerCase(Locale.ROOT);
            return !path.contains("player_api.php") && !path.contains("/live/")
                    && !path.contains("/movie/") && !path.contains("/series/");
        } catch (Exception error) { return false; }
    }

    static boolean dimensions(int width, int height) {
        // The long multiply avoids int overflow; 4096x4096 passes the side limits but is
        // 16,777,216 pixels, above the 12,000,000 cap.
        return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE
                && (long) width * height <= 12_000_000L;
    }

    static byte[] read(java.io.InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Throws as soon as the body would pass 4 MiB, before copying that chunk.
            if (output.size() + count > MAX_BYTES) {
                throw new IOException("Artwork unavailable.");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
