// Stand-in for the UK library's outside hosts: the XMLTV guide feeds (jobs.md H11, uk-guide.example) that the asset
// rivaltv-uk-guide.json names, and the channels' stream hosts (H32, uk-live.example) that rivaltv-uk-library.json names.
// Both computed from stubs/data/uk-library.json: each feed's channels get their titles back to back in slots of
// slotMinutes from the slot before now (gzip where the feed says so); each source is a short generated WAV tone,
// or 404 while the data marks it offline.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class UkLibraryFeeds implements HttpHandler {
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss '+0000'").withZone(ZoneOffset.UTC);

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            JSONObject data = Stubs.data("uk-library.json");
            String path = exchange.getRequestURI().getPath();
            JSONObject feed = data.getJSONObject("feeds").optJSONObject(path), source = data.getJSONObject("sources").optJSONObject(path);
            if (feed != null) guide(exchange, data.getInt("slotMinutes") * 60L, feed);
            else if (source != null && source.optBoolean("online")) media(exchange, source.getInt("seconds"));
            else Stubs.send(exchange, 404, "text/plain", source != null ? "This source is offline" : "Not a UK library path");
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static void guide(HttpExchange exchange, long slot, JSONObject feed) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        JSONObject channels = feed.getJSONObject("channels");
        long now = Instant.now().getEpochSecond(), first = now - now % slot - slot;
        for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
            String id = ids.next();
            xml.append(" <channel id=\"").append(id).append("\"><display-name>").append(id).append("</display-name></channel>\n");
            JSONArray titles = channels.getJSONArray(id);
            for (int i = 0; i < titles.length() * 2; i++) {
                long start = first + i * slot;
                xml.append(" <programme channel=\"").append(id).append("\" start=\"").append(XMLTV.format(Instant.ofEpochSecond(start)))
                        .append("\" stop=\"").append(XMLTV.format(Instant.ofEpochSecond(start + slot))).append("\"><title>")
                        .append(titles.getString(i % titles.length())).append("</title><desc>").append(titles.getString(i % titles.length()))
                        .append(" on ").append(id).append("</desc></programme>\n");
            }
        }
        byte[] body = xml.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
        if (feed.optBoolean("gzip")) { ByteArrayOutputStream packed = new ByteArrayOutputStream(); try (GZIPOutputStream gz = new GZIPOutputStream(packed)) { gz.write(body); } body = packed.toByteArray(); }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A mono 8 kHz 16-bit WAV of a 440 Hz tone, seconds long. */
    private static void media(HttpExchange exchange, int seconds) throws Exception {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 8000));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.capacity());
        exchange.getResponseBody().write(wav.array());
    }
}
