/*
 * Scores a probe response: classify gives -1 for error statuses or an HTML page, 1 for an HLS
 * playlist, a DASH manifest or an ftyp box header, and 0 otherwise.
 */
package tv.ralnenix.client.online;

import java.nio.charset.Charset;
import java.util.Locale;

public final class MediaPrefix040 {
    public static int classify(int code, String contentType, byte[] body, int length) {
        if (code == 401 || code == 403 || code == 404 || code == 410 || code >= 500) return -1;
        if (code != 200 && code != 206) return 0;
        if (length <= 0) return 0;
        String text = new String(body, 0, length, Charset.forName("UTF-8")).replace("\uFEFF", "").trim();
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("<!doctype html") || lower.startsWith("<html")) return -1;
        if (text.startsWith("#EXTM3U") || (lower.contains("<mpd") && lower.contains("urn:mpeg:dash")))
            return 1;
        // Bytes 4 to 7 spelling ftyp mark an ISO media file header.
        return length >= 8 && body[4] == 'f' && body[5] == 't'
                && body[6] == 'y' && body[7] == 'p' ? 1 : 0;
    }

    public static int adjust(int score, int direction, long latency) {
        // Latency outside 0 to 29,999 or the exact score -2147483647 leaves the score unchanged;
        // otherwise 5 with direction 1 becomes 100005.
        if (score == -2147483647 || latency < 0 || latency >= 30_000) return score;
        return score + (direction > 0 ? 100_000 : (direction < 0 ? -100_000 : 0));
    }
}
