// Stand-in for the F1 sources (jobs.md H20 api.openf1.org/v1, H21 watch.ralnenix.example/v1/f1/proxy/ and its aggregate
// /v1/f1/live, H23 the MQTT feed mqtt.openf1.org:8883, H24 api.jolpi.ca/ergast/f1/), all computed from stubs/data/f1.json:
// each car runs its steady lap round the circuit outline from its session's start, so positions, gaps, laps, stints,
// locations and results follow from the time asked; Jolpica's standings add up the finished rounds. The MQTT feed is a
// served broker (moquette) on the stand-ins' address, port 8883 with the stand-ins' certificate; its password is a token of the data file.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

final class F1Feed implements HttpHandler {
    /** OpenF1 location samples come about 3.7 times a second. */
    private static final long SAMPLE = 270;

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            JSONObject data = Stubs.data("f1.json");
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""), path = exchange.getRequestURI().getPath();
            Map<String, String> q = XtreamProvider.query(exchange.getRequestURI().getRawQuery());
            long now = System.currentTimeMillis();
            Object answer;
            if (host.equals("api.jolpi.ca") && path.startsWith("/ergast/f1/")) answer = jolpica(data, path.substring(11), now);
            else if (host.equals("watch.ralnenix.example") && path.equals("/v1/f1/live")) answer = live(data, q, now);
            else if (host.equals("watch.ralnenix.example") && path.startsWith("/v1/f1/proxy/")) answer = openF1(data, path.substring(13), q, now);
            else if (host.equals("api.openf1.org") && path.startsWith("/v1/")) {
                // The direct API needs a personal token of the data file.
                String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                if (!auth.startsWith("Bearer ") || !tokens(data).contains(auth.substring(7))) { Stubs.send(exchange, 401, "application/json", "{\"detail\":\"Authentication required\"}"); return; }
                answer = openF1(data, path.substring(4), q, now);
            } else answer = null;
            if (answer == null) Stubs.send(exchange, 404, "application/json", "{\"detail\":\"Not found\"}");
            else Stubs.send(exchange, 200, "application/json", answer.toString());
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static List<Object> tokens(JSONObject data) throws Exception {
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("tokens").length(); i++) tokens.add(data.getJSONArray("tokens").getString(i));
        return tokens;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    // ---- time and the race model ----

    private static long at(JSONObject item, String defaultTime) throws Exception {
        return LocalDate.now(ZoneOffset.UTC).plusDays(item.optInt("day")).atTime(LocalTime.parse(item.optString("time", defaultTime))).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static String iso(long time) throws Exception { return Instant.ofEpochMilli(time).toString().replace("Z", "+00:00"); }

    /** The filter value of "date>=" style keys (split at '=' they read "date>"), or the default. */
    private static long since(Map<String, String> q, String key, long otherwise) throws Exception {
        String value = q.get(key);
        return value == null ? otherwise : Instant.parse(value.length() == 19 ? value + "Z" : value.replace("+00:00", "Z")).toEpochMilli();
    }

    private static long start(JSONObject session) throws Exception { return at(session, "00:00"); }
    private static long end(JSONObject session) throws Exception { return start(session) + session.getLong("minutes") * 60_000; }

    /** Laps covered by the car at t: it leaves the line 'grid' seconds after the start and keeps its lap time. */
    private static double distance(JSONObject driver, JSONObject session, long t) throws Exception {
        double seconds = (Math.min(t, end(session)) - start(session)) / 1000.0 - driver.getDouble("grid");
        return Math.max(0, seconds / driver.getDouble("lap"));
    }

    /** Drivers in running order at t. */
    private static List<JSONObject> order(JSONObject data, JSONObject session, long t) throws Exception {
        List<JSONObject> drivers = list(data.getJSONArray("drivers"));
        Map<JSONObject, Double> covered = new java.util.HashMap<>();
        for (JSONObject d : drivers) covered.put(d, distance(d, session, t));
        drivers.sort((a, b) -> Double.compare(covered.get(b), covered.get(a)));
        return drivers;
    }

    /** The point the given share of a lap round the outline (by length along it). */
    private static double[] point(JSONArray outline, double share) throws Exception {
        int n = outline.length();
        double total = 0;
        for (int i = 0; i < n; i++) total += length(outline, i);
        double left = (share - Math.floor(share)) * total;
        for (int i = 0; i < n; i++) {
            double piece = length(outline, i);
            if (left <= piece || i == n - 1) {
                JSONArray a = outline.getJSONArray(i), b = outline.getJSONArray((i + 1) % n);
                double f = piece == 0 ? 0 : Math.min(1, left / piece);
                return new double[] { a.getDouble(0) + f * (b.getDouble(0) - a.getDouble(0)), a.getDouble(1) + f * (b.getDouble(1) - a.getDouble(1)) };
            }
            left -= piece;
        }
        throw new IllegalStateException();
    }

    private static double length(JSONArray outline, int i) throws Exception {
        JSONArray a = outline.getJSONArray(i), b = outline.getJSONArray((i + 1) % outline.length());
        return Math.hypot(b.getDouble(0) - a.getDouble(0), b.getDouble(1) - a.getDouble(1));
    }

    private static long lapStart(JSONObject driver, JSONObject session, int lap) throws Exception {
        return start(session) + Math.round((driver.getDouble("grid") + (lap - 1) * driver.getDouble("lap")) * 1000);
    }

    private static JSONObject row(JSONObject session, JSONObject driver) throws Exception {
        return new JSONObject().put("session_key", session.getInt("key")).put("meeting_key", session.getInt("meeting")).put("driver_number", driver.getInt("number"));
    }

    private static JSONObject sessionRow(JSONObject data, JSONObject s) throws Exception {
        long start = start(s);
        // Session rows here have no country or circuit_key fields, which OpenF1's sessions carry.
        return new JSONObject().put("session_key", s.getInt("key")).put("meeting_key", s.getInt("meeting")).put("session_name", s.getString("name"))
                .put("session_type", s.getString("type")).put("date_start", iso(start)).put("date_end", iso(end(s)))
                .put("year", LocalDate.ofInstant(Instant.ofEpochMilli(start), ZoneOffset.UTC).getYear()).put("is_cancelled", false)
                .put("circuit_short_name", data.getJSONObject("circuit").getString("short")).put("location", data.getJSONObject("circuit").getString("name"));
    }

    private static JSONObject session(JSONObject data, int key) throws Exception {
        for (JSONObject s : list(data.getJSONArray("sessions"))) if (s.getInt("key") == key) return s;
        return null;
    }

    /** The latest session that has started (OpenF1's session_key=latest). */
    private static JSONObject latest(JSONObject data, long now) throws Exception {
        JSONObject found = null;
        for (JSONObject s : list(data.getJSONArray("sessions"))) {
            if (start(s) <= now && (found == null || start(s) > start(found))) found = s;
        }
        return found;
    }

    private static JSONObject location(JSONObject data, JSONObject session, JSONObject driver, long t) throws Exception {
        double[] p = point(data.getJSONObject("circuit").getJSONArray("outline"), distance(driver, session, t));
        return row(session, driver).put("date", iso(t)).put("x", Math.round(p[0])).put("y", Math.round(p[1])).put("z", 0);
    }

    // ---- OpenF1 (direct, through the automatic server, and as MQTT samples) ----

    private static JSONArray openF1(JSONObject data, String endpoint, Map<String, String> q, long now) throws Exception {
        JSONArray rows = new JSONArray();
        if (endpoint.equals("sessions")) {
            String key = q.getOrDefault("session_key", "");
            for (JSONObject s : list(data.getJSONArray("sessions"))) {
                JSONObject row = sessionRow(data, s);
                if (key.equals("latest") ? s == latest(data, now) : key.isEmpty() || key.equals(String.valueOf(s.getInt("key"))))
                    if (!q.containsKey("year") || q.get("year").equals(String.valueOf(row.getInt("year")))) rows.put(row);
            }
            return rows;
        }
        // session_key=latest is resolved only for the sessions endpoint here. Any other endpoint
        // given it fails in parseInt and answers with an error, whereas OpenF1 accepts latest on
        // every endpoint.
        JSONObject session = q.containsKey("session_key") ? session(data, Integer.parseInt(q.get("session_key"))) : null;
        if (session == null) return rows;
        long t = Math.min(now, end(session)), from = since(q, "date>", 0);
        if (t < start(session)) return rows;
        List<JSONObject> order = order(data, session, t);
        for (JSONObject driver : order) {
            if (q.containsKey("driver_number") && !q.get("driver_number").equals(String.valueOf(driver.getInt("number")))) continue;
            int lapsDone = (int) Math.floor(distance(driver, session, t));
            switch (endpoint) {
                case "drivers": rows.put(row(session, driver).put("name_acronym", driver.getString("acronym")).put("full_name", driver.getString("name"))
                        .put("broadcast_name", driver.getString("acronym")).put("team_name", driver.getString("team")).put("team_colour", driver.getString("colour"))); break;
                case "position": case "session_result":
                    // OpenF1's position endpoint adds an entry when a driver's place changes. Here
                    // every request gives every driver's place at the asked time, dated that time.
                    if (t >= from) rows.put(row(session, driver).put("date", iso(t)).put("position", order.indexOf(driver) + 1)); break;
                case "intervals":
                    if (t >= from) rows.put(intervals(session, order, driver, t)); break;
                case "stints": rows.put(stint(session, driver, lapsDone)); break;
                case "laps": {
                    long after = since(q, "date_start>", t - 600_000);
                    for (int lap = Math.max(1, lapsDone - 8); lap <= lapsDone; lap++) {
                        if (q.containsKey("lap_number") ? !q.get("lap_number").equals(String.valueOf(lap)) : lapStart(driver, session, lap) + driver.getDouble("lap") * 1000 < after) continue;
                        rows.put(lap(session, driver, lap));
                    }
                    if (q.containsKey("lap_number") && rows.length() == 0) {
                        int lap = Integer.parseInt(q.get("lap_number"));
                        if (lap >= 1 && lap <= lapsDone) rows.put(lap(session, driver, lap));
                    }
                    break;
                }
                case "location": {
                    // At most two minutes of samples per request, none after now or the session's end.
                    long until = Math.min(since(q, "date<", t), t), first = Math.max(from, until - 120_000);
                    for (long s = first + Math.floorMod(start(session) - first, SAMPLE); s <= until; s += SAMPLE) rows.put(location(data, session, driver, s));
                    break;
                }
                default: break;
            }
        }
        if (endpoint.equals("weather_data")) {
            long minute = t - t % 60_000;
            if (minute >= from) rows.put(new JSONObject(data.getJSONObject("weather").toString()).put("session_key", session.getInt("key")).put("meeting_key", session.getInt("meeting")).put("date", iso(minute)));
        } else if (endpoint.equals("race_control")) {
            for (JSONObject o : list(data.getJSONArray("race_control"))) {
                long when = start(session) + o.getLong("minute") * 60_000;
                if (when <= t && when >= from) rows.put(new JSONObject().put("session_key", session.getInt("key")).put("meeting_key", session.getInt("meeting"))
                        .put("date", iso(when)).put("category", "Other").put("message", o.getString("message")));
            }
        }
        return rows;
    }

    private static JSONObject intervals(JSONObject session, List<JSONObject> order, JSONObject driver, long t) throws Exception {
        int i = order.indexOf(driver);
        double leader = distance(order.get(0), session, t), ahead = distance(order.get(Math.max(0, i - 1)), session, t), mine = distance(driver, session, t);
        double lap = driver.getDouble("lap");
        // Both gaps are always seconds here: laps behind multiplied by this driver's lap time.
        // OpenF1 gives a string such as "+1 LAP" for a lapped car.
        return row(session, driver).put("date", iso(t)).put("gap_to_leader", Math.round((leader - mine) * lap * 1000) / 1000.0)
                .put("interval", Math.round((ahead - mine) * lap * 1000) / 1000.0);
    }

    private static JSONObject stint(JSONObject session, JSONObject driver, int lapsDone) throws Exception {
        int every = driver.getInt("stint"), number = lapsDone / every;
        JSONArray tyres = driver.getJSONArray("tyres");
        // tyre_age_at_start is always 0 here, while OpenF1 reports how many laps the tyres had
        // already run when fitted.
        return row(session, driver).put("stint_number", number + 1).put("compound", tyres.getString(number % tyres.length()))
                .put("lap_start", number * every + 1).put("lap_end", number * every + every).put("tyre_age_at_start", 0);
    }

    private static JSONObject lap(JSONObject session, JSONObject driver, int lap) throws Exception {
        return row(session, driver).put("lap_number", lap).put("date_start", iso(lapStart(driver, session, lap)))
                .put("lap_duration", driver.getDouble("lap")).put("is_pit_out_lap", lap > 1 && (lap - 1) % driver.getInt("stint") == 0);
    }

    /** The automatic server's aggregate: the last few seconds of every statistic in one answer. */
    private static JSONObject live(JSONObject data, Map<String, String> q, long now) throws Exception {
        JSONObject bundle = new JSONObject().put("session_key", Integer.parseInt(q.getOrDefault("session_key", "0"))).put("errors", new JSONArray());
        Map<String, String> recent = new java.util.HashMap<>(q);
        recent.put("date>", Instant.ofEpochMilli(now - 6_000).toString());
        for (String name : new String[] { "location", "position", "intervals", "laps", "stints", "weather_data", "race_control" })
            bundle.put(name, openF1(data, name, name.equals("position") || name.equals("location") || name.equals("intervals") || name.equals("race_control") ? recent : q, now));
        return bundle;
    }

    // ---- Jolpica ----

    private static JSONObject jolpica(JSONObject data, String path, long now) throws Exception {
        String season = String.valueOf(LocalDate.now(ZoneOffset.UTC).getYear());
        JSONArray races = new JSONArray(), finished = new JSONArray();
        for (JSONObject r : list(data.getJSONArray("races"))) {
            if (r.has("order") && at(r, "00:00") < now) finished.put(r);
        }
        JSONObject table;
        switch (path) {
            case "current.json":
                for (JSONObject r : list(data.getJSONArray("races"))) races.put(race(r, season, data));
                table = new JSONObject().put("RaceTable", new JSONObject().put("season", season).put("Races", races));
                break;
            case "current/last/results.json":
                if (finished.length() > 0) races.put(results(data, finished.getJSONObject(finished.length() - 1), season));
                table = new JSONObject().put("RaceTable", new JSONObject().put("season", season).put("Races", races));
                break;
            case "current/driverStandings.json": case "current/constructorStandings.json":
                table = new JSONObject().put("StandingsTable", standings(data, finished, season, path.contains("constructor")));
                break;
            default: return null;
        }
        // MRData here holds only the table and series; Jolpica's answers also carry url, limit,
        // offset and total.
        return new JSONObject().put("MRData", table.put("series", "f1"));
    }

    private static JSONObject race(JSONObject r, String season, JSONObject data) throws Exception {
        long when = at(r, "00:00");
        // Circuit has only circuitName here, without the circuitId and Location that Jolpica
        // gives, and the race has no url.
        JSONObject race = new JSONObject().put("season", season).put("round", String.valueOf(r.getInt("round"))).put("raceName", r.getString("name"))
                .put("Circuit", new JSONObject().put("circuitName", r.optString("circuit", r.getString("name").replace("Grand Prix", "Circuit"))))
                .put("date", Instant.ofEpochMilli(when).toString().substring(0, 10)).put("time", Instant.ofEpochMilli(when).toString().substring(11, 19) + "Z");
        for (String name : new String[] { "practice", "qualifying" }) if (r.has(name)) {
            String moment = Instant.ofEpochMilli(when + r.getLong(name) * 86_400_000L).toString();
            race.put(name.equals("practice") ? "FirstPractice" : "Qualifying", new JSONObject().put("date", moment.substring(0, 10)).put("time", moment.substring(11, 19) + "Z"));
        }
        return race;
    }

    private static JSONObject driver(JSONObject data, int number) throws Exception {
        for (JSONObject d : list(data.getJSONArray("drivers"))) if (d.getInt("number") == number) return d;
        throw new IllegalArgumentException("No driver " + number);
    }

    private static JSONObject person(JSONObject d) throws Exception {
        return new JSONObject().put("driverId", d.getString("family").toLowerCase()).put("permanentNumber", String.valueOf(d.getInt("number")))
                .put("code", d.getString("acronym")).put("givenName", d.getString("given")).put("familyName", d.getString("family"));
    }

    /** A finished round: its order, points by place, the winner's time over 57 laps and the others' margins (each car at least 1.7 s behind the one ahead). */
    private static JSONObject results(JSONObject data, JSONObject r, String season) throws Exception {
        JSONArray order = r.getJSONArray("order"), points = data.getJSONArray("points"), rows = new JSONArray();
        double winner = 57 * driver(data, order.getInt(0)).getDouble("lap"), total = winner - 1.7;
        for (int i = 0; i < order.length(); i++) {
            JSONObject d = driver(data, order.getInt(i));
            total = Math.max(total + 1.7, 57 * d.getDouble("lap"));
            String time = i == 0 ? String.format(java.util.Locale.UK, "%d:%02d:%06.3f", (int) (total / 3600), (int) (total % 3600 / 60), total % 60)
                    : String.format(java.util.Locale.UK, "+%.3f", total - winner);
            // Result rows here lack number, positionText, grid, laps and the millis of Time, which
            // Jolpica's results carry, and status is always Finished.
            JSONObject row = new JSONObject().put("position", String.valueOf(i + 1)).put("points", String.valueOf(i < points.length() ? points.getInt(i) : 0))
                    .put("Driver", person(d)).put("Constructor", new JSONObject().put("name", d.getString("team"))).put("status", "Finished")
                    .put("Time", new JSONObject().put("time", time));
            if (d.getInt("number") == r.optInt("fastest")) row.put("FastestLap", new JSONObject().put("rank", "1").put("lap", "44")
                    .put("Time", new JSONObject().put("time", String.format(java.util.Locale.UK, "1:%06.3f", d.getDouble("lap") - 60.8))));
            rows.put(row);
        }
        return race(r, season, data).put("Results", rows);
    }

    private static JSONObject standings(JSONObject data, JSONArray finished, String season, boolean teams) throws Exception {
        Map<String, double[]> score = new java.util.LinkedHashMap<>();
        Map<String, JSONObject> who = new java.util.HashMap<>();
        for (JSONObject driver : list(data.getJSONArray("drivers"))) {
            String name = teams ? driver.getString("team") : driver.getString("name");
            score.putIfAbsent(name, new double[2]);
            who.put(name, driver);
        }
        for (JSONObject o : list(finished)) {
            JSONArray order = o.getJSONArray("order"), points = data.getJSONArray("points");
            for (int i = 0; i < order.length(); i++) {
                JSONObject d = driver(data, order.getInt(i));
                double[] s = score.get(teams ? d.getString("team") : d.getString("name"));
                s[0] += i < points.length() ? points.getInt(i) : 0;
                if (i == 0) s[1]++;
            }
        }
        List<String> names = new ArrayList<>(score.keySet());
        names.sort((a, b) -> score.get(b)[0] != score.get(a)[0] ? Double.compare(score.get(b)[0], score.get(a)[0]) : Double.compare(score.get(b)[1], score.get(a)[1]));
        JSONArray rows = new JSONArray();
        for (String name : names) {
            // Standing rows here have no positionText, unlike Jolpica's.
            JSONObject d = who.get(name), row = new JSONObject().put("position", String.valueOf(rows.length() + 1))
                    .put("points", String.valueOf((int) score.get(name)[0])).put("wins", String.valueOf((int) score.get(name)[1]));
            if (teams) row.put("Constructor", new JSONObject().put("name", name));
            else row.put("Driver", person(d)).put("Constructors", new JSONArray().put(new JSONObject().put("name", d.getString("team"))));
            rows.put(row);
        }
        JSONArray lists = new JSONArray();
        if (finished.length() > 0) lists.put(new JSONObject().put("season", season).put("round", String.valueOf(finished.getJSONObject(finished.length() - 1).getInt("round")))
                .put(teams ? "ConstructorStandings" : "DriverStandings", rows));
        return new JSONObject().put("season", season).put("StandingsLists", lists);
    }

    // ---- MQTT (H23) ----

    /** Starts the broker on the stand-ins' address, port 8883 (TLS with the stand-ins' key) and publishes the live session's samples each second. */
    static void mqtt(KeyManagerFactory keys) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", Stubs.address().getHostAddress());
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", "8883");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", "65536");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.emptyList(),
                () -> { try { return SslContextBuilder.forServer(keys).sslProvider(SslProvider.JDK).sslContextProvider(Conscrypt.newProvider()).build(); }
                        catch (Exception e) { throw new IllegalStateException(e); } },
                (client, user, password) -> {
                    try { return password != null && tokens(Stubs.data("f1.json")).contains(new String(password, StandardCharsets.UTF_8)); }
                    catch (Exception e) { return false; }
                }, null);
        long[] lastSecond = { System.currentTimeMillis() };
        Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "stand-in-mqtt"); t.setDaemon(true); return t; }).scheduleWithFixedDelay(() -> {
            try {
                JSONObject data = Stubs.data("f1.json");
                long now = System.currentTimeMillis();
                JSONObject session = latest(data, now);
                if (session == null || now > end(session)) return;
                Map<String, String> q = new java.util.HashMap<>();
                q.put("session_key", String.valueOf(session.getInt("key")));
                q.put("date>", Instant.ofEpochMilli(lastSecond[0] + 1).toString());
                q.put("date_start>", Instant.ofEpochMilli(lastSecond[0] + 1).toString());
                for (String topic : new String[] { "location", "position", "intervals", "laps", "stints", "weather_data", "race_control" }) {
                    // Stints come with each new lap; the others as they are dated.
                    if (topic.equals("stints") && openF1(data, "laps", q, now).length() == 0) continue;
                    for (JSONObject row : list(openF1(data, topic, q, now)))
                        broker.internalPublish(MqttMessageBuilders.publish().topicName("v1/" + topic).qos(MqttQoS.AT_MOST_ONCE).retained(false)
                                .payload(Unpooled.copiedBuffer(row.toString(), StandardCharsets.UTF_8)).build(), "stand-in");
                }
                lastSecond[0] = now;
            } catch (Exception ignored) { }
        }, 1, 1, TimeUnit.SECONDS);
    }
}
