/*
 * Connects to an Xtream Codes-compatible provider through player_api.php. It normalises a server
 * base, signs in with a username and password, and validates the account JSON. It then streams
 * live categories and live streams into a catalogue store to build a Connection. A Connection
 * keeps the credentials and scope, and later builds provider and media URLs, rechecks advertised
 * formats before playback, and fetches guide and on-demand data; when vod198 is set, on-demand
 * work routes through that connection. Requests go through Transport: the URL-connection transport
 * uses 15-second limits and follows no redirects, while CancellableTransport uses OkHttp with
 * fixed bounded timeouts and can be cancelled by close.
 */
package tv.ralnenix.client;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Core password-authenticated, server-scoped Xtream Codes compatibility. */
final class Xtream {
    /**
     * Matches Unicode control (Cc) and format (Cf) characters, which display strips from names
     * supplied by the provider.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cc}\\p{Cf}]");
    /**
     * Every Failure built in this class carries fixed text plus tags or phase names, never a
     * request URL, credentials or response content, so callers can show getMessage as is.
     */
    static final class Failure extends IOException { Failure(String safe) { super(safe); } }
    static final class Account {
        /**
         * active and maximum are -1 when the provider gave no parsable count (see number). format
         * is "m3u8", "ts" or empty, and formats is the advertised subset of those two. account
         * sets expiryDisplay186 and timezone after construction.
         */
        final int active, maximum; final String format; final Set<String> formats; String expiryDisplay186; String timezone = "";
        Account(int active, int maximum, String format, Set<String> formats) {
            // Copies formats into a new HashSet before wrapping it, so later changes to the
            // caller's set do not reach this account.
            this.active = active; this.maximum = maximum; this.format = format; this.formats = Collections.unmodifiableSet(new HashSet<>(formats));
        }
        /** Derives the supported set from the single selected format. */
        Account(int active, int maximum, String format) {
            // An empty format gives an empty set; otherwise the set holds only that format, so
            // Account(1, 2, "ts") has formats {"ts"}.
            this(active, maximum, format, format.isEmpty() ? Collections.<String>emptySet() : Collections.singleton(format));
        }
        /**
         * A negative count prints "not supplied", and a maximum of 0 prints as unlimited. For
         * example, active 2, maximum 0 and format "" give "Active account · 2 reported connections
         * · limit unlimited (provider-reported)", then the advisory line, then the no-live-format
         * line.
         */
        String summary() {
            return "Active account · " + (active < 0 ? "connection count not supplied" : active + " reported connections")
                    + " · limit " + (maximum < 0 ? "not supplied" : (maximum == 0 ? "unlimited (provider-reported)" : maximum))
                    + "\nConnection counts are advisory; the server decides stream access." + (format.isEmpty()
                    ? "\nNo supported live format advertised. Movies / Series may be browsed; no live path is guessed." : "");
        }
    }
    /**
     * get returns a whole body. The default open wraps get in a ByteArrayInputStream, so a
     * transport that only implements get can still feed streaming readers; the network transports
     * override open to stream for real.
     */
    interface Transport { byte[] get(String url) throws IOException; default InputStream open(String url) throws IOException { return new ByteArrayInputStream(get(url)); } }
    /**
     * Shared transport with no scope, so requestStream only requires each URL to pass
     * Playlist.isHttps.
     */
    static final Transport HTTPS = networkTransport(null);
    /**
     * Receives a short status text before each stage of connect.
     */
    interface Progress { void phase(String message); }

    /**
     * HTTPS only; HTTP needs the two-argument form with allowHttp true.
     */
    static String server(String value) throws Failure { return server(value, false); }
    static String server(String value, boolean allowHttp) throws Failure {
        try {
            URI uri = new URI(value.trim());
            // A query string is refused outright. The scheme test runs on the trimmed text, the
            // same text the URI was parsed from.
            if ((!Playlist.isHttps(value.trim()) && !(allowHttp && ProviderScope.isHttp(value.trim())))
                    || uri.getRawQuery() != null) throw new Exception();
            // Slashes are stripped both before and after the suffix is removed, so
            // "/x//player_api.php/" ends as "/x".
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.endsWith("/player_api.php")) path = path.substring(0, path.length() - "/player_api.php".length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            // An empty path splits to one empty part and passes. Refusing ".", ".." and
            // percent-escaped segments keeps later path resolution from changing the base.
            for (String part : path.split("/")) if (part.equals(".") || part.equals("..") || part.contains("%")) throw new Exception();
            // Only the scheme is lower-cased; the authority and path stay exactly as given.
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getRawAuthority() + path;
        } catch (Exception ignored) { throw new Failure("Use an HTTPS server base without credentials, query parameters or fragments. HTTP requires explicit consent for this session."); }
    }
    /**
     * URLEncoder form-encodes, so a space becomes "+"; that is swapped for "%20" and "." for
     * "%2E", so that "a b.c" becomes "a%20b%2Ec". Because the same text is used as a path segment
     * in live and media URLs, an encoded user or password can never be "." or "..".
     */
    static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace(".", "%2E"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException("UTF-8 unavailable"); } }
    /**
     * action is appended without encoding, and callers pass only fixed action names. An empty
     * action gives the plain account request that authenticate uses.
     */
    static String api(String base, String username, String password, String action) {
        return base + "/player_api.php?username=" + encode(username) + "&password=" + encode(password)
                + (action.isEmpty() ? "" : "&action=" + action);
    }
    /**
     * Refuses null or anything over 5 MiB (5242880 bytes) before decoding. It trims, drops a
     * leading byte-order mark and trims again, because trim does not remove U+FEFF and whitespace
     * may follow it.
     */
    static String decode(byte[] data) throws Failure {
        if (data == null || data.length > 5242880) throw ProviderBody.size("DETAILS", 5242880);
        String body = new String(data, StandardCharsets.UTF_8).trim();
        if (body.startsWith("\uFEFF")) body = body.substring(1).trim();
        return body;
    }
    /**
     * Account JSON gets a tighter 1 MiB limit, checked before decode's 5 MiB limit. A parse error
     * becomes a schema Failure with no response text in it.
     */
    private static JSONObject object(byte[] data) throws Failure {
        if (data == null || data.length > 1048576) throw ProviderBody.size("ACCOUNT", 1048576);
        String body = decode(data);
        try { return new JSONObject(body); }
        catch (JSONException error) { throw new Failure("[ACCOUNT-SCHEMA] Provider returned an unsupported response instead of account JSON. Confirm the server base supports player_api.php; no response details are shown."); }
    }
    /**
     * optString turns a JSON number into text, so both 5 and "5" give 5, while 5.0 gives "5.0" and
     * so -1. The pattern allows at most nine digits, so parseInt cannot overflow; a blank value, a
     * negative value or ten or more digits gives -1.
     */
    private static int number(JSONObject root, String key) {
        String value = root.optString(key, "").trim();
        return value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : -1;
    }
    /**
     * Delegates with control set to true.
     */
    static Account account(byte[] data, long epochSeconds) throws Failure { return account(data, epochSeconds, true); }
    /**
     * Checks run in a fixed order: user_info is present, auth is present and accepted, status is
     * non-blank and "Active" ignoring case, then expiry. Only after all of these pass are counts
     * and formats read, so the first check that fails decides which tagged Failure is reported.
     */
    static Account account(byte[] data, long epochSeconds, boolean control) throws Failure {
        JSONObject root = object(data);
        JSONObject user = root.optJSONObject("user_info");
        if (user == null) throw new Failure("[ACCOUNT-SCHEMA] Account JSON is missing user_info. Confirm this is an Xtream-compatible server base.");
        Object auth = user.opt("auth");
        if (auth == null || auth == JSONObject.NULL) throw new Failure("[ACCOUNT-SCHEMA] Provider did not supply an authentication result.");
        // Accepts JSON true, the number 1 or the string "1". The string "true" fails, because it
        // is not Boolean.TRUE and its text is not "1"; so do false and 0.
        if (!Boolean.TRUE.equals(auth) && !"1".equals(String.valueOf(auth).trim())) throw new Failure("[AUTH] Sign-in was not accepted. Check username/password privately and confirm this account belongs to this server.");
        String status = user.optString("status", "").trim();
        if (status.isEmpty()) throw new Failure("[ACCOUNT-SCHEMA] Provider account status was not supplied; access cannot be verified.");
        if (!"Active".equalsIgnoreCase(status)) throw new Failure("[ACCOUNT-STATUS] This provider account is not active. Ask the provider to confirm its status.");
        String expiry = user.optString("exp_date", "").trim();
        // An empty value, "null" or "0" means no expiry. Any other value must parse as epoch
        // seconds, and a value equal to the current second already counts as expired.
        if (!expiry.isEmpty() && !expiry.equalsIgnoreCase("null") && !expiry.equals("0")) {
            // The expiry Failure thrown here is not a NumberFormatException, so it passes the
            // catch unchanged; only text that cannot be parsed becomes the schema failure.
            try { if (Long.parseLong(expiry) <= epochSeconds) throw new Failure("[ACCOUNT-EXPIRY] This provider account has expired. Confirm your account and device date/time."); }
            catch (NumberFormatException invalid) { throw new Failure("[ACCOUNT-SCHEMA] Provider account expiry could not be verified."); }
        }
        int active = number(user, "active_cons"), maximum = number(user, "max_connections");
        JSONArray advertised = user.optJSONArray("allowed_output_formats");
        Set<String> supported = new HashSet<>();
        // Entries are trimmed and lower-cased, so " M3U8 " counts. Other entries such as "rtmp"
        // are dropped, and duplicates collapse in the set.
        if (advertised != null) for (int i = 0; i < advertised.length(); i++) {
            String value = advertised.optString(i).trim().toLowerCase(Locale.ROOT);
            if (value.equals("m3u8") || value.equals("ts")) supported.add(value);
        }
        // m3u8 wins when both formats are advertised. An empty result means connect builds no live
        // channels.
        String format = supported.contains("m3u8") ? "m3u8" : (supported.contains("ts") ? "ts" : "");
        Account account = new Account(active, maximum, format, supported);
        // Stores the raw exp_date text, which may be empty, "null" or "0".
        account.expiryDisplay186 = expiry;
        JSONObject serverInfo = root.optJSONObject("server_info");
        // Left as "" when server_info is absent; providerGuide127 passes it to Epg.parse.
        if (serverInfo != null) account.timezone = Epg.timezone(serverInfo.optString("timezone"));
        return account;
    }
    /**
     * Opens the account endpoint (empty action) through the given transport, reads the body under
     * the ACCOUNT phase, and validates it against the current wall-clock second.
     */
    private static Account authenticate(String base, String username, String password, Transport transport, boolean control) throws IOException {
        return account(ProviderBody.bytes(transport.open(api(base, username, password, "")), "ACCOUNT"), System.currentTimeMillis() / 1000L, control);
    }
    /**
     * An authenticated provider session. While vod198 is non-null, identifiers, on-demand
     * requests, media URLs and credential matching use that connection's base, user and password
     * instead of this one's.
     */
    static final class Connection {
        private final String base, user, password; final ProviderScope scope;
        final Account account; final List<Playlist.Channel> channels; final int skipped;
        /**
         * Cache for the last playback recheck, used for 30 seconds. Both fields are volatile and
         * read once into locals, because checks may run on different threads without a lock.
         */
        private volatile Set checkedFormats; private volatile long checkedAt;
        /**
         * When cached is set, online blocks every operation that needs the network, so the stored
         * library can only be browsed.
         */
        volatile boolean httpMedia; boolean cached; Hybrid198.Session hybrid198; Connection vod198; LibraryRefresh setupLibrary;
        private void online() throws Failure { if (cached) throw new Failure("[CACHED-OFFLINE] Cached library is available for browsing only. Reconnect and validate account access before playback, details or guide."); }
        Connection(String base, String user, String password, Account account, List<Playlist.Channel> channels, int skipped) {
            try { this.scope = new ProviderScope(base, base.startsWith("http://")); } catch (Failure invalid) {
                throw new IllegalArgumentException("Invalid provider scope");
            }
            this.base = base; this.user = user; this.password = password; this.account = account;
            // A CatalogueStore is kept as it is; any other list is wrapped read-only, and the
            // wrapper does not copy it.
            this.channels = channels instanceof CatalogueStore
                    ? channels : Collections.unmodifiableList(channels); this.skipped = skipped;
        }
        Transport network() { return Xtream.networkTransport(scope); }
        /**
         * Compares against vod198's credentials and HTTP flag when that is set, not against this
         * connection's own.
         */
        boolean matches(AccountCipher.Login login) {
            Connection active = vod198 != null ? vod198 : this;
            return active.base.equals(login.server) && active.user.equals(login.user)
                    && active.password.equals(login.password) && active.scope.http == login.http;
        }
        /**
         * Hashes the active base with "kind:id", so identifiers stay the same across reconnects to
         * one base but differ between servers, and do not depend on the user.
         */
        String stable(String kind, String id) { return Xtream.identifier((vod198 != null ? vod198 : this).base, kind + ":" + id); }
        String preferenceScope() { return stable("preferences", "categories"); }
        /**
         * Unlike stable, this includes the user, so two accounts on the same server keep separate
         * viewing progress.
         */
        String progressScope() { Connection active = vod198 != null ? vod198 : this; return Xtream.identifier(active.base, "viewing-account:" + active.user); }
        /**
         * Signs in again on every call. It fails only if this connection had a live format and the
         * fresh account now selects a different one; with no original format there is nothing to
         * compare.
         */
        void checkPlayback(Transport transport) throws IOException {
            Hybrid198.check(this);
            online();
            Account fresh = authenticate(base, user, password, transport, true);
            if (!account.format.isEmpty() && !fresh.format.equals(account.format))
                throw new Failure("Provider live formats changed. Disconnect and reconnect before playback.");
        }

        /**
         * Variant with a 30-second cache that declares no checked exceptions; sneakyThrow rethrows
         * IOException and Failure unchanged.
         */
        void checkPlayback(Transport transport, String url) {
            try {
                Hybrid198.check(this);
                online();
                // Checks for interruption before any network work starts.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Playback selection cancelled");
                String selected = liveFormat(url);
                long checked = checkedAt;
                // age is -1 when no check has succeeded yet. elapsedRealtime is a monotonic clock,
                // so changes to the device time do not affect the window.
                long age = checked > 0 ? SystemClock.elapsedRealtime() - checked : -1;
                Set known = checkedFormats;
                // Returns early if the last check is under 30 seconds old and either the URL is
                // not a provider live URL (selected is null) or its format was advertised then.
                // Checked 12 seconds ago with {m3u8, ts} and a ".ts" URL, it returns without a
                // request; at exactly 30 seconds it signs in again.
                if (age >= 0 && age < 30_000 && known != null && (selected == null || known.contains(selected))) return;
                // A fresh sign-in also repeats the auth, status and expiry checks inside account.
                Set fresh = authenticate(base, user, password, transport, true).formats;
                if (selected != null && !fresh.contains(selected))
                    throw new Failure("[ACCOUNT-FORMAT] Provider no longer advertises the selected live output. Reconnect before playback.");
                // The cache is updated only after a fresh check succeeds.
                checkedFormats = Collections.unmodifiableSet(new HashSet(fresh));
                checkedAt = SystemClock.elapsedRealtime();
            } catch (Throwable unexpected) { throw sneakyThrow(unexpected); }
        }
        /**
         * Returns "m3u8" or "ts" only for URLs shaped like base/live/user/password/ID.ext with a
         * positive ID of up to 18 digits, which fits in a long. ".../live/u/p/42.ts" gives "ts",
         * while "042.ts", "42.mp4" or another base gives null.
         */
        String liveFormat(String url) {
            String prefix = base + "/live/" + encode(user) + "/" + encode(password) + "/";
            if (url == null || !url.startsWith(prefix)) return null;
            String tail = url.substring(prefix.length());
            if (!tail.matches("[1-9][0-9]{0,17}\\.(m3u8|ts)")) return null;
            return tail.substring(tail.lastIndexOf('.') + 1);
        }
        /**
         * Swaps only the extension, and only to a format the account advertised, so ".../42.m3u8"
         * with formats {m3u8, ts} becomes ".../42.ts". A URL that is not a provider live URL fails
         * before other is used.
         */
        String alternateLive(String url) throws Failure {
            String current = liveFormat(url), other = "m3u8".equals(current) ? "ts" : "m3u8";
            if (current == null || !account.formats.contains(other)) throw new Failure("[ACCOUNT-FORMAT] No alternative live output was advertised. No path was guessed.");
            return url.substring(0, url.lastIndexOf('.') + 1) + other;
        }
        /**
         * Only the two detail actions are allowed here. key may be empty, or else must be vod_id
         * or series_id with a numeric id; the body is read whole with a size limit chosen from the
         * URL's phase.
         */
        byte[] catalogue(String action, String key, String id, Transport transport) throws IOException {
            Connection active = vod198 != null ? vod198 : this;
            // The passed transport is scoped to this connection, so when delegating, a transport
            // built from the delegate's own scope replaces it.
            if (vod198 != null) transport = active.network();
            active.online();
            if (!Arrays.asList("get_vod_info", "get_series_info").contains(action))
                throw new Failure("Unsupported provider request. Catalogue arrays must use streaming retrieval.");
            if (!key.isEmpty() && (!Arrays.asList("vod_id", "series_id").contains(key) || !OnDemand.numeric(id))) throw new Failure("Unsupported provider identifier.");
            String url = api(active.base, active.user, active.password, action) + (key.isEmpty() ? "" : "&" + key + "=" + encode(id));
            return ProviderBody.bytes(transport.open(url), ProviderBody.phase(url));
        }
        /**
         * Returns a streaming row reader instead of a whole body. Category phases are capped at
         * 10000 rows and stream lists at 250000.
         */
        ProviderBody.Array catalogueRows(String action, Transport transport) throws IOException {
            Connection active = vod198 != null ? vod198 : this;
            if (vod198 != null) transport = active.network();
            active.online();
            if (!Arrays.asList("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series").contains(action))
                throw new Failure("Unsupported provider request.");
            String url = api(active.base, active.user, active.password, action);
            String phase = ProviderBody.phase(url);
            return new ProviderBody.Array(transport.open(url), phase,
                    phase.endsWith("CATEGORIES") ? 10000 : 250000);
        }
        /**
         * Builds base/type/user/password/id.ext with encoded credentials. The identifier hashes
         * "movie:ID" or "series:ID", which keeps it apart from live identifiers, which hash the
         * bare stream id.
         */
        Playlist.Channel media(String type, String id, String extension, String name, String group) throws Failure {
            Connection active = vod198 != null ? vod198 : this;
            if (!Arrays.asList("movie", "series").contains(type) || !OnDemand.numeric(id)
                    || !OnDemand.extension(extension)) throw new Failure("This title has no supported provider playback path.");
            return new Playlist.Channel(Xtream.identifier(active.base, type + ":" + id), name, group,
                    active.base + "/" + type + "/" + encode(active.user) + "/" + encode(active.password) + "/"
                    + id + "." + extension, "", "", true);
        }

        /**
         * Always uses this connection's own base and credentials, not vod198. The stream id is
         * taken from a verified live URL, and the request asks get_short_epg for 12 entries parsed
         * in the account's timezone.
         */
        Epg.Schedule providerGuide127(Playlist.Channel selected, Transport raw) throws IOException {
            online();
            String prefix = base + "/live/" + encode(user) + "/" + encode(password) + "/";
            if (selected == null || !selected.providerLive || !selected.url.startsWith(prefix))
                throw new Failure("[EPG-CHANNEL] No verified provider live stream ID is available for this channel.");
            String tail = selected.url.substring(prefix.length());
            if (!tail.matches("[1-9][0-9]{0,17}\\.(m3u8|ts)")) throw new Failure("[EPG-CHANNEL] This is not a provider live channel.");
            String stream = tail.substring(0, tail.lastIndexOf('.'));
            // After the tail pattern check the stream id is digits only, so encode leaves it
            // unchanged.
            String url = api(base, user, password, "get_short_epg") + "&stream_id=" + encode(stream) + "&limit=12";
            return Epg.parse(ProviderBody.bytes(raw.open(url), "EPG"), account.timezone, System.currentTimeMillis());
        }
        /**
         * Hands off to Hybrid198 when hybrid198 is set. Otherwise it runs a full connect with the
         * same credentials and HTTP permission; only httpMedia is carried over, and the new
         * connection starts with cached false.
         */
        Connection reconnect(Transport raw, Progress progress) throws IOException {
            if (hybrid198 != null) return Hybrid198.reconnect(this, progress);
            Connection fresh = connect(base, user, password, raw, scope.http, progress);
            fresh.httpMedia = httpMedia;
            return fresh;
        }

        /** A short-lived transport for a playback-start check; close abandons that request. */
        CancellableTransport playbackNetwork() { return new CancellableTransport(scope, CancellableTransport.PLAYBACK_SECONDS); }
        /**
         * Guide requests get the 8-second client; see CancellableTransport.
         */
        CancellableTransport guideNetwork() { return new CancellableTransport(scope, CancellableTransport.GUIDE_SECONDS); }
        /**
         * Passes the credentials, scope and current HTTP-media permission into each new
         * MediaAccess.
         */
        MediaAccess mediaAccess() { return new MediaAccess(scope, user, password, httpMedia); }
        MediaAccess mediaAccess(MediaAccess.Resolver resolver) { return new MediaAccess(scope, user, password, resolver, httpMedia); }

        /**
         * Tries, in order, the cache, GuideInfo210, then the provider's short EPG through
         * GuideFallback127. A provider error is rethrown only when the fallback resolution also
         * yields no schedule.
         */
        Epg.Schedule guide(Playlist.Channel channel, Transport raw) {
            Playlist.Channel selected = channel;
            try {
                selected = MemberTools193.guideChannel(this, channel);
                Epg.Schedule cached = GuideCache168.before(this, selected);
                if (cached != null) return cached;
                Epg.Schedule guide = GuideInfo210.fetch(this, selected);
                if (guide != null) return GuideCache168.finish(this, selected, guide);
                Epg.Schedule fallback = null; IOException failure = null;
                // The failure is kept instead of thrown, so fallback resolution still runs with a
                // null provider schedule.
                try { fallback = providerGuide127(selected, raw); } catch (IOException e) { failure = e; }
                guide = GuideCache168.finish(this, selected, (Epg.Schedule) GuideFallback127.resolve(selected, fallback));
                if (guide == null && failure != null) throw failure;
                return guide;
            } catch (Throwable unexpected) { throw sneakyThrow(unexpected); }
        }

        // Rethrows checked failures unchanged without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so the compiler lets a checked exception escape undeclared.
            // The RuntimeException return type lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }
    /** Bounded, cancellable provider requests. */
    static final class CancellableTransport implements Transport, Closeable {
        /**
         * The default limit, used by the one-argument constructor and by CLIENT.
         */
        private static final int MEDIA_SECONDS = 4;
        private static final int PLAYBACK_SECONDS = 15;
        private static final int GUIDE_SECONDS = 8;
        /**
         * Built once from MediaTransport's client with connect, read and whole-call limits of 4
         * seconds each.
         */
        private static final OkHttpClient CLIENT = MediaTransport.client(null).newBuilder()
                .connectTimeout(MEDIA_SECONDS, TimeUnit.SECONDS).readTimeout(MEDIA_SECONDS, TimeUnit.SECONDS)
                .callTimeout(MEDIA_SECONDS, TimeUnit.SECONDS).build();
        private final OkHttpClient client;
        private final ProviderScope scope; private Call call; private Response response; private boolean closed;
        CancellableTransport(ProviderScope scope) { this(scope, MEDIA_SECONDS); }
        /**
         * Only 4, 8 and 15 seconds are accepted; any other value throws IllegalArgumentException.
         * Clients derived through newBuilder share CLIENT's connection pool unless one is
         * replaced, as it is for playback.
         */
        CancellableTransport(ProviderScope scope, int seconds) {
            this.scope = scope;
            if (seconds == MEDIA_SECONDS) client = CLIENT;
            else if (seconds == GUIDE_SECONDS || seconds == PLAYBACK_SECONDS) {
                OkHttpClient.Builder builder = CLIENT.newBuilder()
                        .connectTimeout(seconds, TimeUnit.SECONDS).readTimeout(seconds, TimeUnit.SECONDS)
                        .callTimeout(seconds, TimeUnit.SECONDS);
                // The playback client retries failed connections and keeps no idle pooled connections.
                if (seconds == PLAYBACK_SECONDS) builder.retryOnConnectionFailure(true)
                        .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS));
                client = builder.build();
            } else throw new IllegalArgumentException("Unsupported bounded timeout");
        }
        /**
         * Reads the whole body, with the size limit chosen from the URL's phase.
         */
        @Override public byte[] get(String url) throws IOException { return ProviderBody.bytes(open(url), ProviderBody.phase(url)); }
        /**
         * The scope check runs before any request is made. Asking for identity encoding stops
         * OkHttp from decompressing the body itself, so Content-Length counts the bytes actually
         * read.
         */
        @Override public InputStream open(String url) throws IOException {
            if (!scope.api(url)) throw new Failure("[SERVER-SCOPE] Account request is outside the confirmed session scope.");
            Call current = client.newCall(new Request.Builder().url(url).header("User-Agent", "RivalTV/0.5")
                    .header("Accept-Encoding", "identity").build());
            // Recording the call under the lock lets a concurrent close cancel it. If close
            // already ran, no request is made.
            synchronized (this) { if (closed) throw new InterruptedIOException("Account check cancelled"); call = current; }
            try {
                Response opened = current.execute();
                synchronized (this) {
                    // If close ran while execute was blocked, the new response is released at once
                    // instead of being handed out.
                    if (closed) { opened.close(); throw new InterruptedIOException("Account check cancelled"); }
                    response = opened;
                }
                // Any status other than 200 maps through httpFailure. An unknown length (-1)
                // passes the length check and is left to the body readers' own limits.
                if (opened.code() != 200) throw httpFailure(opened.code());
                if (opened.body().contentLength() > ProviderBody.budget(ProviderBody.phase(url)))
                    throw ProviderBody.size(ProviderBody.phase(url), ProviderBody.budget(ProviderBody.phase(url)));
                // Closing the returned stream also closes the response, which releases the
                // connection.
                return new FilterInputStream(opened.body().byteStream()) { @Override public void close() throws IOException {
                    try { super.close(); } finally { opened.close(); }
                } };
            }
            catch (Failure known) { throw known; }
            catch (IOException error) { throw phaseFailure(error, ProviderBody.phase(url)); }
        }
        /**
         * Can be called more than once. It cancels any call in flight, closes any response still
         * held, and makes every later open fail as cancelled.
         */
        @Override public synchronized void close() { closed = true; if (call != null) { call.cancel(); call = null; } if (response != null) { response.close(); response = null; } }
    }

    /**
     * SHA-256 over base, a newline and stream, written as lower-case hex after "xtream:", which
     * gives 71 characters. Each byte becomes two digits from its high and low nibbles, so 0x3F
     * becomes "3f".
     */
    static String identifier(String base, String stream) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((base + "\n" + stream).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("xtream:");
            for (byte value : digest) { builder.append("0123456789abcdef".charAt((value & 0xFF) >>> 4)); builder.append("0123456789abcdef".charAt(value & 0x0F)); }
            return builder.toString();
        } catch (Exception unexpected) { throw new IllegalStateException("Identifier unavailable"); }
    }
    static Connection connect(String input, String username, String password, boolean allowHttp) throws IOException { return connect(input, username, password, allowHttp, phase -> {}); }
    /**
     * The scope is built from the raw input and used only for the network transport; the
     * three-argument connect then normalises the base separately.
     */
    static Connection connect(String input, String username, String password, boolean allowHttp, Progress progress) throws IOException { ProviderScope scope = new ProviderScope(input, allowHttp); return connect(input, username, password, networkTransport(scope), allowHttp, progress); }
    static Connection connect(String input, String username, String password, Transport transport) throws IOException { return connect(input, username, password, transport, false); }
    static Connection connect(String input, String username, String password, Transport transport, boolean allowHttp) throws IOException { return connect(input, username, password, transport, allowHttp, p -> {}); }
    /**
     * Normalises the base, checks the credentials, signs in, then, if a live format exists, loads
     * categories and streams into an encrypted catalogue store. Progress messages mark each stage.
     */
    static Connection connect(String input, String username, String password, Transport transport, boolean allowHttp, Progress progress) throws IOException {
        String base = server(input, allowHttp);
        ProviderScope importScope = new ProviderScope(base, allowHttp);
        // Credentials are checked after the base is normalised but before any request is sent;
        // each must hold 1 to 512 characters.
        if (username.isEmpty() || password.isEmpty() || username.length() > 512 || password.length() > 512)
            throw new Failure("Enter a username and password (maximum 512 characters each).");
        progress.phase("Checking account access…");
        Account account = authenticate(base, username, password, transport, false);
        // With no advertised live format, no category or stream request is made, and the
        // connection starts with an empty channel list.
        if (account.format.isEmpty()) {
            List<Playlist.Channel> noChannels = new ArrayList<>();
            return new Connection(base, username, password, account, noChannels, 0);
        }
        Map<String, String> groups = new HashMap<>();
        progress.phase("Loading live categories…");
        // Categories with non-numeric ids are ignored, and a repeated id keeps the last name seen.
        // The row reader is closed even if reading fails.
        try (ProviderBody.Array categories = new ProviderBody.Array(transport.open(api(base, username, password, "get_live_categories")), "LIVE-CATEGORIES", 10000)) {
            while (categories.hasNext()) {
                JSONObject category = categories.next();
                if (category != null && OnDemand.numeric(category.optString("category_id")))
                    groups.put(category.optString("category_id"), display(category.optString("category_name"), "Ungrouped"));
            }
        }
        String livePrefix = base + "/live/" + encode(username) + "/" + encode(password) + "/";
        // Channels are appended while streaming and committed only after the whole list is read.
        // The finally block closes the store on any failure, so a partial catalogue is never
        // installed.
        CatalogueStore<Playlist.Channel> channels = CatalogueStore.create(CatalogueStore.CHANNEL, "LIVE-CATALOGUE");
        int skipped = 0; boolean installed = false;
        progress.phase("Importing live channels into encrypted session storage…");
        try {
            try (ProviderBody.Array streams = new ProviderBody.Array(transport.open(api(base, username, password, "get_live_streams")),
                    "LIVE-CATALOGUE", 250000)) {
                while (streams.hasNext()) {
                    JSONObject stream = streams.next();
                    // skipped counts null rows, non-numeric ids, types other than live, and
                    // entries the store refuses to append.
                    if (stream == null) { skipped++; continue; }
                    String streamId = stream.optString("stream_id");
                    if (!OnDemand.numeric(streamId)) { skipped++; continue; }
                    // A missing stream_type counts as live.
                    String kind = stream.optString("stream_type", "live");
                    if (!kind.equals("live")) { skipped++; continue; }
                    String title = display(stream.optString("name"), "Unnamed channel"),
                            group = groups.get(stream.optString("category_id"));
                    if (group == null) group = "Ungrouped";
                    String epg = display(stream.optString("epg_channel_id"), "");
                    // A logo outside the confirmed artwork scope is blanked, not kept.
                    String logo = stream.optString("stream_icon"); if (!importScope.artwork(logo)) logo = "";
                    // Every channel uses the account's single selected format, for example
                    // base/live/u/p/42.m3u8.
                    String url = livePrefix + streamId + "." + account.format;
                    String id = identifier(base, streamId);
                    boolean stored = channels.append(id, group, new Playlist.Channel(id, title, group, url, epg, logo, true));
                    if (!stored) skipped++;
                }
            }
            progress.phase("Preparing your live library…");
            channels.commit();
            Connection result = new Connection(base, username, password, account, channels, skipped);
            // installed is set only after the Connection is built, so an exception from its
            // constructor still closes the store.
            installed = true;
            return result;
        } finally {
            if (!installed) channels.close();
        }
    }
    private static String display(String value, String fallback) {
        String safe = CONTROL.matcher(value).replaceAll("").trim();
        return safe.isEmpty() ? fallback : safe.substring(0, Math.min(180, safe.length()));
    }
    /**
     * Order matters because of subclassing: SocketTimeoutException is checked before its parent
     * InterruptedIOException, and ConnectException before its parent SocketException.
     * NetworkOnMainThreadException is matched by class name.
     */
    static Failure networkFailure(Exception unexpected) {
        if (unexpected instanceof SSLException) return new Failure("[NETWORK-TLS] A secure HTTPS connection could not be verified. Check device date/time and ask the provider to confirm its certificate and TLS support. Certificate checks cannot be bypassed.");
        if (unexpected instanceof UnknownHostException) return new Failure("[NETWORK-DNS] Server name could not be resolved. Check the server spelling and device network; no endpoint is displayed.");
        if (unexpected instanceof SocketTimeoutException) return new Failure("[NETWORK-TIMEOUT] Provider request timed out. Check network/service availability and Retry.");
        if (unexpected instanceof ConnectException) return new Failure("[NETWORK-CONNECT] Provider server could not be reached on the supplied port. Confirm the provider's address/port and service availability.");
        if (unexpected instanceof ProtocolException) return new Failure("[NETWORK-PROTOCOL] Server did not complete a valid HTTP response. Retry or confirm API compatibility with the provider.");
        if (unexpected instanceof SocketException) return new Failure("[NETWORK-SOCKET] Server connection was interrupted or closed. Check network and Retry.");
        if (unexpected instanceof InterruptedIOException) return new Failure("[NETWORK-INTERRUPTED] Provider request was interrupted. Retry after returning to the app.");
        if (unexpected instanceof IllegalStateException) return new Failure("[NETWORK-STATE] Provider request state could not be completed. Return and reconnect.");
        if (unexpected instanceof IllegalArgumentException) return new Failure("[NETWORK-ADDRESS] Provider request address was rejected. Return and check the server address.");
        if (unexpected.getClass().getName().equals("android.os.NetworkOnMainThreadException")) return new Failure("[NETWORK-THREAD] Network operation was incorrectly scheduled. Return and restart the app.");
        if (unexpected instanceof SecurityException) return new Failure("[NETWORK-PERMISSION] Device denied this network operation. Check app/network policy.");
        if (unexpected instanceof EOFException) return new Failure("[NETWORK-INCOMPLETE] Server ended the API response unexpectedly. Retry on a stable connection.");
        return new Failure("[NETWORK-IO] Provider request could not be completed. Check device network and provider availability; no private error details are shown.");
    }
    /**
     * Adds the phase and a note about the limits to the mapped message, without the URL.
     */
    private static Failure phaseFailure(Exception unexpected, String phase) {
        return new Failure(networkFailure(unexpected).getMessage() + " Phase: " + phase
                + ". Network connect/read limits are 15 seconds; response-size limits are separate.");
    }
    /** A failed or idle body read names the phase, never the provider URL or response. */
    static Failure bodyReadFailure(IOException unexpected, String phase) {
        // A Failure raised by an inner layer passes through unchanged. A read timeout becomes the
        // stalled-response message; anything else is mapped with the phase.
        if (unexpected instanceof Failure) return (Failure) unexpected;
        if (unexpected instanceof SocketTimeoutException)
            return new Failure("[RESPONSE-STALLED/" + phase + "] Provider response stopped delivering data for "
                    + "15 seconds. Nothing partial was installed. "
                    + "Check network/service availability, then retry.");
        return phaseFailure(unexpected, phase);
    }
    /**
     * get refuses catalogue and category phases, so those arrays can only be read through open by
     * a streaming reader.
     */
    private static Transport networkTransport(ProviderScope scope) { return new Transport() {
        @Override public byte[] get(String url) throws IOException {
            String phase = ProviderBody.phase(url);
            if (phase.endsWith("CATALOGUE") || phase.endsWith("CATEGORIES"))
                throw new Failure("Catalogue arrays require streaming retrieval.");
            return ProviderBody.bytes(open(url), phase);
        }
        @Override public InputStream open(String url) throws IOException { return requestStream(url, scope); }
    }; }
    /**
     * With no scope the URL must be HTTPS; with a scope it must pass the scope's API check.
     * ProviderBody.cancelled runs before any connection is opened.
     */
    private static InputStream requestStream(String url, ProviderScope scope) throws IOException {
        if (scope == null ? !Playlist.isHttps(url) : !scope.api(url)) throw new Failure("[SERVER-SCOPE] Provider request is outside the confirmed session scope. HTTPS is required unless HTTP was explicitly confirmed.");
        ProviderBody.cancelled();
        HttpURLConnection connection = null; boolean opened = false; String phase = ProviderBody.phase(url);
        int limit = ProviderBody.budget(phase);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx reaches httpFailure instead of leading away
            // from the URL that passed the scope check. The 15-second limits match the text of
            // phaseFailure.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", "RivalTV/0.5");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw httpFailure(status);
            // An unknown length (-1) passes, leaving the size limit to whoever reads the body.
            if (connection.getContentLength() > limit) throw ProviderBody.size(phase, limit);
            final HttpURLConnection owned = connection;
            // Read errors are mapped with the phase, and closing the stream also disconnects the
            // connection.
            InputStream stream = new FilterInputStream(connection.getInputStream()) {
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    try { return super.read(buffer, offset, length); }
                    catch (IOException unexpected) { throw bodyReadFailure(unexpected, phase); }
                }
                @Override public int read() throws IOException {
                    try { return super.read(); }
                    catch (IOException unexpected) { throw bodyReadFailure(unexpected, phase); }
                }
                @Override public void close() throws IOException {
                    try { super.close(); } finally { owned.disconnect(); }
                }
            };
            // Setting opened passes ownership to the returned stream, so the finally block
            // disconnects only on failure paths.
            opened = true; return stream;
        } catch (Exception unexpected) { if (unexpected instanceof Failure) throw (Failure) unexpected; throw phaseFailure(unexpected, phase); } finally { if (connection != null && !opened) connection.disconnect(); }
    }
    /**
     * HTTP status mapping is shared with Hybrid198, so both paths report the same messages.
     */
    static Failure httpFailure(int status) { return Hybrid198.httpFailure(status); }
}
