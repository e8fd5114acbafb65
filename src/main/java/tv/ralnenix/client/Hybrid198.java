/*
 * Signs a member in through a JSON control service. The answer is used to build a live connection
 * from the supplier login it returns and a separate movie and series connection on the fixed VOD
 * base, and that VOD login must repeat the member's own. The supplier's live channels can then be
 * reshaped, either by a managed layout or by a supplier-id map, and the filtering helpers here
 * group, rank and admit channels by their labels. Both resulting connections share one Session.
 * checkSession revalidates that Session at most every 30 seconds and signs in again after a 401.
 * Every control call goes through post, which turns transport and reply failures into messages for
 * the user.
 */
package tv.ralnenix.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-mediated member session. The control service owns
 * subscription and layout; live and VOD connections are built from its answer.
 */
final class Hybrid198 {
    /**
     * Each control call posts to this prefix with the action name appended, such as "bootstrap",
     * "validate" or "layout-report".
     */
    static final String CONTROL = "https://control.example/control/member/";
    /**
     * connect requires the bootstrap's vod base to equal this exactly and rejects a live base
     * equal to it.
     */
    static final String VOD = "https://media.example";

    /**
     * Per-sign-in state shared by the live and VOD connections; the stored credentials let
     * checkSession and reconnect sign in again without asking the user.
     */
    static final class Session {
        final String user, password;
        /**
         * Replaced by checkSession under the Session lock; volatile, so readers outside the lock
         * see the newest value.
         */
        volatile String token;
        /**
         * System.nanoTime of the last successful check, meaningful only as a difference;
         * construction counts as a check, so the first 30 seconds after sign-in send no validate
         * call.
         */
        long checkedAt;

        Session(String user, String password, String token) {
            this.user = user;
            this.password = password;
            this.token = token;
            checkedAt = System.nanoTime();
        }
    }

    /**
     * One control call by action name; checkSession takes this instead of calling post directly,
     * so its refresh logic works with any transport.
     */
    interface SessionApi {
        JSONObject call(String action, JSONObject body) throws IOException;
    }

    /**
     * Keeps the HTTP status of a non-200 control reply, so checkSession can treat 401 as an
     * expired session and any other status as a refusal.
     */
    static final class ControlFailure extends IOException {
        final int status;

        ControlFailure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Returns the attached VOD connection when the argument is a connection that has one; any
     * other object, including null, comes back unchanged.
     */
    public static Object homeSource(Object connection) {
        return connection instanceof Xtream.Connection ? ((Xtream.Connection) connection).vod198 != null ? ((Xtream.Connection) connection).vod198 : connection : connection;
    }

    /**
     * Example: status 404 produces a message starting "[PROVIDER-HTTP-404]".
     */
    static Xtream.Failure httpFailure(int status) {
        return new Xtream.Failure("[PROVIDER-HTTP-" + status + "] The viewing server rejected the request. "
                + "Check the supplier viewing login and server settings; this code alone does not establish an outage.");
    }

    static String memberBase(String configuredBase, boolean sslEnabled) {
        // Every configured base resolves to the one mediation service.
        return VOD;
    }


    /**
     * Sends body as UTF-8 JSON to CONTROL plus action and returns the parsed reply. Only a 200
     * reply is parsed. Redirects are not followed, so a 3xx reply also ends as a ControlFailure
     * carrying its status.
     */
    static JSONObject post(String action, JSONObject body) throws IOException {
        // Runs before serialization, so anything decorate adds to body is part of the bytes sent.
        AccountSettings234.decorate(action, body);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CONTROL + action).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.toString().getBytes("UTF-8");
            // Sends the exact byte count rather than buffering the body; it has to be set before
            // getOutputStream is called.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                // Statuses 401 and 503 get specific advice; every other non-200 status, redirects
                // included, gets the generic refusal text.
                throw new ControlFailure(status, "[STREAMNEST-LOGIN-" + status + "] " + (status == 401
                        ? "Use the username and password from Customers > App login in your StreamNest panel."
                        : status == 503
                        ? "App test access is not available for this member. Check the trial status in your panel."
                        : "The StreamNest sign-in service rejected the request. Please try again later."));
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            try {
                byte[] chunk = new byte[8192];
                for (int count; (count = input.read(chunk)) != -1; ) {
                    // The check happens before writing, so the buffer never exceeds 8 MiB
                    // (8,388,608 bytes). This IOException is not a ControlFailure, so the catch
                    // below replaces its text with the connection message.
                    if (buffer.size() + count > 8 * 1024 * 1024) {
                        throw new IOException("StreamNest connection response is too large.");
                    }
                    buffer.write(chunk, 0, count);
                }
            } finally {
                input.close();
            }
            // A reply that is not a JSON object makes this constructor throw, and the Exception
            // catch reports it as an unsupported response.
            return new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
        } catch (IOException failure) {
            // Failures that already carry a user message pass through unchanged. Any other
            // IOException, such as a timeout or the size cap, becomes the generic connection
            // failure.
            if (failure instanceof Xtream.Failure || failure instanceof ControlFailure) {
                throw failure;
            }
            throw new Xtream.Failure("[STREAMNEST-CONNECTION] Could not reach the secure StreamNest sign-in service. "
                    + "Check your internet connection and device clock.");
        } catch (Exception ignored) {
            throw new Xtream.Failure("[STREAMNEST-RESPONSE] The sign-in service returned an unsupported response.");
        } finally {
            if (connection != null) {
                // Runs on every path, after both streams have been closed.
                connection.disconnect();
            }
        }
    }

    /**
     * Runs four stages in order: member bootstrap, live supplier sign-in, VOD probe, then live
     * layout. stage always names the step in progress, so any failure is reported against that
     * step.
     */
    static Xtream.Connection connect(String legacyBase, String user, String password,
                                     boolean sslEnabled, Xtream.Progress progress)
            throws IOException {
        Xtream.Connection live = null;
        String stage = "MEMBER";
        try {
            progress.phase("Checking your StreamNest subscription…");
            JSONObject bundle = post("bootstrap", new JSONObject()
                    .put("username", user).put("password", password));
            // The bundle must be schema 1, and its vod login must repeat this member's: base equal
            // to VOD, username equal ignoring case, password equal exactly. Any mismatch throws a
            // bare IOException, which is reported with the MEMBER stage code.
            if (bundle.getInt("schema") != 1) throw new IOException();
            JSONObject account = bundle.getJSONObject("live"), vod = bundle.getJSONObject("vod");
            if (!VOD.equals(vod.getString("base"))
                    || !vod.getString("username").equalsIgnoreCase(user)
                    || !vod.getString("password").equals(password)) {
                throw new IOException();
            }
            // The live base is normalized first and then compared with VOD, so a supplier base
            // that resolves to the VOD service is refused.
            String liveBase = Xtream.server(account.getString("base"), true);
            if (liveBase.equals(VOD)) {
                throw new IOException();
            }

            stage = "LIVE";
            live = Xtream.connect(liveBase, account.getString("username"), account.getString("password"),
                    liveBase.startsWith("http://"), progress);

            stage = "VOD";
            // Probe: a throwaway connection built on the live account, with no channels, fetches
            // the VOD API reply using the member's credentials. The check above proved these equal
            // to the vod login apart from username case. Xtream.account reads that reply against
            // the current epoch second, and null means the VOD login was refused.
            Xtream.Account verified = Xtream.account(new Xtream.Connection(
                            VOD, vod.getString("username"), vod.getString("password"),
                            live.account, java.util.Collections.<Playlist.Channel>emptyList(), 0)
                            .network().get(Xtream.api(VOD, user, password, "")),
                    System.currentTimeMillis() / 1000L, true);
            if (verified == null) {
                throw new IOException();
            }
            // The verified account replaces the live account that was borrowed for the probe.
            Xtream.Connection vodConnection = new Xtream.Connection(VOD, vod.getString("username"),
                    vod.getString("password"), verified,
                    java.util.Collections.<Playlist.Channel>emptyList(), 0);

            // A managed layout takes precedence; otherwise the optional live map
            // reorders and renames supplier rows.
            stage = "LAYOUT";
            JSONObject modelLayout = bundle.optJSONObject("liveLayout");
            // map always returns a new list, so display is never live.channels itself on the map
            // path.
            List<Playlist.Channel> display = modelLayout == null
                    ? map(live.channels, bundle.optJSONArray("liveMap"))
                    : managed(live.channels, modelLayout);
            if (modelLayout != null) {
                // reportLayout reads matchedSupplierId from these same layout entries after
                // managed has run. Its network call completes before connect returns.
                reportLayout(bundle.getString("session"), display, modelLayout);
            }
            // Keeps the live base and supplier login, but carries the reshaped display list in
            // place of the raw supplier channels.
            Xtream.Connection result = new Xtream.Connection(liveBase,
                    account.getString("username"), account.getString("password"),
                    live.account, display, live.skipped);
            Session session = new Session(user, password, bundle.getString("session"));
            // Both connections hold one Session object, so a token refreshed through either is
            // seen by both.
            vodConnection.hybrid198 = result.hybrid198 = session;
            result.vod198 = vodConnection;
            result.httpMedia = live.httpMedia;
            // The raw supplier list goes to CatalogueStore.close here, and the catch does the
            // same, so once live exists it is closed on success and on failure alike.
            CatalogueStore.close(live.channels);
            return result;
        } catch (Exception failure) {
            if (live != null) {
                CatalogueStore.close(live.channels);
            }
            if (failure instanceof Xtream.Failure || failure instanceof ControlFailure) {
                // Failures that already carry a user message (the control service's refusals too)
                // keep it, prefixed with the stage, as in "[LIVE] ...".
                throw new Xtream.Failure("[" + stage + "] " + failure.getMessage());
            }
            // Failures without a message get only a stage code; the MEMBER and LAYOUT stages share
            // the text asking the user to report it.
            throw new Xtream.Failure("[STREAMNEST-" + stage + "] "
                    + (stage.equals("LIVE")
                    ? "Supplier Live TV could not connect. Your member login was accepted."
                    : stage.equals("VOD")
                    ? "The movie and series service could not connect. Your member login was accepted."
                    : "Connection setup failed. Please report this stage code."));
        }
    }

    /**
     * Rebuilds the channel list from map rows that name supplier streams by numeric id. Example:
     * the url path "/live/a/b/1234.ts" yields the id "1234", so a row with supplierId "1234" takes
     * over that stream.
     */
    static List<Playlist.Channel> map(List<Playlist.Channel> provider, JSONArray rows)
            throws Exception {
        // With no rows the supplier order is kept, returned as a copy.
        if (rows == null || rows.length() == 0) return new ArrayList<Playlist.Channel>(provider);
        Map<String, Playlist.Channel> byProvider = new HashMap<String, Playlist.Channel>();
        for (Playlist.Channel item : provider) {
            // A malformed url throws here and fails the whole map, unlike providerId, which
            // returns "".
            String value = new java.net.URI(item.url).getPath();
            value = value.substring(value.lastIndexOf('/') + 1).replaceFirst("\\.[A-Za-z0-9]+$", "");
            // Only numeric ids are indexed; when two supplier items share one, the later item
            // wins.
            if (value.matches("[0-9]+")) {
                byProvider.put(value, item);
            }
        }
        List<JSONObject> ordered = new ArrayList<JSONObject>();
        for (int index = 0; index < rows.length(); index++) {
            ordered.add(rows.getJSONObject(index));
        }
        // Rows sort by numeric order. A missing order reads as NaN, which Double.compare places
        // after every number, and the stable sort keeps rows with equal orders in array order.
        Collections.sort(ordered, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("order"), b.optDouble("order"));
            }
        });
        List<Playlist.Channel> result = new ArrayList<Playlist.Channel>();
        Set<String> used = new HashSet<String>();
        for (JSONObject row : ordered) {
            // Rows whose supplierId matches no indexed stream are dropped silently.
            Playlist.Channel item = byProvider.get(row.getString("supplierId"));
            if (item == null) {
                continue;
            }
            // Two rows resolving to the same supplier item abort the map, and connect then reports
            // the failure at the LAYOUT stage.
            if (!used.add(item.id)) {
                throw new IOException("Conflicting Live TV map");
            }
            // A mapped channel takes its id, name and category from the row, but keeps the
            // supplier's stream url, guide id and logo.
            String scoped = Xtream.identifier(VOD, row.getString("dispatcharrId"));
            result.add(new Playlist.Channel(scoped, row.getString("name"), row.getString("category"),
                    item.url, item.epgId, item.logoUrl, true));
        }
        // Unmapped supplier channels follow every mapped row, in their original supplier order.
        for (Playlist.Channel item : provider) {
            if (!used.contains(item.id)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Builds the key used to match channel names across sources. Example: "UK: Sky Sports+ HD" is
     * upper-cased, loses the "UK:" prefix and the HD tag, then every character other than letters,
     * digits and "+", giving "SKYSPORTS+". Null gives "".
     */
    static String channelKey(String value) {
        return String.valueOf(value == null ? "" : value).toUpperCase(java.util.Locale.UK)
                .replaceFirst("^\\s*(?:\\[UK\\]|\\(UK\\)|UK\\s*[:|\\-]|UNITED KINGDOM\\s*[:|\\-])\\s*", "")
                .replaceAll("\\b(?:UHD|FHD|HD|SD|4K|8K|1080P|720P|HEVC|H264|H265|RAW|50FPS|60FPS)\\b", "")
                .replaceAll("[^A-Z0-9+]", "");
    }

    /**
     * Uses the same extraction as map, but returns "" instead of throwing for a malformed url, an
     * opaque url with no path, or a final segment that is not numeric.
     */
    static String providerId(Playlist.Channel item) {
        try {
            String value = new java.net.URI(item.url).getPath();
            value = value.substring(value.lastIndexOf('/') + 1).replaceFirst("\\.[A-Za-z0-9]+$", "");
            return value.matches("[0-9]+") ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Codes a channel from its group and name together: 3 adult, 1 pay-per-view, 2 football, 0
     * other. The checks run in that order, so a label matching both adult and PPV patterns is 3. A
     * null group reads as "null".
     */
    static int family(Playlist.Channel item) {
        String label = (String.valueOf(item.group) + " " + item.name).toUpperCase(java.util.Locale.UK);
        if (label.matches("(?s).*(?:ADULT|XXX|18\\+|PORN|HUSTLER|BRAZZERS|PLAYBOY|PENTHOUSE|REDLIGHT|BABESTATION|SEXSTATION|DORCEL|VIVID|PRIVATE TV).*")) return 3;
        if (label.matches("(?s).*(?:\\bPPV\\b|BOX OFFICE|BOXOFFICE|PAY PER VIEW).*")) return 1;
        if (label.matches("(?s).*(?:\\bEPL\\b|\\bEFL\\b|CHAMPIONSHIP|PREMIER LEAGUE|FOOTBALL EVENTS|IFOLLOW|SKY SPORTS\\s*\\+|SKY SPORTS PLUS).*")) return 2;
        return 0;
    }

    /**
     * An empty policy blocks adult channels and admits everything else: adult defaults to false,
     * while ppv and football default to true.
     */
    static boolean permitted(Playlist.Channel item, JSONObject policy) {
        int value = family(item);
        return value == 3 ? policy.optBoolean("adult", false)
                : value == 1 ? policy.optBoolean("ppv", true)
                : value != 2 || policy.optBoolean("football", true);
    }

    /**
     * Ranks a name from 4 down to 1. FHD is tested before the standalone HD word, so "SKY ONE FHD"
     * ranks 3 rather than 2.
     */
    static int quality(Playlist.Channel item) {
        String label = item.name.toUpperCase(java.util.Locale.UK);
        return label.matches(".*(?:4K|UHD).*") ? 4
                : label.matches(".*(?:FHD|1080P).*") ? 3
                : label.matches(".*(?:\\bHD\\b|720P).*") ? 2 : 1;
    }

    /**
     * Football channels split into a Championship/EFL group and a general football group; channels
     * of family 0 keep their own group.
     */
    static String extraGroup(Playlist.Channel item) {
        int value = family(item);
        return value == 3 ? "UK | Adult" : value == 1 ? "UK | PPV & Events"
                : value == 2 ? ((String.valueOf(item.group) + " " + item.name).toUpperCase(java.util.Locale.UK)
                .matches("(?s).*(?:CHAMPIONSHIP|\\bEFL\\b|IFOLLOW|SKY SPORTS\\s*\\+|SKY SPORTS PLUS).*")
                ? "UK | Championship & EFL" : "UK | Premier League & Football")
                : item.group;
    }

    /**
     * Builds a managed layout from schema 2 entries, in three parts. For each entry it takes the
     * best matching unused supplier channel, then adds the leftover same-name variants, then adds
     * permitted extras. All three parts share used, so a supplier channel appears at most once.
     */
    static List<Playlist.Channel> managedLegacy(List<Playlist.Channel> provider, JSONObject layout)
            throws Exception {
        JSONObject policy = layout.getJSONObject("policy");
        JSONArray rows = layout.getJSONArray("entries");
        // policy and entries are read before this check, so if either is missing, org.json's
        // exception is thrown instead of this message.
        if (layout.getInt("schema") != 2 || rows.length() == 0) throw new IOException("Managed channel layout unavailable");
        Map<String, Playlist.Channel> byProvider = new HashMap<String, Playlist.Channel>();
        Map<String, List<Playlist.Channel>> byKey = new HashMap<String, List<Playlist.Channel>>();
        for (Playlist.Channel item : provider) {
            // Channels the policy rejects are never indexed, so no entry, variant or extra can
            // pick them.
            if (!permitted(item, policy)) continue;
            String supplierId = providerId(item);
            if (supplierId.length() > 0) byProvider.put(supplierId, item);
            String key = channelKey(item.name);
            List<Playlist.Channel> values = byKey.get(key);
            if (values == null) byKey.put(key, values = new ArrayList<Playlist.Channel>());
            values.add(item);
        }
        List<Playlist.Channel> result = new ArrayList<Playlist.Channel>();
        Set<String> used = new HashSet<String>();
        List<Playlist.Channel> variants = new ArrayList<Playlist.Channel>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Playlist.Channel hint = byProvider.get(row.optString("supplierId", ""));
            // A matching supplierId only chooses which name to key on; the channel actually used
            // is the best unused one among all items sharing that key.
            List<Playlist.Channel> matches = byKey.get(channelKey(hint == null ? row.getString("name") : hint.name));
            if (matches == null) continue;
            Playlist.Channel primary = null;
            for (Playlist.Channel item : matches) {
                // Strict > keeps the earliest channel among equal ranks. Example: for "SKY ONE",
                // "SKY ONE HD" and "SKY ONE FHD", the FHD channel (rank 3) wins.
                if (!used.contains(item.id) && (primary == null || quality(item) > quality(primary))) {
                    primary = item;
                }
            }
            if (primary == null) continue;
            used.add(primary.id);
            // Written back into the caller's layout row, where reportLayout later reads it to
            // build bindings.
            row.put("matchedSupplierId", providerId(primary));
            result.add(new Playlist.Channel(Xtream.identifier(VOD, row.getString("dispatcharrId")),
                    row.getString("name"), row.getString("category"), primary.url,
                    primary.epgId, primary.logoUrl, true));
            for (Playlist.Channel item : matches) {
                // used.add runs first, so the remaining matches are consumed even when variants
                // are off, and they cannot later return as extras.
                if (used.add(item.id) && policy.optBoolean("variants", true)) {
                    variants.add(new Playlist.Channel(item.id, item.name, row.getString("category"),
                            item.url, item.epgId, item.logoUrl, true));
                }
            }
        }
        // All variants come after all primaries, not next to the entry they belong to.
        result.addAll(variants);
        Set<String> allowedGroups = new HashSet<String>();
        JSONArray policyGroups = policy.optJSONArray("extraCategories");
        if (policyGroups != null) {
            for (int index = 0; index < policyGroups.length(); index++) {
                // Category names are compared trimmed and upper-cased, so " sports " in the policy
                // matches a group named "Sports".
                allowedGroups.add(policyGroups.getString(index).trim().toUpperCase(java.util.Locale.UK));
            }
        }
        List<Playlist.Channel> extras = new ArrayList<Playlist.Channel>();
        for (Playlist.Channel item : provider) {
            if (used.contains(item.id) || !permitted(item, policy)) continue;
            // Leftovers from a special family become extras whatever their category; other
            // leftovers need a listed category.
            if (family(item) > 0 || allowedGroups.contains(String.valueOf(item.group).trim().toUpperCase(java.util.Locale.UK))) {
                used.add(item.id);
                extras.add(new Playlist.Channel(item.id, item.name, extraGroup(item), item.url,
                        item.epgId, item.logoUrl, true));
            }
        }
        // Extras sort by their new group from extraGroup, then by name.
        Collections.sort(extras, new ChannelNameComparator());
        result.addAll(extras);
        if (result.isEmpty()) {
            throw new IOException("No provider channels matched your managed layout. Ask your administrator to review the layout; your viewing login is valid.");
        }
        return result;
    }

    /**
     * Sends the control service a summary of the displayed live list: the channel count, the count
     * per group, up to 12 sample rows, and the entry-to-supplier bindings.
     */
    static void reportLayout(String session, List<Playlist.Channel> live, JSONObject layout) {
        try {
            JSONObject report = new JSONObject().put("session", session).put("channelCount", live.size());
            JSONArray sample = new JSONArray();
            Map<String, Integer> groups = new TreeMap<String, Integer>();
            for (Playlist.Channel item : live) {
                // TreeMap keeps the groups sorted; a null group makes it throw, and the catch then
                // drops the whole report.
                Integer count = groups.get(item.group);
                groups.put(item.group, count == null ? 1 : count + 1);
                if (sample.length() < 12) sample.put(new JSONObject().put("name", item.name).put("category", item.group));
            }
            JSONObject groupCounts = new JSONObject();
            for (Map.Entry<String, Integer> entry : groups.entrySet()) groupCounts.put(entry.getKey(), entry.getValue());
            JSONArray bindings = new JSONArray();
            JSONArray entries = layout.getJSONArray("entries");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject row = entries.getJSONObject(index);
                String supplier = row.optString("matchedSupplierId", "");
                // Only entries bound to a numeric supplier id are reported.
                if (supplier.matches("[0-9]+")) {
                    bindings.put(new JSONObject().put("dispatcharrId", row.getString("dispatcharrId"))
                            .put("supplierId", supplier));
                }
            }
            report.put("groups", groupCounts).put("sample", sample).put("bindings", bindings);
            // The reply is discarded, and any failure, including post's, is swallowed below.
            post("layout-report", report);
        } catch (Exception ignored) {
            // Reporting never interrupts viewing.
        }
    }

    /**
     * Routes a url to the VOD connection when that connection's scope accepts it through
     * sameOriginPath; otherwise the given connection comes back, null included.
     */
    static Xtream.Connection source(Xtream.Connection session, String url) {
        return session != null && session.vod198 != null && session.vod198.scope.sameOriginPath(url)
                ? session.vod198 : session;
    }

    /**
     * Connections without a Session return at once; others are checked through post.
     */
    static void check(Xtream.Connection session) throws IOException {
        final Session active = session.hybrid198;
        if (active != null) {
            checkSession(active, new SessionApi() {
                @Override public JSONObject call(String action, JSONObject body) throws IOException {
                    return post(action, body);
                }
            });
        }
    }

    /**
     * Holding the Session lock makes concurrent callers wait, so after one refresh the others find
     * a fresh checkedAt and send nothing.
     */
    static void checkSession(Session active, SessionApi api) throws IOException {
        synchronized (active) {
            // Nanoseconds since the last success. Below 30 seconds (30,000,000,000 ns) the method
            // returns without any call.
            long age = System.nanoTime() - active.checkedAt;
            // Unexpected clock movement must not suppress revalidation.
            if (age < 0L || age >= 30L * 1000000000L) {
                try {
                    JSONObject response;
                    try {
                        response = api.call("validate", new JSONObject().put("session", active.token));
                    } catch (ControlFailure expired) {
                        if (expired.status != 401) {
                            // Rethrown, but the outer catch still turns it into the session
                            // failure.
                            throw expired;
                        }
                        // Signs in again with the stored credentials and applies the same vod
                        // checks as connect.
                        JSONObject bundle = api.call("bootstrap", new JSONObject()
                                .put("username", active.user).put("password", active.password));
                        JSONObject vod = bundle.getJSONObject("vod");
                        if (bundle.getInt("schema") != 1
                                || !VOD.equals(vod.getString("base"))
                                || !active.user.equalsIgnoreCase(vod.getString("username"))
                                || !active.password.equals(vod.getString("password"))) {
                            throw new IOException();
                        }
                        // The new session is validated at once, and the session id stored is the
                        // one that validate returns.
                        response = api.call("validate", new JSONObject()
                                .put("session", bundle.getString("session")));
                    }
                    if (!response.getBoolean("active")) {
                        throw new IOException();
                    }
                    String sessionId = response.getString("session");
                    // The session id must be 1 to 2048 characters long before it replaces the
                    // token.
                    if (sessionId.length() == 0 || sessionId.length() > 2048) {
                        throw new IOException();
                    }
                    // Token and time change only on success, so after a failure the next call
                    // tries again immediately.
                    active.token = sessionId;
                    active.checkedAt = System.nanoTime();
                } catch (Exception failure) {
                    // Every failure ends with this same message, and the previous token is left in
                    // place.
                    throw new Xtream.Failure("[STREAMNEST-SESSION] Viewing access could not be refreshed. "
                            + "Check your connection or sign in again.");
                }
            }
        }
    }

    /**
     * Runs the full connect sequence again with the stored credentials and returns a new
     * connection, leaving the old one as it was. The connection must carry a Session.
     */
    static Xtream.Connection reconnect(Xtream.Connection session,
                                       Xtream.Progress progress) throws IOException {
        Session active = session.hybrid198;
        return connect(VOD, active.user, active.password, false, progress);
    }

    /**
     * Hands the layout to RegionalLineup.managed and rethrows whatever it throws, unchanged.
     */
    static List<Playlist.Channel> managed(List<Playlist.Channel> provider, JSONObject layout) {
        try {
            return RegionalLineup.managed(provider, layout);
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    // Rethrows checked failures without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so the
        // original throwable propagates as it is. The return type only lets callers write throw.
        throw (T) thrown;
    }
}
