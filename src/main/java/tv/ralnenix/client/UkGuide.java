/*
 * Holds a programme guide keyed by feed and builds it from JSON or from a downloaded XMLTV
 * document. fromJson turns a JSON root, after GuideRules.expandShifts, into per-feed programme
 * lists that are sorted and deduplicated, plus a map from channel id to feed key. current, next,
 * schedule and text each resolve a channel id through that map before reading its list. cached
 * chooses between the bundled asset and a newer cache file. download streams XMLTV over HTTP under
 * size, time and interruption limits and keeps only programmes near now.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import tv.ralnenix.premium.GuideRefresh;
import tv.ralnenix.premium.GuideRules;

final class UkGuide {
    private static final long HOUR = 3600000L;
    final static class Programme {
        final long start, stop; final String title, description;
        Programme(long start, long stop, String title, String description) { this.start = start; this.stop = stop; this.title = title; this.description = description; }
        /**
         * Percentage of the slot already elapsed, clamped to 0–100; for example start 0, stop
         * 3,600,000 and now 900,000 give 25. Entries built in fromJson always have stop > start,
         * so the divisor is positive.
         */
        int progress(long now) { return (int) Math.max(0, Math.min(100, (now - start) * 100 / (stop - start))); }
        String range() { return clock(start) + " – " + clock(stop); }
    }

    /**
     * Epoch milliseconds taken from fetched_epoch_ms; 0 when the key is absent, because optLong
     * defaults to 0.
     */
    long fetched;
    /**
     * Feed key to programme list, sorted by start and unmodifiable once stored.
     */
    private final Map<String, List<Programme>> rows = new HashMap<>();
    /**
     * Channel id to feed key, copied from the JSON "mapping" object; every lookup goes through
     * this first.
     */
    private final Map<String, String> mapping = new HashMap<>();

    /**
     * Accepts fourteen digits, optionally followed by a space, a sign and four offset digits. It
     * returns 0 for null, for any other shape or for an unparseable value, and callers treat 0 as
     * invalid.
     */
    static long time(String value) {
        if (value == null) return 0;
        value = value.trim();
        if (!value.matches("[0-9]{14}( [+-][0-9]{4})?")) return 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat(value.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
            // Non-lenient parsing makes out-of-range fields, such as month 13, fail and yield 0
            // instead of rolling over.
            format.setLenient(false);
            // UTC applies only when the text has no offset; with the Z pattern, the offset written
            // in the value takes precedence.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        } catch (Exception e) { return 0; }
    }
    /**
     * Formats in the device's default locale and time zone, so the same instant shows different
     * clock text on differently configured devices.
     */
    static String clock(long time) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time)); }
    static String day(long time) { return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(new Date(time)); }

    /**
     * Throws if "mapping" or "programmes" is missing, because both are read with getJSONObject.
     */
    static UkGuide fromJson(JSONObject root) throws Exception {
        root = GuideRules.expandShifts(root);
        UkGuide guide = new UkGuide();
        guide.fetched = root.optLong("fetched_epoch_ms");
        JSONObject mapping = root.getJSONObject("mapping");
        JSONObject programmes = root.getJSONObject("programmes");
        Iterator<String> map = mapping.keys(); while (map.hasNext()) { String key = map.next(); guide.mapping.put(key, mapping.getString(key)); }
        Iterator<String> keys = programmes.keys();
        while (keys.hasNext()) {
            String key = keys.next(); JSONArray array = programmes.getJSONArray(key); List<Programme> list = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                long start = time(object.optString("start")), stop = time(object.optString("stop"));
                String title = object.optString("title").trim();
                // Keeps an entry only if both times parsed, stop is after start and the trimmed
                // title is non-empty. Entries repeating the same start, stop and title are dropped
                // after the first, so the first description wins.
                if (stop > start && start > 0 && title.length() > 0 && seen.add(start + "/" + stop + "/" + title)) {
                    list.add(new Programme(start, stop, title, object.optString("description")));
                }
            }
            // Sorts ascending by start; Collections.sort is stable, so entries with equal starts
            // keep their input order.
            Collections.sort(list, new Comparator<Programme>() { public int compare(Programme a, Programme b) { return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1); } });
            guide.rows.put(key, Collections.unmodifiableList(list));
        }
        return guide;
    }
    /**
     * An unknown channel id maps to no feed, so the result is null.
     */
    Programme current(String channelId, long now) {
        List<Programme> list = rows.get(mapping.get(channelId)); if (list == null) return null;
        // The latest-starting programme that covers now wins.
        Programme found = null;
        // The list is sorted, so the scan stops at the first programme starting after now. With A
        // 10:00–12:00 and B 11:00–11:30 at 11:15, B is returned.
        for (Programme programme : list) { if (programme.start > now) return found; if (programme.start <= now && now < programme.stop) found = programme; }
        return found;
    }
    /**
     * Finds the first programme starting at or after the current one's stop and strictly after
     * now. A programme that overlaps the current one is skipped; with no current programme, the
     * search starts from now.
     */
    Programme next(String channelId, long now) {
        Programme current = current(channelId, now);
        long after = current != null ? current.stop : now;
        List<Programme> list = rows.get(mapping.get(channelId)); if (list == null) return null;
        for (Programme programme : list) if (programme.start >= after && programme.start > now) return programme;
        return null;
    }
    List<Programme> schedule(String channelId, long from) {
        List<Programme> result = new ArrayList<>(); List<Programme> list = rows.get(mapping.get(channelId));
        if (list == null) return result;
        // Returns programmes that overlap the 48-hour window starting at from, in start order and
        // capped at 150. An unknown channel gives an empty list.
        for (Programme programme : list) if (programme.stop > from && programme.start < from + 48 * HOUR) { result.add(programme); if (result.size() >= 150) break; }
        return result;
    }
    /**
     * Builds up to three lines: the current title, its time range and the next start with its
     * title. The result is an empty string when neither exists.
     */
    String text(String channelId, long now) {
        Programme current = current(channelId, now), next = next(channelId, now); String result = "";
        if (current != null) result = "On now · " + current.title + "\n" + current.range();
        if (next != null) result += (result.length() > 0 ? "\n" : "") + "Next " + clock(next.start) + " · " + next.title;
        return result;
    }
    /**
     * True if any mapped channel id has a programme covering now.
     */
    boolean hasCurrent(long now) { for (String id : mapping.keySet()) if (current(id, now) != null) return true; return false; }

    private static JSONObject read(InputStream stream) throws Exception {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            // Buffers the whole stream and fails once more than 12,000,000 bytes arrive; the
            // finally block closes the stream even on failure.
            int length, total = 0; while ((length = stream.read(buffer)) != -1) { total += length; if (total > 12_000_000) throw new java.io.IOException("Guide cache too large"); bytes.write(buffer, 0, length); }
            return new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
        } finally { stream.close(); }
    }
    static JSONObject cached(Context context) throws Exception {
        // The bundled asset is always read first, and any failure there propagates to the caller.
        JSONObject bundled = read(context.getAssets().open("rivaltv-uk-guide.json"));
        java.io.File file = new java.io.File(context.getCacheDir(), "premium-uk-guide.json");
        if (file.isFile()) try {
            JSONObject latest = read(new java.io.FileInputStream(file));
            // The cache file is used only if its fetch time is strictly newer. Its mapping and
            // feeds are replaced with the bundled ones before merging. Any exception while reading
            // or merging falls back to the bundled data.
            if (latest.optLong("fetched_epoch_ms") > bundled.optLong("fetched_epoch_ms")) { latest.put("mapping", bundled.getJSONObject("mapping")); latest.put("feeds", bundled.getJSONArray("feeds")); return GuideRules.mergeCache(latest, bundled); }
        } catch (Exception ignored) {}
        return bundled;
    }
    /**
     * Same as the three-argument form with force set to false.
     */
    static JSONObject refresh(Context context, JSONObject current) throws Exception { return refresh(context, current, false); }
    /**
     * source supplies "url" and "mapping", which maps XMLTV channel attributes to feed keys. The
     * result maps each key to an array of objects holding the raw start, stop, title and optional
     * description strings, in the shape fromJson reads.
     */
    static JSONObject download(JSONObject source, long now) throws Exception {
        JSONObject mapping = source.getJSONObject("mapping"), result = new JSONObject();
        HttpURLConnection connection = (HttpURLConnection) new URL(source.getString("url")).openConnection();
        connection.setConnectTimeout(12000); connection.setReadTimeout(12000); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("User-Agent", "RivalTV-Guide/1.1");
        java.io.InputStream base = null, stream = null; long started = System.nanoTime();
        try {
            if (connection.getResponseCode() != 200) throw new java.io.IOException("Guide unavailable");
            // Peeks at two bytes, then pushes them back in reverse order so the stream starts
            // unchanged. Gzip is detected even though identity encoding was requested.
            base = new java.io.PushbackInputStream(connection.getInputStream(), 2); int first = base.read(), second = base.read(); if (second >= 0) ((java.io.PushbackInputStream) base).unread(second); if (first >= 0) ((java.io.PushbackInputStream) base).unread(first);
            // Gzip magic bytes 0x1f 0x8b
            stream = first == 31 && second == 139 ? new java.util.zip.GZIPInputStream(base) : base;
            // Counts decoded bytes. It throws once more than 50,000,000 bytes are read, once 90
            // seconds have passed since the connection setup, or when the thread is interrupted.
            stream = new java.io.FilterInputStream(stream) {
                long total;
                void limit(int count) throws java.io.IOException {
                    total += count;
                    if (total > 50_000_000L || System.nanoTime() - started > 90_000_000_000L || Thread.currentThread().isInterrupted()) throw new java.io.IOException("Guide limit reached");
                }
                @Override public int read() throws java.io.IOException { int count = super.read(); if (count >= 0) limit(1); return count; }
                @Override public int read(byte[] bytes, int offset, int length) throws java.io.IOException {
                    int count = in.read(bytes, offset, length); if (count > 0) limit(count); return count;
                }
            };
            // Turns off DOCDECL processing. If the parser rejects that setting, the error is
            // rethrown only when the feature is still on.
            XmlPullParser parser = Xml.newPullParser(); try { parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false); } catch (org.xmlpull.v1.XmlPullParserException e) { if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) throw e; }
            parser.setInput(stream, null); int event = parser.getEventType();
            String key = null, start = null, stop = null, title = null, description = null; boolean root = false, terminated = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                // nextToken reports DOCDECL events, so any document type declaration aborts the
                // download.
                if (event == XmlPullParser.DOCDECL) throw new java.io.IOException("Unsupported guide declaration");
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (parser.getDepth() == 1) { if (!"tv".equals(tag)) throw new java.io.IOException("Not an XMLTV guide"); root = true; }
                    if ("programme".equals(tag)) {
                        // Each programme tag resets the captured fields. A channel missing from
                        // the mapping gives an empty key, which blocks capture of title and desc
                        // and blocks output for that programme.
                        key = mapping.optString(parser.getAttributeValue(null, "channel"), ""); start = parser.getAttributeValue(null, "start"); stop = parser.getAttributeValue(null, "stop"); title = null; description = null;
                    } else if (key != null && key.length() > 0 && "title".equals(tag) && title == null) title = parser.nextText();
                    else if (key != null && key.length() > 0 && "desc".equals(tag) && description == null) description = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1 && "tv".equals(parser.getName())) {
                    terminated = true;
                } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
                    long begin = time(start), finish = time(stop);
                    // Keeps mapped, titled programmes with valid times that overlap the window
                    // from one hour before now to 48 hours after. One that ended 30 minutes ago is
                    // kept; one that ended two hours ago is dropped.
                    if (key != null && key.length() > 0 && title != null && begin > 0 && finish > begin && finish > now - HOUR && begin < now + 48 * HOUR) {
                        JSONArray array = result.optJSONArray(key); if (array == null) result.put(key, array = new JSONArray());
                        // At most 200 programmes per key are kept, in document order; later ones
                        // are dropped.
                        if (array.length() < 200) {
                            JSONObject object = new JSONObject(); object.put("start", start); object.put("stop", stop); object.put("title", title);
                            if (description != null) object.put("description", description); array.put(object);
                        }
                    }
                    // Clears the key so title or desc tags outside a programme are ignored.
                    key = null;
                }
                event = parser.nextToken();
            }
            // A truncated stream, where the tv root never closed, throws here instead of returning
            // partial data.
            if (!root || !terminated || parser.getDepth() != 0) throw new java.io.IOException("Incomplete XMLTV guide");
            return result;
        } finally { if (stream != null) try { stream.close(); } catch (java.io.IOException ignored) {} connection.disconnect(); }
    }
    static JSONObject refresh(Context context, JSONObject current, boolean force) {
        // Delegates to GuideRefresh.refresh and rethrows any Throwable unchanged, including
        // checked exceptions.
        try { return GuideRefresh.refresh(context, current, force); } catch (Throwable thrown) { throw sneakyThrow(thrown); }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
