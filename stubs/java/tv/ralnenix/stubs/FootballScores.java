// Stand-in for the football scores service (jobs.md H19, scores.service.example): answers
// GET /v1/football?league=&dateFrom=&dateTo= with the fixtures of stubs/data/football.json whose kickoff falls in
// those UTC dates, each status and score worked out at the moment of the request from the kickoff and goal minutes.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class FootballScores implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            Map<String, String> query = XtreamProvider.query(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestURI().getPath().equals("/v1/football") || !query.containsKey("league")) { Stubs.send(exchange, 404, "text/plain", "Not a scores path"); return; }
            long now = System.currentTimeMillis();
            LocalDate today = LocalDate.now(ZoneOffset.UTC), from = LocalDate.parse(query.get("dateFrom")), to = LocalDate.parse(query.get("dateTo"));
            JSONArray fixtures = Stubs.data("football.json").getJSONArray("fixtures"), matches = new JSONArray();
            for (int i = 0; i < fixtures.length(); i++) {
                JSONObject f = fixtures.getJSONObject(i);
                LocalDate day = f.optBoolean("saturday") ? today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)) : today.plusDays(f.optInt("day"));
                if (!f.getString("league").equals(query.get("league")) || day.isBefore(from) || day.isAfter(to)) continue;
                long kickoff = day.atTime(LocalTime.parse(f.getString("time"))).toInstant(ZoneOffset.UTC).toEpochMilli();
                long minutes = (now - kickoff) / 60_000;
                String status = f.optBoolean("postponed") ? "POSTPONED" : minutes < 0 ? "TIMED" : minutes < 45 ? "IN_PLAY"
                        : minutes < 60 ? "PAUSED" : minutes < 110 ? "IN_PLAY" : "FINISHED";
                boolean started = status.equals("IN_PLAY") || status.equals("PAUSED") || status.equals("FINISHED");
                long played = minutes < 60 ? Math.min(minutes, 45) : minutes - 15;
                matches.put(new JSONObject().put("id", f.getLong("id")).put("home", f.getString("home")).put("away", f.getString("away"))
                        .put("status", status).put("kickoffUtc", kickoff).put("sourceUpdatedUtc", Math.min(now, Math.max(kickoff, now - 60_000)))
                        .put("homeScore", started ? goals(f, "home", played) : JSONObject.NULL)
                        .put("awayScore", started ? goals(f, "away", played) : JSONObject.NULL));
            }
            Stubs.send(exchange, 200, "application/json", new JSONObject().put("schema", 1).put("delayed", true)
                    .put("attribution", "Data provided by football-data.org").put("league", query.get("league"))
                    .put("dateFrom", query.get("dateFrom")).put("dateTo", query.get("dateTo")).put("stale", false)
                    .put("fetchedUtc", now).put("matches", matches).toString());
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    /** Goals scored by the given match minute. */
    private static int goals(JSONObject fixture, String side, long minute) throws Exception {
        JSONArray at = fixture.getJSONObject("goals").getJSONArray(side);
        int n = 0;
        for (int i = 0; i < at.length(); i++) if (at.getInt(i) <= minute) n++;
        return n;
    }
}
