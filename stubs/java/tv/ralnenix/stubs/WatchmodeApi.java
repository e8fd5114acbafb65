// Stand-in for the streaming-availability API "Where to watch" asks (jobs.md H33; premium/Watchmode.java, read by
// WatchmodeRules): GET /v1/search/?apiKey=&search_field=name&search_value= answers {title_results:[{id, name, type,
// year}]} for the titles whose names hold the value; GET /v1/title/{id}/sources/?apiKey=[&regions=GB,US] answers the
// title's offers [{source_id, name, type, region, web_url, format}] in those regions. Both are computed from
// stubs/data/watchmode.json: an unknown key gets 401, a region outside the key's plan 403, a spent quota 429 and an
// unknown title 404, as WatchmodeRules.error words them.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchmodeApi implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            JSONObject data = Stubs.data("watchmode.json");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            JSONObject key = null;
            JSONArray keys = data.getJSONArray("keys");
            for (int i = 0; i < keys.length(); i++) if (keys.getJSONObject(i).getString("key").equals(query.get("apiKey"))) key = keys.getJSONObject(i);
            if (key == null) { error(exchange, 401, "Invalid API key"); return; }
            if (key.getInt("quota") <= 0) { error(exchange, 429, "Request limit reached"); return; }
            JSONArray titles = data.getJSONArray("titles");
            if (path.equals("/v1/search/") && "name".equals(query.get("search_field"))) {
                String wanted = query.getOrDefault("search_value", "").toLowerCase(Locale.ROOT);
                JSONArray results = new JSONArray();
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject title = titles.getJSONObject(i);
                    if (!wanted.isEmpty() && title.getString("name").toLowerCase(Locale.ROOT).contains(wanted))
                        results.put(new JSONObject().put("id", title.getLong("id")).put("name", title.getString("name"))
                                .put("type", title.getString("type")).put("year", title.getInt("year")).put("resulted_type", "title"));
                }
                Stubs.send(exchange, 200, "application/json", new JSONObject().put("title_results", results).put("people_results", new JSONArray()).toString());
            } else if (path.matches("/v1/title/[0-9]+/sources/")) {
                String id = path.split("/")[3];
                JSONObject title = null;
                for (int i = 0; i < titles.length(); i++) if (String.valueOf(titles.getJSONObject(i).getLong("id")).equals(id)) title = titles.getJSONObject(i);
                List<String> plan = new ArrayList<>();
                for (int i = 0; i < key.getJSONArray("regions").length(); i++) plan.add(key.getJSONArray("regions").getString(i));
                List<String> regions = query.containsKey("regions") ? Arrays.asList(query.get("regions").split(",")) : plan;
                if (!plan.containsAll(regions)) { error(exchange, 403, "Region not in this plan"); return; }
                if (title == null) { error(exchange, 404, "Title not found"); return; }
                JSONArray offers = new JSONArray(), sources = title.getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) if (regions.contains(sources.getJSONObject(i).getString("region"))) offers.put(sources.getJSONObject(i));
                Stubs.send(exchange, 200, "application/json", offers.toString());
            } else error(exchange, 404, "Not an API path");
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static void error(HttpExchange exchange, int status, String message) throws Exception {
        Stubs.send(exchange, status, "application/json", new JSONObject().put("success", false).put("statusCode", status).put("statusMessage", message).toString());
    }
}
