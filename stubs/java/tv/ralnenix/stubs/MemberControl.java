// Stand-in for the member control service (jobs.md H1, control.example): a plain sign-in service, not the real one.
// POST /control/member/{bootstrap|validate|account|guide|layout-report}, each answer computed from stubs/data/members.json:
// a login it doesn't know gets 401, a member without app access 503, a member the data marks inactive or expired 403.
// Sessions it hands out live in memory; the devices a member signs in from join the data file's device list.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberControl implements HttpHandler {
    /** Session token → member username; device id → the device block a member last sent. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, JSONObject>> DEVICES = new ConcurrentHashMap<>();
    private static final java.time.format.DateTimeFormatter STAMP = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);
    /** The last layout report per member, as sent. */
    static final Map<String, JSONObject> REPORTS = new ConcurrentHashMap<>();

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            JSONObject data = Stubs.data("members.json");
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/control/member/")) { Stubs.send(exchange, 404, "text/plain", "Not a control path"); return; }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = path.substring("/control/member/".length());
            JSONObject member = action.equals("bootstrap") ? login(data, body.optString("username"), body.optString("password")) : member(data, body.optString("session"));
            if (member == null) { Stubs.send(exchange, 401, "application/json", "{}"); return; }
            if (!member.optBoolean("appAccess")) { Stubs.send(exchange, 503, "application/json", "{}"); return; }
            if (!usable(member)) { Stubs.send(exchange, 403, "application/json", "{}"); return; }
            String user = member.getString("username");
            JSONObject device = body.optJSONObject("device");
            if (device != null) DEVICES.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).put(device.optString("id"), new JSONObject(device.toString()).put("lastSeen", STAMP.format(Instant.now())));
            JSONObject answer;
            switch (action) {
                case "bootstrap": {
                    String session = UUID.randomUUID().toString();
                    SESSIONS.put(session, user);
                    answer = new JSONObject().put("schema", 1).put("session", session)
                            .put("live", member.getJSONObject("supplier"))
                            .put("vod", new JSONObject().put("base", data.getString("vodBase")).put("username", user).put("password", member.getString("password")));
                    if (member.has("liveLayout")) answer.put("liveLayout", member.getJSONObject("liveLayout"));
                    if (member.has("liveMap")) answer.put("liveMap", member.getJSONArray("liveMap"));
                    break;
                }
                case "validate": answer = new JSONObject().put("active", true).put("session", body.getString("session")); break;
                case "account": answer = account(member, device); break;
                case "guide": answer = guide(data, body.optString("supplierId")); break;
                case "layout-report": REPORTS.put(user, body); answer = new JSONObject().put("received", true); break;
                default: Stubs.send(exchange, 404, "text/plain", "This stand-in does not answer " + action); return;
            }
            Stubs.send(exchange, 200, "application/json", answer.toString());
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static JSONObject login(JSONObject data, String user, String password) throws Exception {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.getString("username").equalsIgnoreCase(user) && m.getString("password").equals(password)) return m;
        }
        return null;
    }

    private static JSONObject member(JSONObject data, String session) throws Exception {
        String user = SESSIONS.get(session);
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; user != null && i < members.length(); i++) if (members.getJSONObject(i).getString("username").equals(user)) return members.getJSONObject(i);
        return null;
    }

    private static boolean usable(JSONObject member) throws Exception {
        return "active".equals(member.getString("status")) && Instant.parse(member.getString("expiresAt")).isAfter(Instant.now());
    }

    /** The subscription as the data file says it, the devices seen (the data's and those signed in here), this one marked. */
    private static JSONObject account(JSONObject member, JSONObject device) throws Exception {
        JSONArray devices = new JSONArray();
        JSONArray listed = member.optJSONArray("devices");
        for (int i = 0; listed != null && i < listed.length(); i++) devices.put(listed.getJSONObject(i));
        for (JSONObject seen : DEVICES.getOrDefault(member.getString("username"), Map.of()).values())
            devices.put(new JSONObject(seen.toString()).put("thisDevice", device != null && seen.optString("id").equals(device.optString("id"))));
        return new JSONObject().put("schema", 1).put("username", member.getString("username")).put("status", member.getString("status"))
                .put("expiresAt", member.getString("expiresAt")).put("plan", member.opt("plan")).put("streamLimit", member.optInt("streamLimit"))
                .put("checkedAt", STAMP.format(Instant.now())).put("devices", devices);
    }

    /** The supplier channel's titles back to back in slots of slotMinutes from the slot before now; titles Base64 as panels send them. */
    private static JSONObject guide(JSONObject data, String supplier) throws Exception {
        JSONArray titles = data.getJSONObject("guide").optJSONArray(supplier), rows = new JSONArray();
        long slot = data.getInt("slotMinutes") * 60L, now = Instant.now().getEpochSecond(), start = now - now % slot - slot;
        for (int i = 0; titles != null && i < titles.length() * 2; i++, start += slot)
            rows.put(new JSONObject().put("title", Base64.getEncoder().encodeToString(titles.getString(i % titles.length()).getBytes(StandardCharsets.UTF_8)))
                    .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(start + slot)));
        return new JSONObject().put("status", "current").put("serverTime", now).put("epg_listings", rows);
    }
}
