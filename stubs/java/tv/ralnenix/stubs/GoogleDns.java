// Stand-in for Google's DNS over HTTPS (dns.google, jobs.md H27), as GooglePlaybackDns asks it: POST /dns-query with an
// application/dns-message query for an A or AAAA record. The answer is computed from stubs/data/dns.json: the
// addresses it lists for the name and type, each in a wire-format answer record; a name or type it lacks gets an
// empty answer with an SOA, as a resolver answers a name without such records.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

final class GoogleDns implements HttpHandler {
    /** Queries answered, by name: what a test reads to see the player resolved through here. */
    static final java.util.List<String> ASKED = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            // Only POST reaches the lookup, and any other method gets 404; dns.google also answers
            // RFC 8484 GET /dns-query?dns= requests.
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/dns-query")) {
                Stubs.send(exchange, 404, "text/plain", "Not a DoH path"); return;
            }
            byte[] query = exchange.getRequestBody().readAllBytes();
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(query));
            int id = in.readUnsignedShort();
            in.skipBytes(10);
            StringBuilder name = new StringBuilder();
            for (int length; (length = in.readUnsignedByte()) != 0; ) {
                byte[] label = new byte[length]; in.readFully(label);
                name.append(name.length() == 0 ? "" : ".").append(new String(label, "US-ASCII"));
            }
            int type = in.readUnsignedShort();
            ASKED.add(name.toString());
            JSONObject entry = Stubs.data("dns.json").getJSONObject("names").optJSONObject(name.toString());
            // Any type other than 1 is looked up under AAAA, so every other record type gets AAAA
            // data or an empty answer here, whereas dns.google answers by the type asked.
            JSONArray addresses = entry == null ? null : entry.optJSONArray(type == 1 ? "A" : "AAAA");
            int count = addresses == null ? 0 : addresses.length();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            word(out, id); word(out, 0x8180); word(out, 1); word(out, count); word(out, count == 0 ? 1 : 0); word(out, 0);
            out.write(query, 12, query.length - 12);
            for (int i = 0; i < count; i++) {
                byte[] raw = InetAddress.getByName(addresses.getString(i)).getAddress();
                // Every record gets a fixed TTL of 30 seconds, where dns.google gives each cached
                // record's remaining TTL.
                word(out, 0xc00c); word(out, type); word(out, 1); word(out, 0); word(out, 30); word(out, raw.length); out.write(raw);
            }
            if (count == 0) { // SOA of the name itself: mname and rname "." then serial, refresh, retry, expire, minimum
                word(out, 0xc00c); word(out, 6); word(out, 1); word(out, 0); word(out, 30); word(out, 22);
                out.write(0); out.write(0); for (int i = 0; i < 5; i++) { word(out, 0); word(out, 30); }
            }
            byte[] body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
    }

    private static void word(ByteArrayOutputStream out, int value) { out.write(value >> 8 & 0xff); out.write(value & 0xff); }
}
