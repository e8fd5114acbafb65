// Stand-in for the featured feed (jobs.md H7: feed.hostline.example, view.hostline.example) and the title-extras
// service (H8: extras.example). Both take the provider login in the query and answer only an active, unexpired
// account of stubs/data/xtream.json; everything else is worked out from stubs/data/hostline.json (which provider
// titles the week features, their trailers and cast, their link into stubs/data/metadata.json) and metadata.json
// (artwork, stories, genres, episode stills). The feed hosts are also provider bases the app accepts, so any other
// path on them goes to the Xtream provider stand-in.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Hostline implements HttpHandler {
    private static final String IMAGES = "https://image.tmdb.org/t/p/";
    private final XtreamProvider provider = new XtreamProvider();

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean extras = exchange.getRequestHeaders().getFirst("Host").startsWith("extras.");
        if (!extras && !path.equals("/output/hostline-featured/")) { provider.handle(exchange); return; }
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            JSONObject account = XtreamProvider.account(Stubs.data("xtream.json"), q.get("username"), q.get("password"));
            if (account == null || !XtreamProvider.usable(account)) { Stubs.send(exchange, 401, "application/json", "{\"error\":\"login refused\"}"); return; }
            if (extras && !path.equals("/output/title-extras/")) { Stubs.send(exchange, 404, "text/plain", "Not an extras path"); return; }
            JSONObject data = Stubs.data("hostline.json"), metadata = Stubs.data("metadata.json");
            long now = System.currentTimeMillis() / 1000;
            JSONObject out = extras ? extras(data, metadata, q, now) : feed(data, metadata, now);
            if (out == null) Stubs.send(exchange, 404, "application/json", "{\"error\":\"unknown title\"}");
            else Stubs.send(exchange, 200, "application/json", out.toString());
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    /** The week's titles in the data file's order, with the artwork and story of their metadata entry. */
    private static JSONObject feed(JSONObject data, JSONObject metadata, long now) throws Exception {
        JSONArray items = new JSONArray(), week = data.getJSONArray("week");
        for (int i = 0; i < week.length(); i++) {
            String[] key = week.getString(i).split(":");
            JSONObject entry = entry(data, key[0], key[1]), meta = entry == null ? null : meta(metadata, entry);
            if (meta == null) continue;
            items.put(new JSONObject().put("kind", key[0]).put("id", key[1]).put("overview", meta.optString("overview"))
                    .put("poster", meta.isNull("poster_path") ? "" : IMAGES + "w780" + meta.getString("poster_path"))
                    .put("backdrop", meta.isNull("backdrop_path") ? "" : IMAGES + "w1280" + meta.getString("backdrop_path")));
        }
        return new JSONObject().put("source", "tmdb_week").put("generated_at", now - data.getInt("feed_age_minutes") * 60L).put("items", items);
    }

    /** One title's trailers, cast, the season's episode stills, and the library titles that share a genre with it. */
    private static JSONObject extras(JSONObject data, JSONObject metadata, Map<String, String> q, long now) throws Exception {
        String kind = q.getOrDefault("kind", ""), id = q.getOrDefault("id", ""), season = q.getOrDefault("season", "");
        JSONObject entry = entry(data, kind, id), meta = entry == null ? null : meta(metadata, entry);
        if (meta == null) return null;
        JSONArray videos = new JSONArray(), cast = new JSONArray(), episodes = new JSONArray(), recommendations = new JSONArray();
        for (int i = 0; i < entry.getJSONArray("videos").length(); i++) videos.put(new JSONObject().put("youtube_id", entry.getJSONArray("videos").getString(i)));
        for (int i = 0; i < entry.getJSONArray("cast").length(); i++) {
            JSONObject person = entry.getJSONArray("cast").getJSONObject(i);
            cast.put(new JSONObject().put("name", person.getString("name")).put("character", person.getString("character")).put("photo", IMAGES + "w185" + person.getString("photo")));
        }
        JSONArray seasons = meta.optJSONArray("seasons");
        for (int s = 0; seasons != null && s < seasons.length(); s++) {
            if (!String.valueOf(seasons.getJSONObject(s).getInt("season_number")).equals(season)) continue;
            JSONArray list = seasons.getJSONObject(s).getJSONArray("episodes");
            for (int e = 0; e < list.length(); e++) if (!list.getJSONObject(e).isNull("still_path") && list.getJSONObject(e).has("still_path"))
                episodes.put(new JSONObject().put("episode", list.getJSONObject(e).getInt("episode_number")).put("still", IMAGES + "w300" + list.getJSONObject(e).getString("still_path")));
        }
        JSONArray library = data.getJSONArray("library"), genres = meta.optJSONArray("genre_ids");
        for (int i = 0; i < library.length(); i++) {
            JSONObject other = library.getJSONObject(i), otherMeta = meta(metadata, other);
            if (other == entry || otherMeta == null || !shared(genres, otherMeta.optJSONArray("genre_ids"))) continue;
            recommendations.put(new JSONObject().put("kind", other.getString("kind")).put("id", String.valueOf(other.getLong("id"))));
        }
        return new JSONObject().put("schema", 1).put("id", id).put("kind", kind).put("generated_at", now)
                .put("videos", videos).put("cast", cast).put("episodes", episodes).put("recommendations", recommendations);
    }

    private static JSONObject entry(JSONObject data, String kind, String id) throws Exception {
        JSONArray library = data.getJSONArray("library");
        for (int i = 0; i < library.length(); i++) {
            JSONObject entry = library.getJSONObject(i);
            if (entry.getString("kind").equals(kind) && String.valueOf(entry.getLong("id")).equals(id)) return entry;
        }
        return null;
    }

    private static JSONObject meta(JSONObject metadata, JSONObject entry) throws Exception {
        JSONArray titles = metadata.getJSONArray(entry.getString("kind").equals("tv") ? "tv" : "movies");
        for (int i = 0; i < titles.length(); i++) if (titles.getJSONObject(i).getLong("id") == entry.getLong("tmdb")) return titles.getJSONObject(i);
        return null;
    }

    private static boolean shared(JSONArray a, JSONArray b) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) for (int j = 0; b != null && j < b.length(); j++) if (a.getInt(i) == b.getInt(j)) return true;
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
