/*
 * Fetches JSON from a fixed source endpoint and checks candidate video URLs. get accepts only
 * paths that fully match one of five allowed shapes. It requests BASE plus that path with timeouts
 * and without following redirects, caps the body at 5,000,000 bytes, and returns the parsed object
 * only when its "status" flag is true. encode produces query values that fit the search pattern,
 * since URLEncoder emits only letters, digits, '.', '-', '*', '_', '+' and '%'.
 */
package tv.ralnenix.client.online;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public final class SourceApi {
    public static final String BASE = "https://text-script.vidfix.cc/wp-json/vidsrc/v1/";
    public static final String ORIGIN = "https://text-script.vidfix.cc";

    /**
     * UTF-8 is a required charset on every Java platform, so the wrapped checked exception is not
     * expected in practice.
     */
    public static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    public static boolean directVideo(String value, String type) {
        try {
            URL url = new URL(value);
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getHost().length() == 0) return false;
            String path = url.getPath().toLowerCase(Locale.ROOT);
            return !"embed".equals(type) && (path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".mpd"));
        } catch (Exception e) { return false; }
    }

    public static JSONObject get(String path) throws Exception {
        // String.matches must cover the whole path, for example "movies/latest/page-3.json". A
        // null path fails every pattern and is rejected below.
        boolean movie = path != null && path.matches("movies/latest/page-[0-9]+\\.json");
        boolean tv = path != null && path.matches("tvshows/latest/page-[0-9]+\\.json");
        boolean episodes = path != null && path.matches("episodes\\?series_tmdb_id=[0-9]+&season=[0-9]+");
        boolean search = path != null && path.matches("player/search\\?q=[A-Za-z0-9%+_.~*-]*&type=(?:movie|tv)");
        // Season and episode are optional, but they must appear together and in that order.
        boolean sources = path != null && path.matches("player/sources\\?type=(?:movie|tv)&tmdb_id=[0-9]+&imdb_id=tt[0-9]+(?:&season=[0-9]+&episode=[0-9]+)?");
        if (!movie && !tv && !episodes && !search && !sources) throw new Exception("Invalid source request");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        SourceWarm040.opened(connection);
        // With redirects off, a 3xx reply reaches the non-200 branch and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "RivalTV-Online-Test/0.1");
        try {
            int code = connection.getResponseCode();
            // A 403 gets its own message, and every other non-200 code reports its number.
            if (code != 200) throw new Exception(code == 403 ? "Source refused access. Try again later." : "Source unavailable (HTTP " + code + ").");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Interruption is checked only between reads, so a blocked read waits for the
                    // 12 s read timeout.
                    if (Thread.currentThread().isInterrupted()) throw new Exception("Request cancelled");
                    // The limit is checked before writing, so the buffer never passes 5,000,000
                    // bytes, and a body of exactly that size is accepted.
                    if (out.size() + read > 5_000_000) throw new Exception("Source response too large");
                    out.write(buffer, 0, read);
                }
            } finally { in.close(); }
            JSONObject parsed = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            // A missing or false "status" is treated as failure, even when the JSON parsed.
            if (!parsed.optBoolean("status", false)) throw new Exception("Source returned no usable data");
            return parsed;
        } finally { connection.disconnect(); }
    }
}
