/*
 * Reads the start of a media response into a buffer, stopping early once ready recognises an ftyp
 * header, an HLS playlist or a DASH manifest, or when the stream ends.
 */
package tv.ralnenix.client.online;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

public final class MediaProbeReader {
    public static int read(InputStream input, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Probe canceled");
            int read = input.read(buffer, total, buffer.length - total);
            // At end of stream the loop stops, so the returned count can be below the buffer size.
            if (read <= 0) break;
            total += read;
            if (ready(buffer, total)) break;
        }
        return total;
    }

    public static boolean ready(byte[] bytes, int length) {
        // Twelve bytes must be present before the ftyp check at offsets 4 to 7.
        if (length >= 12 && bytes[4] == 'f' && bytes[5] == 't'
                && bytes[6] == 'y' && bytes[7] == 'p') return true;
        String text = new String(bytes, 0, length, StandardCharsets.UTF_8)
                .replace("\uFEFF", "").trim();
        return text.startsWith("#EXTM3U")
                || ((text.startsWith("<?xml") || text.startsWith("<MPD"))
                && text.contains("<MPD"));
    }
}
