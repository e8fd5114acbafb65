/*
 * Fetches football scores over HTTPS from one vetted endpoint and parses the JSON into a
 * FootballModel.Snapshot. The constructor rejects any URL that is not https on an allowed host
 * with exactly the /v1/football path and no port, user info, query or fragment. fetch() adds
 * league and date-range parameters, rejects non-200 or non-JSON responses, and reads at most
 * MAX_BYTES within a 30-second budget. It checks the Cancel token between steps. parse() then
 * requires fixed schema markers and echoes of the query.
 */
package tv.ralnenix.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FootballFeed implements FootballController.Feed {
    /**
     * The 512 KiB cap applies both to the declared Content-Length and to the bytes actually read.
     */
    private static final int MAX_BYTES = 512 * 1024;
    private final URI endpoint;

    FootballFeed(String url, Set<String> allowedHosts) {
        try {
            endpoint = new URI(url);
            if (!"https".equals(endpoint.getScheme()) || endpoint.getHost() == null
                    || !allowedHosts.contains(endpoint.getHost())
                    || endpoint.getUserInfo() != null || endpoint.getPort() != -1
                    || endpoint.getQuery() != null || endpoint.getFragment() != null
                    || !"/v1/football".equals(endpoint.getPath())) {
                throw new IllegalArgumentException("Unapproved scores endpoint");
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid scores endpoint");
        }
    }

    @Override
    public FootballModel.Snapshot fetch(FootballModel.Query query, FootballController.Cancel cancel)
            throws Exception {
        cancel.check();
        URL url = new URL(endpoint.toASCIIString() + "?league=" + query.league
                + "&dateFrom=" + query.from + "&dateTo=" + query.to);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx response fails the status check instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        // A controller cancel disconnects the connection, which breaks blocking connect or read
        // calls. If the request is already cancelled, it disconnects at once.
        cancel.hook(connection::disconnect);
        long started = System.nanoTime();
        try {
            int status = connection.getResponseCode();
            cancel.check();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Scores unavailable");
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                throw new IOException("Unexpected scores response");
            }
            // An unknown length is reported as -1 and passes here; the read loop enforces the cap
            // on the real body.
            if (connection.getContentLength() > MAX_BYTES) {
                throw new IOException("Scores response too large");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    cancel.check();
                    // The clock started before getResponseCode, so the budget covers waiting as
                    // well as reading. For example, 520000 bytes buffered plus 8192 more exceeds
                    // 524288 and fails.
                    if (System.nanoTime() - started > 30_000_000_000L
                            || output.size() + read > MAX_BYTES)
                        throw new IOException("Scores response budget exceeded");
                    output.write(buffer, 0, read);
                }
            }
            cancel.check();
            return parse(new String(output.toByteArray(), StandardCharsets.UTF_8), query);
        } finally {
            // Runs on success and on every exception, including after a cancel hook has already
            // disconnected.
            connection.disconnect();
        }
    }

    static FootballModel.Snapshot parse(String body, FootballModel.Query query) throws JSONException {
        JSONObject root = new JSONObject(body);
        // Schema must be exactly 1, delayed must be literally true, stale must be a Boolean, and
        // the attribution text is fixed. League and date range must echo the query. Any mismatch
        // or missing key throws JSONException.
        if (number(root, "schema") != 1 || !java.lang.Boolean.TRUE.equals(root.get("delayed"))
                || !"Data provided by football-data.org".equals(string(root, "attribution"))
                || !query.league.equals(string(root, "league"))
                || !query.from.equals(string(root, "dateFrom"))
                || !query.to.equals(string(root, "dateTo"))
                || !(root.get("stale") instanceof java.lang.Boolean)) {
            throw new JSONException("Unexpected scores mapping");
        }
        JSONArray raw = root.getJSONArray("matches");
        // Caps the match list at 256 before any entries are built.
        if (raw.length() > 256) throw new JSONException("Too many matches");
        List<FootballModel.Match> matches = new ArrayList<>();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject match = raw.getJSONObject(i);
            matches.add(new FootballModel.Match(number(match, "id"), query.league,
                    string(match, "home"), string(match, "away"), string(match, "status"),
                    number(match, "kickoffUtc"), number(match, "sourceUpdatedUtc"),
                    score(match, "homeScore"), score(match, "awayScore")));
        }
        return new FootballModel.Snapshot(query, matches, number(root, "fetchedUtc"),
                (java.lang.Boolean) root.get("stale"));
    }

    private static String string(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        // Rejects numbers, booleans and JSON null as well as missing keys.
        if (!(value instanceof String)) throw new JSONException("Invalid text field");
        return (String) value;
    }

    private static long number(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        // Only Integer or Long pass, so decimal values and numeric strings are rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("Invalid integer field");
        }
        return ((Number) value).longValue();
    }

    private static Integer score(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        // JSON null maps to a null score. Otherwise the value must be an integer from 0 to 999.
        if (value == JSONObject.NULL) return null;
        long score = number(object, key);
        if (score < 0 || score > 999) throw new JSONException("Invalid score");
        return (int) score;
    }
}
