// Stand-in for the movie-metadata API and its image server (jobs.md H12 api.themoviedb.org/3, H13 image.tmdb.org).
// Answers the requests the code makes of them, each computed from stubs/data/metadata.json (its accepted tokens,
// movies, series with seasons and episodes, and image colours): discover/movie|tv (genres, date bounds, release
// types and region, vote floors, original language, sort, 20 a page), search/movie|tv, movie/now_playing,
// {movie|tv}/{id}/external_ids, tv/{id}, tv/{id}/season/{n}; and /t/p/{size}/{file} as a solid PNG of the file's colour.
// The key comes as api_key (32 hex) or as "Authorization: Bearer <token>"; one the data file lacks gets 401.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every answer is computed from the local data file, so lists hold only its titles and each object
 * only the fields built here, far fewer than the real movie-metadata API returns.
 */
final class Metadata implements HttpHandler {
    private static final int PAGE = 20;

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            JSONObject data = Stubs.data("metadata.json");
            String path = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("image.")) image(exchange, data, path);
            else api(exchange, data, path.replaceFirst("^/3/", ""), query(exchange.getRequestURI().getRawQuery()));
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static void api(HttpExchange exchange, JSONObject data, String path, Map<String, String> q) throws Exception {
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String key = q.containsKey("api_key") ? q.get("api_key") : bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        boolean known = false;
        JSONArray tokens = data.getJSONArray("tokens");
        for (int i = 0; i < tokens.length(); i++) known |= tokens.getString(i).equals(key);
        if (!known) { error(exchange, 401, 7, "Invalid API key: You must be granted a valid key."); return; }
        String today = LocalDate.now(ZoneId.of("Europe/London")).toString();
        String[] part = path.split("/");
        if (part.length == 2 && (part[0].equals("discover") || part[0].equals("search")) && (part[1].equals("movie") || part[1].equals("tv"))) {
            boolean tv = part[1].equals("tv");
            List<JSONObject> found = new ArrayList<>();
            JSONArray titles = data.getJSONArray(tv ? "tv" : "movies");
            for (int i = 0; i < titles.length(); i++) {
                JSONObject t = titles.getJSONObject(i);
                // Search here is a plain case-insensitive substring test on title or name, kept in
                // data order, whereas the real search also matches other known titles and orders
                // results by relevance.
                if (part[0].equals("search") ? matches(t, q.getOrDefault("query", "")) : accepts(t, tv, q, today)) found.add(row(t, tv, today));
            }
            if (part[0].equals("discover")) sort(found, q.getOrDefault("sort_by", "popularity.desc"));
            page(exchange, found, q);
        } else if (path.equals("movie/now_playing")) {
            // In cinemas: a theatrical release (type 2 or 3) in the region within the last six weeks.
            List<JSONObject> found = new ArrayList<>();
            JSONArray movies = data.getJSONArray("movies");
            // The real now_playing answer also carries a dates object with the window's minimum
            // and maximum; this one gives only the paged rows.
            String from = LocalDate.parse(today).minusDays(42).toString();
            for (int i = 0; i < movies.length(); i++) {
                JSONObject m = movies.getJSONObject(i);
                if (released(m, q.getOrDefault("region", ""), "3|2", from, today, today)) found.add(row(m, false, today));
            }
            sort(found, "popularity.desc");
            page(exchange, found, q);
        } else if (part.length >= 2 && (part[0].equals("movie") || part[0].equals("tv")) && part[1].matches("[0-9]+")) {
            boolean tv = part[0].equals("tv");
            JSONObject t = find(data.getJSONArray(tv ? "tv" : "movies"), part[1]);
            JSONObject season = t == null || part.length != 4 || !part[2].equals("season") ? null : find(t.optJSONArray("seasons"), "season_number", part[3]);
            if (t == null || (part.length == 4 && season == null) || (part.length == 3 && !part[2].equals("external_ids")) || part.length > 4) {
                error(exchange, 404, 34, "The resource you requested could not be found."); return;
            }
            JSONObject out;
            // External ids here hold only id and imdb_id, where the real answer also lists the ids
            // of other services.
            if (part.length == 3) out = new JSONObject().put("id", t.getLong("id")).put("imdb_id", t.opt("imdb_id"));
            else if (season != null) out = season(season, today);
            else {
                // Details are the list row plus genre objects (and, for series, season summaries
                // and counts), without the many further fields, such as status, that real details
                // carry.
                out = row(t, tv, today);
                JSONArray genres = new JSONArray(), ids = t.optJSONArray("genre_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) genres.put(new JSONObject().put("id", ids.getInt(i)).put("name", data.getJSONObject("genres").optString(String.valueOf(ids.getInt(i)))));
                out.remove("genre_ids");
                out.put("genres", genres);
                if (tv) {
                    JSONArray seasons = new JSONArray(), all = t.optJSONArray("seasons");
                    int episodes = 0;
                    for (int i = 0; all != null && i < all.length(); i++) {
                        JSONObject s = season(all.getJSONObject(i), today);
                        int count = s.getJSONArray("episodes").length();
                        episodes += count;
                        s.remove("episodes");
                        seasons.put(s.put("episode_count", count));
                    }
                    out.put("seasons", seasons).put("number_of_seasons", seasons.length()).put("number_of_episodes", episodes);
                }
            }
            Stubs.send(exchange, 200, "application/json", out.toString());
        } else error(exchange, 404, 34, "The resource you requested could not be found.");
    }

    /** The discover filters the code sends: genres (',' all, '|' any), date bounds, release types, votes, language. */
    private static boolean accepts(JSONObject t, boolean tv, Map<String, String> q, String today) throws Exception {
        if (t.optBoolean("adult") && !"true".equals(q.get("include_adult"))) return false;
        String date = day(t.optString(tv ? "first_air_date" : "release_date"), today);
        if (!between(date, q.get(tv ? "first_air_date.gte" : "primary_release_date.gte"), q.get(tv ? "first_air_date.lte" : "primary_release_date.lte"))) return false;
        if (q.containsKey("with_release_type") && !released(t, q.getOrDefault("region", ""), q.get("with_release_type"), q.get("release_date.gte"), q.get("release_date.lte"), today)) return false;
        if (tv && (q.containsKey("air_date.gte") || q.containsKey("air_date.lte"))) {
            boolean aired = false;
            JSONArray seasons = t.optJSONArray("seasons");
            for (int i = 0; seasons != null && i < seasons.length(); i++) {
                JSONArray episodes = seasons.getJSONObject(i).getJSONArray("episodes");
                for (int e = 0; e < episodes.length(); e++) aired |= between(day(episodes.getJSONObject(e).optString("air_date"), today), q.get("air_date.gte"), q.get("air_date.lte"));
            }
            if (!aired) return false;
        }
        String genres = q.getOrDefault("with_genres", "");
        if (!genres.isEmpty()) {
            JSONArray ids = t.optJSONArray("genre_ids");
            boolean any = genres.contains("|"), all = true, one = false;
            for (String g : genres.split("[,|]")) {
                boolean has = false;
                for (int i = 0; ids != null && i < ids.length(); i++) has |= String.valueOf(ids.getInt(i)).equals(g.trim());
                all &= has;
                one |= has;
            }
            if (any ? !one : !all) return false;
        }
        if (q.containsKey("vote_average.gte") && t.optDouble("vote_average", 0) < Double.parseDouble(q.get("vote_average.gte"))) return false;
        if (q.containsKey("vote_count.gte") && t.optInt("vote_count", 0) < Integer.parseInt(q.get("vote_count.gte"))) return false;
        return !q.containsKey("with_original_language") || q.get("with_original_language").equals(t.optString("original_language"));
    }

    /** A release in the region (any region when none is asked) of one of the types, dated within the bounds. */
    private static boolean released(JSONObject movie, String region, String types, String from, String to, String today) throws Exception {
        JSONObject releases = movie.optJSONObject("releases");
        if (releases == null) return false;
        for (java.util.Iterator<String> countries = releases.keys(); countries.hasNext(); ) {
            String country = countries.next();
            if (!region.isEmpty() && !region.equals(country)) continue;
            JSONArray list = releases.getJSONArray(country);
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                if (("|" + types + "|").contains("|" + r.getInt("type") + "|") && between(day(r.getString("date"), today), from, to)) return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject t, String query) {
        String name = (t.optString("title") + " " + t.optString("name")).toLowerCase(Locale.ROOT);
        return !query.trim().isEmpty() && name.contains(query.trim().toLowerCase(Locale.ROOT));
    }

    /** The list row as the API gives it: dates written "today-N" in the data become real days. */
    private static JSONObject row(JSONObject t, boolean tv, String today) throws Exception {
        JSONObject r = new JSONObject().put("id", t.getLong("id")).put("adult", t.optBoolean("adult"))
                .put("genre_ids", t.optJSONArray("genre_ids") == null ? new JSONArray() : t.getJSONArray("genre_ids"))
                .put("original_language", t.optString("original_language", "en")).put("overview", t.optString("overview"))
                .put("popularity", t.optDouble("popularity", 0)).put("vote_average", t.optDouble("vote_average", 0))
                .put("vote_count", t.optInt("vote_count", 0))
                .put("poster_path", t.isNull("poster_path") ? JSONObject.NULL : t.getString("poster_path"))
                .put("backdrop_path", t.isNull("backdrop_path") ? JSONObject.NULL : t.getString("backdrop_path"));
        // original_title and original_name simply repeat the title or name here, where the real
        // API gives the title in its original language; video is always false.
        if (tv) r.put("name", t.getString("name")).put("original_name", t.getString("name")).put("first_air_date", day(t.optString("first_air_date"), today));
        else r.put("title", t.getString("title")).put("original_title", t.getString("title")).put("release_date", day(t.optString("release_date"), today)).put("video", false);
        return r;
    }

    private static JSONObject season(JSONObject s, String today) throws Exception {
        JSONArray episodes = new JSONArray(), all = s.getJSONArray("episodes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            episodes.put(new JSONObject().put("episode_number", e.getInt("episode_number")).put("name", e.getString("name"))
                    .put("air_date", day(e.optString("air_date"), today)).put("overview", e.optString("overview"))
                    .put("still_path", e.isNull("still_path") ? JSONObject.NULL : e.getString("still_path")));
        }
        return new JSONObject().put("season_number", s.getInt("season_number")).put("name", s.optString("name", "Season " + s.getInt("season_number")))
                .put("air_date", day(s.optString("air_date", all.length() > 0 ? all.getJSONObject(0).optString("air_date") : ""), today)).put("episodes", episodes);
    }

    private static void sort(List<JSONObject> rows, String by) {
        String field = by.replaceFirst("\\.(asc|desc)$", "").replace("primary_release_date", "release_date");
        Comparator<JSONObject> order = field.endsWith("date")
                ? Comparator.comparing((JSONObject r) -> r.optString(r.has("name") ? "first_air_date" : "release_date"))
                : Comparator.comparingDouble((JSONObject r) -> r.optDouble(field, 0));
        rows.sort(by.endsWith(".asc") ? order : order.reversed());
    }

    private static void page(HttpExchange exchange, List<JSONObject> rows, Map<String, String> q) throws Exception {
        // A page past the last, zero or negative just yields empty results here, with no cap at
        // 500, whereas the real API rejects pages outside 1 to 500 with an error; a page that is
        // not a number throws and reaches the router as a 500.
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(rows.size(), page * PAGE); i++) results.put(rows.get(i));
        Stubs.send(exchange, 200, "application/json", new JSONObject().put("page", page).put("results", results)
                .put("total_pages", Math.max(1, (rows.size() + PAGE - 1) / PAGE)).put("total_results", rows.size()).toString());
    }

    /** /t/p/{size}/{file}: a PNG of the colour the data file gives the file, wide (16:9) for backdrops and stills, else 2:3. */
    private static void image(HttpExchange exchange, JSONObject data, String path) throws Exception {
        String[] part = path.split("/");
        JSONObject images = data.getJSONObject("images");
        if (part.length != 5 || !part[1].equals("t") || !part[2].equals("p") || !part[3].matches("w\\d+|original") || !images.has("/" + part[4])) {
            Stubs.send(exchange, 404, "text/plain", "No such image"); return;
        }
        String file = "/" + part[4];
        boolean wide = wide(data, file);
        // An original image is drawn 1000 wide here, not at the artwork's own size.
        int width = part[3].equals("original") ? 1000 : Math.min(1280, Integer.parseInt(part[3].substring(1)));
        BufferedImage picture = new BufferedImage(width, wide ? width * 9 / 16 : width * 3 / 2, BufferedImage.TYPE_INT_RGB);
        // The picture is one flat colour and always PNG, whatever the file's extension, unlike the
        // stored artwork the real image server returns.
        int colour = Integer.parseInt(images.getString(file).substring(1), 16);
        for (int y = 0; y < picture.getHeight(); y++) for (int x = 0; x < picture.getWidth(); x++) picture.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    /** Whether any title or episode of the data names the file as its backdrop or still. */
    private static boolean wide(Object node, String file) throws Exception {
        if (node instanceof JSONArray) for (int i = 0; i < ((JSONArray) node).length(); i++) if (wide(((JSONArray) node).get(i), file)) return true;
        if (!(node instanceof JSONObject)) return false;
        JSONObject o = (JSONObject) node;
        if (file.equals(o.optString("backdrop_path")) || file.equals(o.optString("still_path"))) return true;
        for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) if (wide(o.get(keys.next()), file)) return true;
        return false;
    }

    private static JSONObject find(JSONArray list, String id) throws Exception { return find(list, "id", id); }

    private static JSONObject find(JSONArray list, String field, String value) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) if (String.valueOf(list.getJSONObject(i).opt(field)).equals(value)) return list.getJSONObject(i);
        return null;
    }

    /** "today-N" (N days ago) or "today+N" becomes that day; a written day stays as it is. */
    private static String day(String value, String today) {
        if (!value.startsWith("today")) return value;
        return LocalDate.parse(today).plusDays(value.length() == 5 ? 0 : Long.parseLong(value.substring(5).replace("+", ""))).toString();
    }

    private static boolean between(String day, String from, String to) {
        if ((from != null || to != null) && day.isEmpty()) return false;
        return (from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0);
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
        Stubs.send(exchange, status, "application/json", new JSONObject().put("status_code", code).put("status_message", message).put("success", false).toString());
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
