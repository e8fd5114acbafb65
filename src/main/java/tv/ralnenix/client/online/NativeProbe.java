/*
 * Decides whether a URL is worth probing, then fetches its first kilobyte on a small background
 * pool and reports a media type sniffed from the bytes and the Content-Type header. check filters
 * through NativePolicy.mediaCandidate, skips URLs already in the shared pending set, and queues a
 * task that calls classify and then calls Result.ready, but only with a non-empty type. candidate
 * is a stricter path-based filter that check does not apply itself.
 */
package tv.ralnenix.client.online;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded background probe that sniffs the media type behind candidate URLs. */
public final class NativeProbe {
    /**
     * One core thread and a four-slot queue; a second thread starts only once the queue is full,
     * and past that AbortPolicy throws RejectedExecutionException, so at most six probes are in
     * flight.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 2, 30L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4), new ThreadPoolExecutor.AbortPolicy());
    /**
     * URLs with a probe queued or running; the task's finally block or the rejection handler
     * removes each entry, so the URL can be probed again.
     */
    private static final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    public static boolean candidate(String url) {
        if (!NativePolicy.mediaCandidate(url)) return false;
        try {
            String path = new java.net.URI(url).getPath().toLowerCase(Locale.ROOT);
            // Static assets are excluded by extension, then the path must contain one of the
            // streaming hints; a null path or malformed URI lands in the catch and yields false.
            return !path.matches(".*\\.(js|css|jpg|jpeg|png|webp|gif|svg|woff|woff2)$")
                    && (path.contains("/stream") || path.contains("/video") || path.contains("/hls")
                    || path.contains("/dash") || path.contains("/manifest")
                    || path.contains("/playback"));
        } catch (Exception e) {
            return false;
        }
    }

    public static String classify(String contentType, byte[] bytes, int length) {
        String mime = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT)
                .split(";", 2)[0].trim();
        // Only the bytes actually read are decoded, and a byte-order mark is stripped so a
        // BOM-prefixed playlist still starts with #EXTM3U.
        String prefix = new String(bytes, 0, Math.max(0, length), StandardCharsets.UTF_8)
                .replace("\uFEFF", "").trim();
        if (prefix.startsWith("#EXTM3U")) return "application/x-mpegURL";
        if ((prefix.startsWith("<?xml") || prefix.startsWith("<MPD")) && prefix.contains("<MPD"))
            return "application/dash+xml";
        // Bytes 4 to 7 spelling ftyp mark an ISO base media file box header, whatever type the
        // server declared.
        if (length >= 12 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p')
            return "video/mp4";
        // Header-only fallbacks: a playlist type is rejected when the body starts with '<', as an
        // HTML page would, and a DASH type alone never qualifies because the body sniff above
        // found no MPD element.
        if (mime.equals("application/vnd.apple.mpegurl") || mime.equals("application/x-mpegurl"))
            return prefix.startsWith("<") ? "" : "application/x-mpegURL";
        if (mime.equals("application/dash+xml")) return "";
        return mime.equals("video/mp4") && !prefix.startsWith("<") ? "video/mp4" : "";
    }

    public static void check(final String url, final Map<String, String> headers,
            final String agent, final Result result) {
        if (!NativePolicy.mediaCandidate(url) || !pending.add(url)) return;
        try {
            worker.execute(new Runnable() { public void run() {
                String mime = "";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new java.net.URL(url).openConnection();
                    // Redirects are not followed, so a 3xx response fails the status check below
                    // and yields no type.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Range", "bytes=0-1023");
                    connection.setRequestProperty("User-Agent", agent);
                    // Caller headers are applied after User-Agent, so they can replace it.
                    for (Map.Entry<String, String> header : headers.entrySet())
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    int status = connection.getResponseCode();
                    if (status == 200 || status == 206) {
                        InputStream input = connection.getInputStream();
                        try {
                            byte[] buffer = new byte[1024];
                            int read = MediaProbeReader.read(input, buffer);
                            mime = classify(connection.getContentType(), buffer, read);
                        } finally {
                            input.close();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                    // Cleared before the callback runs, so the callback runs on the pool thread
                    // with the URL already eligible for another probe.
                    pending.remove(url);
                }
                if (mime.length() > 0) result.ready(mime);
            }});
        } catch (RejectedExecutionException e) {
            pending.remove(url);
        }
    }

    public interface Result { void ready(String mime); }
}
