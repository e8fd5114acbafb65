// Stand-in for an Xtream-style provider (jobs.md B.2; hosts H2 media.example and H4, the server a tester types, and DispatchSync's media-sync.example).
// Answers player_api.php (the account, get_live_categories, get_live_streams, get_vod_categories, get_vod_streams,
// get_series_categories, get_series, get_vod_info, get_series_info, get_short_epg, get_simple_data_table),
// /playlist.m3u, the media paths and the catch-up path /timeshift/... (a tone per stream), each computed from stubs/data/xtream.json: its
// accounts (user, password, status, exp_date, max_connections, ...) and the catalogues they name, with each title's
// details (plot, minutes, genre, cast, ...), a series' seasons of episodes, and each live channel's schedule
// (programme titles repeated in slots of "minutes" from midnight, server time) and archive_days (tv_archive).
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class XtreamProvider implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            JSONObject data = Stubs.data("xtream.json");
            String path = exchange.getRequestURI().getRawPath();
            String base = (Stubs.secure(exchange) ? "https" : "http") + "://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/player_api.php")) api(exchange, data, query(exchange.getRequestURI().getRawQuery()));
            else if (path.equals("/playlist.m3u")) playlist(exchange, data, base);
            else if (path.matches("/(live|movie|series)/[^/]+/[^/]+/[^/]+")) media(exchange, data, path.split("/"));
            else if (path.matches("/timeshift/[^/]+/[^/]+/[0-9]+/[0-9]{4}-[0-9]{2}-[0-9]{2}:[0-9]{2}-[0-9]{2}/[0-9]+\\.ts")) timeshift(exchange, data, path.split("/"));
            else Stubs.send(exchange, 404, "text/plain", "Not a provider path");
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static void api(HttpExchange exchange, JSONObject data, Map<String, String> query) throws Exception {
        JSONObject account = account(data, query.get("username"), query.get("password"));
        String action = query.getOrDefault("action", "");
        // A panel answers a login it doesn't know, on any action, with auth 0 and nothing else.
        if (account == null) { Stubs.send(exchange, 200, "application/json", new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString()); return; }
        if (action.isEmpty()) { Stubs.send(exchange, 200, "application/json", info(exchange, data, account).toString()); return; }
        // Inactive or expired accounts get their account answer (the app refuses them), never a catalogue.
        if (!usable(account)) { Stubs.send(exchange, 200, "application/json", info(exchange, data, account).toString()); return; }
        JSONObject catalogue = data.getJSONObject("catalogues").getJSONObject(account.getString("catalogue"));
        if (action.equals("get_vod_info") || action.equals("get_series_info")) { Stubs.send(exchange, 200, "application/json", details(catalogue, action, query).toString()); return; }
        JSONArray rows = new JSONArray();
        switch (action) {
            case "get_live_categories": categories(catalogue.getJSONObject("live"), rows); break;
            case "get_vod_categories": categories(catalogue.getJSONObject("movies"), rows); break;
            case "get_series_categories": categories(catalogue.getJSONObject("series"), rows); break;
            case "get_live_streams": {
                JSONArray channels = catalogue.getJSONObject("live").getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    int archive = c.optInt("archive_days", 0);
                    rows.put(new JSONObject().put("num", i + 1).put("name", c.getString("name")).put("stream_type", "live")
                            .put("stream_id", c.getLong("id")).put("stream_icon", c.optString("logo", ""))
                            .put("epg_channel_id", c.optString("epg", "")).put("added", String.valueOf(c.optLong("added", 0)))
                            .put("category_id", String.valueOf(c.getLong("category"))).put("tv_archive", archive > 0 ? 1 : 0)
                            .put("tv_archive_duration", archive));
                }
                break;
            }
            case "get_vod_streams": {
                JSONArray titles = catalogue.getJSONObject("movies").getJSONArray("titles");
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject t = titles.getJSONObject(i);
                    rows.put(new JSONObject().put("num", i + 1).put("name", t.getString("name")).put("stream_type", "movie")
                            .put("stream_id", t.getLong("id")).put("stream_icon", t.optString("poster", ""))
                            .put("added", String.valueOf(t.optLong("added", 0))).put("category_id", String.valueOf(t.getLong("category")))
                            .put("container_extension", t.getString("extension")));
                }
                break;
            }
            case "get_series": {
                JSONArray titles = catalogue.getJSONObject("series").getJSONArray("titles");
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject t = titles.getJSONObject(i);
                    rows.put(new JSONObject().put("num", i + 1).put("name", t.getString("name")).put("series_id", t.getLong("id"))
                            .put("cover", t.optString("cover", "")).put("last_modified", String.valueOf(t.optLong("last_modified", 0)))
                            .put("category_id", String.valueOf(t.getLong("category"))));
                }
                break;
            }
            case "get_short_epg":
            case "get_simple_data_table": {
                JSONObject channel = channel(catalogue, query.get("stream_id"));
                long now = Instant.now().toEpochMilli(), day = 86_400_000L;
                ZoneId zone = ZoneId.of(data.getJSONObject("server").getString("timezone"));
                boolean table = action.equals("get_simple_data_table");
                // The short EPG is what airs from now on (limit rows); the table spans prev_days back to
                // next_days (or num_days) ahead, each row flagged has_archive while the archive keeps it.
                long from = table ? now - Long.parseLong(query.getOrDefault("prev_days", "0")) * day : now;
                long to = table ? now + Long.parseLong(query.getOrDefault("next_days", query.getOrDefault("num_days", "0"))) * day : now + 2 * day;
                int limit = table ? Integer.MAX_VALUE : Integer.parseInt(query.getOrDefault("limit", "4"));
                JSONArray listings = new JSONArray();
                if (channel != null) for (long[] slot : slots(channel, zone, from, to)) {
                    if (listings.length() >= limit) break;
                    JSONObject schedule = channel.getJSONObject("schedule");
                    String title = schedule.getJSONArray("titles").getString((int) slot[2]);
                    int archive = channel.optInt("archive_days", 0);
                    DateTimeFormatter text = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone);
                    listings.put(new JSONObject().put("id", String.valueOf(slot[0] / 1000)).put("epg_id", channel.optString("epg", ""))
                            .put("title", base64(title)).put("description", base64(title + " on " + channel.getString("name") + "."))
                            .put("start", text.format(Instant.ofEpochMilli(slot[0]))).put("end", text.format(Instant.ofEpochMilli(slot[1])))
                            .put("start_timestamp", String.valueOf(slot[0] / 1000)).put("stop_timestamp", String.valueOf(slot[1] / 1000))
                            .put("channel_id", channel.optString("epg", "")).put("stream_id", String.valueOf(channel.getLong("id")))
                            .put("has_archive", archive > 0 && slot[1] <= now && slot[0] >= now - archive * day ? 1 : 0));
                }
                Stubs.send(exchange, 200, "application/json", new JSONObject().put("epg_listings", listings).toString());
                return;
            }
            default: Stubs.send(exchange, 404, "text/plain", "This stand-in does not answer " + action + " yet"); return;
        }
        Stubs.send(exchange, 200, "application/json", rows.toString());
    }

    /**
     * get_vod_info (vod_id) and get_series_info (series_id): the title's info from its data fields and, for a film,
     * movie_data; for a series, its episodes by season. An id the catalogue lacks gets empty lists, as panels answer.
     */
    private static JSONObject details(JSONObject catalogue, String action, Map<String, String> query) throws Exception {
        boolean series = action.equals("get_series_info");
        String id = query.getOrDefault(series ? "series_id" : "vod_id", "");
        JSONArray titles = catalogue.getJSONObject(series ? "series" : "movies").getJSONArray("titles");
        JSONObject title = null;
        for (int i = 0; i < titles.length(); i++) if (String.valueOf(titles.getJSONObject(i).getLong("id")).equals(id)) title = titles.getJSONObject(i);
        if (title == null) return new JSONObject().put("info", new JSONArray()).put(series ? "episodes" : "movie_data", new JSONArray());
        String art = title.optString(series ? "cover" : "poster", "");
        JSONObject info = facts(title).put("name", title.getString("name")).put(series ? "cover" : "movie_image", art)
                .put("backdrop_path", new JSONArray().put(art)).put("genre", title.optString("genre", ""))
                .put("cast", title.optString("cast", "")).put("director", title.optString("director", ""))
                .put("rating", title.optString("rating", "")).put(series ? "releaseDate" : "releasedate", title.optString("released", ""));
        if (!series) return new JSONObject().put("info", info).put("movie_data", new JSONObject().put("stream_id", title.getLong("id"))
                .put("name", title.getString("name")).put("category_id", String.valueOf(title.getLong("category")))
                .put("container_extension", title.getString("extension")));
        JSONObject episodes = new JSONObject();
        JSONArray seasons = title.optJSONArray("seasons"), listed = new JSONArray();
        for (int s = 0; seasons != null && s < seasons.length(); s++) {
            JSONObject season = seasons.getJSONObject(s);
            JSONArray rows = new JSONArray(), source = season.getJSONArray("episodes");
            for (int e = 0; e < source.length(); e++) {
                JSONObject episode = source.getJSONObject(e);
                rows.put(new JSONObject().put("id", String.valueOf(episode.getLong("id"))).put("episode_num", e + 1).put("title", episode.getString("title"))
                        .put("container_extension", episode.optString("extension", "mp4")).put("season", season.getInt("season")).put("info", facts(episode)));
            }
            episodes.put(String.valueOf(season.getInt("season")), rows);
            listed.put(new JSONObject().put("season_number", season.getInt("season")).put("name", "Season " + season.getInt("season")).put("episode_count", rows.length()));
        }
        return new JSONObject().put("info", info).put("seasons", listed).put("episodes", episodes);
    }

    /** plot and the running time (minutes in the data) as duration_secs and h:mm:ss. */
    private static JSONObject facts(JSONObject row) throws Exception {
        int minutes = row.optInt("minutes", 0);
        return new JSONObject().put("plot", row.optString("plot", "")).put("duration_secs", minutes * 60)
                .put("duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60));
    }

    /** The account answer: user_info as the data file says it, server_info from the request and the clock. */
    private static JSONObject info(HttpExchange exchange, JSONObject data, JSONObject account) throws Exception {
        JSONObject user = new JSONObject().put("username", account.getString("user")).put("auth", 1)
                .put("status", account.getString("status"))
                .put("exp_date", account.isNull("exp_date") ? JSONObject.NULL : String.valueOf(account.getLong("exp_date")))
                .put("active_cons", String.valueOf(account.optInt("active_cons", 0)))
                .put("max_connections", String.valueOf(account.getInt("max_connections")))
                .put("allowed_output_formats", account.getJSONArray("allowed_output_formats"));
        String zone = data.getJSONObject("server").getString("timezone");
        String[] host = exchange.getRequestHeaders().getFirst("Host").split(":");
        JSONObject server = new JSONObject().put("url", host[0]).put("port", "80").put("https_port", "443")
                .put("server_protocol", Stubs.secure(exchange) ? "https" : "http").put("timezone", zone)
                .put("timestamp_now", Instant.now().getEpochSecond())
                .put("time_now", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of(zone)).format(Instant.now()));
        return new JSONObject().put("user_info", user).put("server_info", server);
    }

    private static void categories(JSONObject section, JSONArray rows) throws Exception {
        JSONArray categories = section.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            rows.put(new JSONObject().put("category_id", String.valueOf(c.getLong("id"))).put("category_name", c.getString("name")).put("parent_id", 0));
        }
    }

    /** #EXTM3U of the live channels of the account the data file names under "playlist", in its first output format. */
    private static void playlist(HttpExchange exchange, JSONObject data, String base) throws Exception {
        JSONObject account = null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).getString("user").equals(data.getString("playlist"))) account = accounts.getJSONObject(i);
        if (account == null || !usable(account)) { Stubs.send(exchange, 404, "text/plain", "No playlist"); return; }
        JSONObject live = data.getJSONObject("catalogues").getJSONObject(account.getString("catalogue")).getJSONObject("live");
        Map<Long, String> groups = new HashMap<>();
        JSONArray categories = live.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) groups.put(categories.getJSONObject(i).getLong("id"), categories.getJSONObject(i).getString("name"));
        String prefix = base + "/live/" + encode(account.getString("user")) + "/" + encode(account.getString("password")) + "/";
        String format = account.getJSONArray("allowed_output_formats").getString(0);
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        JSONArray channels = live.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            m3u.append("#EXTINF:-1 tvg-id=\"").append(c.optString("epg", "")).append("\" tvg-name=\"").append(c.getString("name"))
                    .append("\" tvg-logo=\"").append(c.optString("logo", "")).append("\" group-title=\"").append(groups.getOrDefault(c.getLong("category"), ""))
                    .append("\",").append(c.getString("name")).append('\n').append(prefix).append(c.getLong("id")).append('.').append(format).append('\n');
        }
        Stubs.send(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    /**
     * /{live|movie|series}/{user}/{password}/{id}.{ext}: the login is checked, then the channel or
     * film of the account's catalogue is served as its placeholder media, a tone in a WAV container
     * computed from its "media" entry in the data file ({"seconds", "hz"}; without "seconds" an endless
     * live stream; {"status"} fails it with that HTTP status), honouring Range. An episode (series, by its
     * episode id) uses its series' entry.
     */
    private static void media(HttpExchange exchange, JSONObject data, String[] parts) throws Exception {
        JSONObject account = account(data, URLDecoder.decode(parts[2], StandardCharsets.UTF_8), URLDecoder.decode(parts[3], StandardCharsets.UTF_8));
        if (account == null || !usable(account)) { Stubs.send(exchange, 403, "text/plain", "Login refused"); return; }
        JSONObject section = data.getJSONObject("catalogues").getJSONObject(account.getString("catalogue"))
                .getJSONObject(parts[1].equals("live") ? "live" : parts[1].equals("movie") ? "movies" : "series");
        JSONArray items = section.getJSONArray(parts[1].equals("live") ? "channels" : "titles");
        String id = parts[4].replaceAll("\\..*", "");
        JSONObject media = null;
        for (int i = 0; i < items.length(); i++) if (parts[1].equals("series") ? episodes(items.getJSONObject(i)).contains(id)
                : String.valueOf(items.getJSONObject(i).getLong("id")).equals(id)) media = items.getJSONObject(i).optJSONObject("media");
        serve(exchange, media);
    }

    /** The ids of a series' episodes, every season. */
    private static java.util.Set<String> episodes(JSONObject series) throws Exception {
        java.util.Set<String> ids = new java.util.HashSet<>();
        JSONArray seasons = series.optJSONArray("seasons");
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONArray episodes = seasons.getJSONObject(i).getJSONArray("episodes");
            for (int j = 0; j < episodes.length(); j++) ids.add(String.valueOf(episodes.getJSONObject(j).getLong("id")));
        }
        return ids;
    }

    /** A stream's placeholder media as its "media" entry says (see media). */
    private static void serve(HttpExchange exchange, JSONObject media) throws Exception {
        if (media == null) { Stubs.send(exchange, 404, "text/plain", "No such stream"); return; }
        if (media.has("status")) { Stubs.send(exchange, media.getInt("status"), "text/plain", "Stream unavailable"); return; }
        if (!media.has("seconds")) { live(exchange, media.optInt("hz", 440)); return; }
        byte[] wav = tone(media.getInt("seconds"), media.optInt("hz", 440), false);
        long from = 0, to = wav.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] span = range.substring(6).split("-", -1);
            from = Long.parseLong(span[0]);
            if (!span[1].isEmpty()) to = Math.min(to, Long.parseLong(span[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        exchange.getResponseBody().write(wav, (int) from, (int) (to - from + 1));
    }

    /** A live stream (no "seconds") has no end: the tone goes on, second by second, until the player hangs up. */
    private static void live(HttpExchange exchange, int hz) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = tone(1, hz, true);
        exchange.getResponseBody().write(second);
        while (true) exchange.getResponseBody().write(second, 44, second.length - 44);
    }

    /** A tone of the given length and pitch: 4 kHz mono 8-bit PCM in a WAV container (of unknown length when endless). */
    private static byte[] tone(int seconds, int hz, boolean endless) {
        int samples = 4000 * seconds;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(endless ? -1 : 36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(4000).putInt(4000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(endless ? -1 : samples);
        for (int i = 0; i < samples; i++) wav.put((byte) (128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 4000.0))));
        return wav.array();
    }

    /**
     * /timeshift/{user}/{password}/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts: the login, the channel's archive and the start
     * (server time, within archive_days and begun: a programme still on air plays from its start) are checked, then the
     * channel's media is served.
     */
    private static void timeshift(HttpExchange exchange, JSONObject data, String[] parts) throws Exception {
        JSONObject account = account(data, URLDecoder.decode(parts[2], StandardCharsets.UTF_8), URLDecoder.decode(parts[3], StandardCharsets.UTF_8));
        if (account == null || !usable(account)) { Stubs.send(exchange, 403, "text/plain", "Login refused"); return; }
        JSONObject channel = channel(data.getJSONObject("catalogues").getJSONObject(account.getString("catalogue")), parts[6].replace(".ts", ""));
        ZoneId zone = ZoneId.of(data.getJSONObject("server").getString("timezone"));
        long start = java.time.LocalDateTime.parse(parts[5], DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).atZone(zone).toInstant().toEpochMilli();
        long now = Instant.now().toEpochMilli();
        if (channel == null || channel.optInt("archive_days", 0) == 0 || start > now || start < now - channel.getInt("archive_days") * 86_400_000L)
            Stubs.send(exchange, 404, "text/plain", "Not in the archive");
        else serve(exchange, channel.optJSONObject("media"));
    }

    private static JSONObject channel(JSONObject catalogue, String streamId) throws Exception {
        JSONArray channels = catalogue.getJSONObject("live").getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) if (String.valueOf(channels.getJSONObject(i).getLong("id")).equals(streamId)) return channels.getJSONObject(i);
        return null;
    }

    /** The channel's programmes overlapping from..to: {start, end, title index}, slots of "minutes" from midnight 1 Jan 2024 (server time). */
    private static java.util.List<long[]> slots(JSONObject channel, ZoneId zone, long from, long to) throws Exception {
        java.util.List<long[]> out = new java.util.ArrayList<>();
        JSONObject schedule = channel.optJSONObject("schedule");
        if (schedule == null) return out;
        long slot = schedule.getInt("minutes") * 60_000L, titles = schedule.getJSONArray("titles").length();
        long midnight = java.time.LocalDate.of(2024, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli();
        for (long k = (from - midnight) / slot, start = midnight + k * slot; start < to; k++, start += slot)
            out.add(new long[] { start, start + slot, k % titles });
        return out;
    }

    private static String base64(String text) { return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    static JSONObject account(JSONObject data, String user, String password) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("user").equals(user) && account.getString("password").equals(password)) return account;
        }
        return null;
    }

    static boolean usable(JSONObject account) throws Exception {
        long expiry = account.optLong("exp_date", 0);
        return account.getString("status").equalsIgnoreCase("Active") && (expiry == 0 || expiry > Instant.now().getEpochSecond());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** As the app writes logins into paths: "." as %2E, a space as %20. */
    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace(".", "%2E");
    }
}
