/*
 * Guards every provider download. phase names a request from its URL, budget turns that phase into
 * a byte limit, and the Bounded stream enforces the limit and the cancellation check on each read.
 * bytes drains a body through Bounded in one go, while Array walks a top-level JSON array element
 * by element over the same kind of stream. Both report read time and byte counts to ImportMetrics.
 */
package tv.ralnenix.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, cancellable reading of provider bodies: one size budget per phase, named from the URL. */
final class ProviderBody {
    /**
     * A worker is cancelled by interrupting it (Future.cancel(true)). The interrupt flag is left
     * set, so every later check on that thread fails too.
     */
    static void cancelled() throws InterruptedIOException {
        // isInterrupted reads the flag without clearing it, unlike Thread.interrupted.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Provider request cancelled");
    }

    /**
     * Names a request by its player_api.php action, e.g. "get_vod_streams" gives
     * "MOVIE-CATALOGUE" and no action gives "ACCOUNT". Any other address is a playlist.
     */
    static String phase(String url) {
        String path, query;
        try { URI uri = new URI(url); path = uri.getRawPath(); query = uri.getRawQuery(); }
        catch (Exception ignored) { return "PROVIDER"; }
        if (path == null || !path.endsWith("/player_api.php")) return "PLAYLIST";
        String action = "";
        // Xtream.encode escapes "&" and "=", so a credential can never pose as the action.
        if (query != null) for (String pair : query.split("&")) if (pair.startsWith("action=")) action = pair.substring(7);
        switch (action) {
            case "": return "ACCOUNT";
            case "get_live_categories": return "LIVE-CATEGORIES";
            case "get_live_streams": return "LIVE-CATALOGUE";
            case "get_vod_categories": return "MOVIE-CATEGORIES";
            case "get_vod_streams": return "MOVIE-CATALOGUE";
            case "get_series_categories": return "SERIES-CATEGORIES";
            case "get_series": return "SERIES-CATALOGUE";
            case "get_vod_info": case "get_series_info": return "DETAILS";
            case "get_short_epg": case "get_simple_data_table": return "EPG";
            default: return "PROVIDER";
        }
    }

    /**
     * Bytes allowed per phase. Category lists hold at most 10,000 rows and catalogues 250,000; the
     * account (1 MiB) and details (5 MiB) match the checks in Xtream. EPG also carries the replay
     * guide's channel list.
     */
    static int budget(String phase) {
        // ACCOUNT, PROVIDER and any unknown phase fall through to 1 MiB. The largest budget, 256
        // MiB, is 268,435,456 bytes, well within an int.
        if (phase.endsWith("CATALOGUE")) return 256 * 1_048_576;
        if (phase.equals("PLAYLIST")) return 128 * 1_048_576;
        if (phase.endsWith("CATEGORIES")) return 4 * 1_048_576;
        if (phase.equals("EPG")) return 8 * 1_048_576;
        if (phase.equals("DETAILS")) return 5 * 1_048_576;
        return 1_048_576;
    }

    /** The message names the phase and the limit, never the URL or the response. */
    static Xtream.Failure size(String phase, int limit) {
        // All budgets here are whole MiB, so 268,435,456 prints as "256 MiB"; a limit such as
        // 1,500 would print as "1500-byte".
        return new Xtream.Failure("[RESPONSE-SIZE/" + phase + "] Provider response is larger than the "
                + (limit % 1_048_576 == 0 ? limit / 1_048_576 + " MiB" : limit + "-byte") + " limit for this stage. "
                + "Nothing partial was installed. Ask the provider whether this account's lists are unusually large.");
    }

    /** Reads the whole body within the phase budget and closes the stream. */
    static byte[] bytes(InputStream in, String phase) throws IOException {
        long started = System.nanoTime();
        try (Bounded body = new Bounded(in, phase)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16_384]; int read;
            while ((read = body.read(buffer)) != -1) out.write(buffer, 0, read);
            ImportMetrics.record(phase, body.readNanos, 0, 0, 0, System.nanoTime() - started, 0, body.count);
            return out.toByteArray();
        }
    }

    /** The stream under the phase budget; each read checks cancellation first. */
    static InputStream bounded(InputStream in, String phase) { return new Bounded(in, phase); }

    private static final class Bounded extends FilterInputStream {
        final String phase; final int limit; long count, readNanos;
        Bounded(InputStream in, String phase) { super(in); this.phase = phase; limit = budget(phase); }
        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            // Single-byte reads go through the array read, so they are counted and checked too; &
            // 0xFF keeps a 0xFF byte (255) apart from end of stream (-1).
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            // The cancellation check runs before each underlying read, so an interrupted worker
            // stops at its next chunk.
            cancelled();
            long start = System.nanoTime();
            int read = super.read(buffer, offset, length);
            readNanos += System.nanoTime() - start;
            // One byte over the budget is enough to refuse the body.
            if (read > 0 && (count += read) > limit) throw size(phase, limit);
            return read;
        }
    }

    /**
     * Streams the objects of a top-level JSON array one at a time, so a catalogue never sits in
     * memory whole. next() gives null for an element that is not an object; callers count it as
     * skipped. More than maxRows elements, or anything that is not a JSON array, fails.
     */
    static final class Array implements Closeable {
        private final Bounded body; private final Reader in; private final String phase; private final int maxRows;
        private final long started = System.nanoTime();
        /**
         * peeked holds one character of lookahead, with -2 meaning none is held, since -1 is end
         * of stream; rows counts elements begun, ready marks one found but not yet taken, and
         * ended is set after the closing bracket.
         */
        private int rows, peeked = -2; private boolean ended, ready;
        Array(InputStream source, String phase, int maxRows) throws IOException {
            body = new Bounded(source, phase); this.phase = phase; this.maxRows = maxRows;
            in = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8), 16_384);
            // A leading byte-order mark is allowed, as in Xtream.decode. A refused start closes
            // the stream, since try-with-resources never sees this object.
            try { if (skip() == '\uFEFF') read(); if (skip() != '[') throw schema(); read(); }
            catch (IOException refused) { in.close(); throw refused; }
        }
        boolean hasNext() throws IOException {
            if (ready) return true;
            if (ended) return false;
            int c = skip();
            // A comma is required only between elements: after the first one, anything but "," or
            // "]" is refused, so "[1 2]" fails at the 2, while "[]" ends at once with no rows.
            if (rows > 0 && c == ',') { read(); c = skip(); }
            else if (c == ']') { read(); ended = true;
                // Parse time is the total elapsed time less the time spent in reads.
                ImportMetrics.record(phase, body.readNanos, System.nanoTime() - started - body.readNanos, 0, 0, System.nanoTime() - started, rows, body.count);
                return false; }
            else if (rows > 0) throw schema();
            // This refuses an empty slot, such as the trailing comma in "[{},]", a leading comma,
            // or a body that stops mid-list.
            if (c == -1 || c == ']' || c == ',') throw schema();
            // rows rises before the check, so with maxRows 3 the fourth element fails before any
            // of its text is read.
            if (++rows > maxRows) throw new Xtream.Failure("[RESPONSE-ROWS/" + phase + "] Provider list has more than "
                    + maxRows + " rows. Nothing partial was installed.");
            return ready = true;
        }
        JSONObject next() throws IOException {
            if (!hasNext()) throw schema();
            ready = false;
            String value = element();
            if (!value.startsWith("{")) return null;
            try { return new JSONObject(value); } catch (JSONException invalid) { throw schema(); }
        }
        /** One element's text: brackets are counted outside strings, and escapes are honoured. */
        private String element() throws IOException {
            // Walks the element one character at a time, tracking string state and bracket depth;
            // the element ends at the first top-level comma, closing bracket or whitespace, which
            // stays unread for hasNext.
            StringBuilder out = new StringBuilder(); int depth = 0; boolean quoted = false, escaped = false;
            skip();
            while (true) {
                int c = peek();
                if (c == -1 || depth < 0) throw schema();
                // Requiring some text first stops an element from ending on its own first
                // character; brackets and commas inside quoted strings, as in {"a":"x]"}, never
                // end it.
                if (!quoted && depth == 0 && out.length() > 0 && (c == ',' || c == ']' || Character.isWhitespace(c))) return out.toString();
                read(); out.append((char) c);
                // After a backslash the next character is taken as is, so an escaped quote does
                // not close the string and an escaped backslash does not escape what follows.
                if (quoted) { if (escaped) escaped = false; else if (c == '\\') escaped = true; else if (c == '"') quoted = false; }
                else if (c == '"') quoted = true;
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
            }
        }
        private int peek() throws IOException { if (peeked == -2) peeked = in.read(); return peeked; }
        /** Peeks past whitespace between elements. */
        private int skip() throws IOException {
            while (peek() == ' ' || peeked == '\n' || peeked == '\r' || peeked == '\t') peeked = -2;
            return peeked;
        }
        private int read() throws IOException { int c = peek(); peeked = -2; return c; }
        private Xtream.Failure schema() {
            return new Xtream.Failure("[RESPONSE-SCHEMA/" + phase + "] Provider returned an unsupported response instead of a JSON list. No response details are shown.");
        }
        /**
         * Closing the reader closes Bounded and the source stream under it.
         */
        @Override public void close() throws IOException { in.close(); }
    }
}
