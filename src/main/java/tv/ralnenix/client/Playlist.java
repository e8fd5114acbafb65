/*
 * Turns an M3U or M3U8 playlist, read from a stream or an HTTPS address, into Channel records held
 * in an encrypted CatalogueStore. The records are wrapped in an Import, and its publish replaces
 * the session library. load reads size-bounded lines and checks the #EXTM3U header. It then pairs
 * each #EXTINF line with the next address line and counts every entry it cannot use. load owns the
 * store until the Import is built, and any failure before then closes it. isHttps is the shared
 * gate for addresses and logos.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Live channels, and the import of an M3U/M3U8 playlist into an encrypted session store. */
final class Playlist {
    /**
     * Strips control and format characters, such as zero-width marks, from names and groups in
     * text.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cc}\\p{Cf}]");
    /**
     * Matches key="value" pairs whose value holds no double quote; keys are lowercased before
     * lookup, so TVG-ID also counts.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    /** Longer lines are cut here; URLs and logos over 4,096 characters are refused anyway. */
    private static final int LINE = 8_192, URL = 4_096;

    /**
     * Playlist channels pass the address hash as id and false for providerLive.
     */
    static final class Channel {
        /** providerLive marks a provider live stream; playlist and on-demand channels are false. */
        final String id, name, group, url, epgId, logoUrl; final boolean providerLive;
        Channel(String id, String name, String group, String url, String epgId, String logoUrl, boolean providerLive) {
            this.id = id; this.name = name; this.group = group; this.url = url; this.epgId = epgId;
            this.logoUrl = logoUrl; this.providerLive = providerLive;
        }
        Channel(String id, String name, String group, String url) { this(id, name, group, url, "", "", false); }
    }

    /**
     * Accepts only https URLs with a host, no user info, no fragment, and either no port or one in
     * 1–65535, as ProviderScope.isHttp does for http. Any parse failure gives false.
     */
    static boolean isHttps(String value) {
        try {
            URI uri = new URI(value);
            // getPort is -1 when no port is written, so such addresses pass; getHost is null when
            // URI cannot read a server-based host, which fails the check.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && (uri.getPort() == -1 || (uri.getPort() > 0 && uri.getPort() <= 65535));
        } catch (Exception ignored) {
            // A null value throws inside the URI constructor and lands here too, so callers get
            // false rather than an exception.
            return false;
        }
    }

    /** An imported playlist not yet shown; publish hands it to the session. */
    static final class Import {
        final List<Channel> channels; final int skipped;
        Import(List<Channel> channels, int skipped) { this.channels = channels; this.skipped = skipped; }
        /** Replaces the whole session, provider included, as a new import does. */
        void publish() {
            // Clearing first drops any provider state before the new list is set.
            Session.clear();
            Session.channels = channels;
            Session.importNote = "Playlist imported: " + channels.size() + " channels"
                    + (skipped > 0 ? ", " + skipped + " entries skipped." : ".");
        }
    }

    /**
     * A playlist address is fetched like a provider request with no scope: HTTPS only, no
     * redirects, 15-second limits and the PLAYLIST body budget.
     */
    static Import load(String url, Xtream.Progress progress) throws IOException {
        // Surrounding spaces are trimmed before opening; the stream overload reads the opened body
        // and closes it.
        return load(Xtream.HTTPS.open(url.trim()), progress);
    }

    /**
     * Reads the playlist from a file or a fetched body and closes it. Each #EXTINF line names the
     * channel after its first comma outside quotes and may carry tvg-id, tvg-logo and
     * group-title; the next line that is not a comment is its address. Entries without an
     * #EXTINF, without an HTTPS address, or repeating an address are counted as skipped.
     * Logos that are not HTTPS are dropped, as artwork outside the scope is in Xtream.
     */
    static Import load(InputStream source, Xtream.Progress progress) throws IOException {
        // installed records that the store has passed to the returned Import; until then the
        // finally block must close it.
        CatalogueStore<Channel> channels = null; boolean installed = false;
        // Every byte passes through the PLAYLIST budget on its way to the UTF-8 decoder.
        try (Reader in = new InputStreamReader(ProviderBody.bounded(source, "PLAYLIST"), StandardCharsets.UTF_8)) {
            Lines lines = new Lines(in);
            String first = lines.next();
            // A UTF-8 byte order mark decodes to U+FEFF and would otherwise hide the header.
            if (first != null && first.startsWith("\uFEFF")) first = first.substring(1);
            if (first == null || !first.trim().startsWith("#EXTM3U"))
                throw new Xtream.Failure("[PLAYLIST-FORMAT] This is not an M3U playlist. Choose an M3U or M3U8 file or its HTTPS address.");
            progress.phase("Importing playlist channels into encrypted session storage…");
            // The store is created only after the header check, so a file that is not a playlist
            // leaves nothing to close.
            channels = CatalogueStore.create(CatalogueStore.CHANNEL, "LIVE-CATALOGUE");
            // entry holds the pending #EXTINF fields as name, group, logo and guide id; it is null
            // when no entry waits.
            int skipped = 0; String[] entry = null; String line;
            while ((line = lines.next()) != null) {
                line = line.trim();
                // The match ignores case, so #extinf: also starts an entry; cutting 8 characters
                // turns '#EXTINF:-1 tvg-id="a",News' into '-1 tvg-id="a",News'.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    // An entry still waiting for its address has none.
                    if (entry != null) skipped++;
                    entry = entry(line.substring(8));
                    continue;
                }
                // Blank lines and other tags leave the pending entry waiting for its address.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // An address costs one skip if no entry waits, if the entry had no name, or if it
                // is over 4,096 characters or not HTTPS; any pending entry is dropped with it.
                if (entry == null || entry.length == 0 || line.length() > URL || !isHttps(line)) {
                    skipped++; entry = null; continue;
                }
                String logo = entry[2].length() <= URL && isHttps(entry[2]) ? entry[2] : "";
                // One address always hashes to one id, so an address repeated in the file gives a
                // repeated id.
                Channel channel = new Channel(identifier(line), entry[0], entry[1], line, entry[3], logo, false);
                // A false from append is counted as a skip, and the channel is not kept.
                if (!channels.append(channel.id, channel.group, channel)) skipped++;
                // Each entry takes one address; a second address line finds entry null and is
                // skipped.
                entry = null;
            }
            // An #EXTINF at the end of the file never got its address.
            if (entry != null) skipped++;
            // This is raised before commit, so the finally block closes the store and Session is
            // left as it was.
            if (channels.isEmpty())
                throw new Xtream.Failure("[PLAYLIST-EMPTY] The playlist has no usable HTTPS channels. Nothing was imported; the current library is unchanged.");
            progress.phase("Preparing your live library…");
            channels.commit();
            Import result = new Import(channels, skipped);
            // This is set only once the Import exists, so a failure in commit still closes the
            // store.
            installed = true;
            return result;
        } finally {
            if (!installed && channels != null) channels.close();
        }
    }

    /**
     * Name, group, logo and guide id of one #EXTINF line; an empty array when the line has no
     * name part. Quoted values may hold commas.
     */
    private static String[] entry(String value) {
        // Each double quote toggles quoted, and the loop stops at the first comma found outside
        // quotes.
        int comma = -1; boolean quoted = false;
        for (int i = 0; i < value.length() && comma < 0; i++) {
            char c = value.charAt(i);
            if (c == '"') quoted = !quoted; else if (c == ',' && !quoted) comma = i;
        }
        // With no comma there is no name, and load then skips the address that follows.
        if (comma < 0) return new String[0];
        String group = "", logo = "", guide = "";
        // Attributes are read only before the name comma, so key="value" text inside a name is
        // ignored; a repeated key keeps its last value.
        Matcher attribute = ATTRIBUTE.matcher(value.substring(0, comma));
        while (attribute.find()) {
            String key = attribute.group(1).toLowerCase(Locale.ROOT), text = attribute.group(2).trim();
            if (key.equals("group-title")) group = text;
            else if (key.equals("tvg-logo")) logo = text;
            else if (key.equals("tvg-id")) guide = text;
        }
        // For tvg-id="a" group-title="News, Live",City Report the result is name "City Report",
        // group "News, Live", logo "" and guide "a". The logo bypasses text, so load checks it as
        // written.
        return new String[] { text(value.substring(comma + 1), "Unnamed channel"), text(group, "Ungrouped"), logo, text(guide, "") };
    }

    /** As Xtream.display: control and format characters go, 180 characters at most. */
    private static String text(String value, String fallback) {
        // Characters are removed before trimming, so spaces left beside a removed character are
        // trimmed too; the 180 cut counts UTF-16 units.
        String safe = CONTROL.matcher(value).replaceAll("").trim();
        return safe.isEmpty() ? fallback : safe.substring(0, Math.min(180, safe.length()));
    }

    /** "m3u:" and the SHA-256 of the address, so saved ids survive a re-import. */
    private static String identifier(String url) {
        try {
            StringBuilder out = new StringBuilder("m3u:");
            // Each byte becomes two lowercase hex digits, high nibble first, so an id is "m3u:"
            // followed by 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))
                out.append(Character.forDigit((b >>> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return out.toString();
        } catch (Exception unexpected) { throw new IllegalStateException("Identifier unavailable"); }
    }

    /** Lines of at most LINE characters; the rest of a longer line is dropped. */
    private static final class Lines {
        /**
         * The buffer refills only when fully used, and position and limit carry over between calls
         * to next.
         */
        private final Reader in; private final char[] buffer = new char[8_192]; private int position, limit;
        Lines(Reader in) { this.in = in; }
        String next() throws IOException {
            StringBuilder line = null;
            while (true) {
                if (position == limit) {
                    limit = in.read(buffer); position = 0;
                    // A partly built line is returned at end of input, and the next call returns
                    // null. A file ending in a newline therefore yields no extra empty line.
                    if (limit <= 0) { limit = 0; return line == null ? null : line.toString(); }
                }
                if (line == null) line = new StringBuilder();
                char c = buffer[position++];
                // Only \n ends a line; a trailing \r stays in and is removed by load's trim.
                if (c == '\n') return line.toString();
                // Characters past LINE are still consumed up to the newline, so the next call
                // starts on the following line.
                if (line.length() < LINE) line.append(c);
            }
        }
    }
}
