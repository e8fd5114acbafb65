// Stand-in for the public XMLTV guide GuideFallback127 falls back to for UK channels (jobs.md H10, www.open-epg.com).
// Answers GET /files/unitedkingdom.xml.gz: a gzipped XMLTV document computed from stubs/data/open-epg.json, its
// channels (id, display names) and their programmes (titles end to end in slots of "minutes" from midnight, from
// yesterday to two days ahead, times "yyyyMMddHHmmss +zzzz").
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Programmes here are generated, not fetched: each channel's titles repeat end to end in fixed
 * slots of its minutes from yesterday's midnight for three days, and each description only names
 * the title and channel.
 */
final class PublicGuide implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/files/unitedkingdom.xml.gz")) { Stubs.send(exchange, 404, "text/plain", "No such guide"); return; }
            JSONObject data = Stubs.data("open-epg.json");
            ZoneId zone = ZoneId.of(data.getString("timezone"));
            DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                xml.append(" <channel id=\"").append(escape(channel.getString("id"))).append("\">");
                JSONArray names = channel.getJSONArray("names");
                for (int n = 0; n < names.length(); n++) xml.append("<display-name>").append(escape(names.getString(n))).append("</display-name>");
                xml.append("</channel>\n");
            }
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                JSONArray titles = channel.getJSONArray("titles");
                ZonedDateTime start = LocalDate.now(zone).minusDays(1).atStartOfDay(zone), end = start.plusDays(3);
                for (int k = 0; start.isBefore(end); k++) {
                    ZonedDateTime stop = start.plusMinutes(channel.getInt("minutes"));
                    String title = titles.getString(k % titles.length());
                    xml.append(" <programme start=\"").append(time.format(start)).append("\" stop=\"").append(time.format(stop))
                            .append("\" channel=\"").append(escape(channel.getString("id"))).append("\"><title>").append(escape(title))
                            .append("</title><desc>").append(escape(title + " on " + channel.getJSONArray("names").getString(0) + "."))
                            .append("</desc></programme>\n");
                    start = stop;
                }
            }
            xml.append("</tv>\n");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(xml.toString().getBytes(StandardCharsets.UTF_8)); }
            exchange.getResponseHeaders().set("Content-Type", "application/gzip");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
