/*
 * Holds per-relay filtering state for live samples: the static accept finds or rebuilds the state
 * for the relay, and the instance accept rejects samples already seen or older than the last one
 * for the same topic and driver. applied and consume form a one-shot dirty flag per relay. newest
 * thins a fetched array before it is emitted and uses no stored state. The static methods
 * synchronize on the class, which also guards the weak map.
 */
package tv.ralnenix.premium;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-relay polling state that drops repeated or older live samples.
 */
public final class F1LiveState {
    /**
     * The map itself is not synchronized; it is safe only because the static synchronized methods
     * are the ones that touch it.
     */
    private static final WeakHashMap<Object, F1LiveState> STATES = new WeakHashMap<>();

    public static String topic(String topic) {
        // Maps "v1/weather" onto "v1/weather_data", so rows from the aggregate bundle and from the
        // single endpoint share keys and deduplication.
        return "v1/weather".equals(topic) ? "v1/weather_data" : topic;
    }

    private int session, generation;
    private boolean dirty;
    private final Map<String, String> signatures = new HashMap<>();
    private final Map<String, Long> dates = new HashMap<>();

    public static synchronized boolean accept(Object relay, int session, String topic, JSONObject item) {
        try {
            // A change in session or in the relay's generation replaces the state, so new samples
            // are never judged against old ones. Any failure here drops the sample.
            int generation = ((Number) StudioShell.f(relay, "generation")).intValue();
            F1LiveState state = STATES.get(relay);
            if (state == null || state.session != session || state.generation != generation) {
                state = new F1LiveState();
                state.session = session; state.generation = generation; STATES.put(relay, state);
            }
            return state.accept(session, topic, item);
        } catch (Exception ignored) { return false; }
    }

    public boolean accept(int session, String topic, JSONObject item) {
        if (item == null || item.optInt("session_key", -1) != session) return false;
        // Rows without driver_number all share -1, so weather or race-control rows are compared
        // only with the last such row of their topic.
        String key = topic(topic) + ":" + item.optInt("driver_number", -1);
        String signature = item.toString();
        // An identical JSON text for the same key is a repeat and is rejected.
        if (signature.equals(signatures.get(key))) return false;
        long date = F1SessionRules.time(item.optString("date", item.optString("date_start")));
        Long previous = dates.get(key);
        // Older rows are rejected, but a row whose time is not positive neither fails this check
        // nor updates the stored time.
        if (previous != null && date > 0 && date < previous) return false;
        if (date > 0) dates.put(key, date);
        signatures.put(key, signature);
        return true;
    }

    public static synchronized void applied(Object relay) {
        F1LiveState state = STATES.get(relay);
        if (state != null) state.dirty = true;
    }

    /**
     * Returns true at most once per applied call and clears the flag; a relay with no state reads
     * as not dirty.
     */
    public static synchronized boolean consume(Object relay) {
        F1LiveState state = STATES.get(relay);
        if (state == null || !state.dirty) return false;
        state.dirty = false;
        return true;
    }

    /** Keeps the last 12 race control messages; for other topics only the newest item per driver. */
    public static JSONArray newest(String topic, JSONArray source) {
        if (topic.endsWith("race_control")) {
            JSONArray recent = new JSONArray();
            // Keeps source order and skips entries that are not objects; with 20 entries, indexes
            // 8 to 19 remain.
            for (int i = Math.max(0, source.length() - 12); i < source.length(); i++)
                if (source.optJSONObject(i) != null) recent.put(source.optJSONObject(i));
            return recent;
        }
        // LinkedHashMap keeps drivers in first-seen order; rows without driver_number collapse
        // into the single key -1.
        Map<Integer, JSONObject> latest = new LinkedHashMap<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            int driver = item.optInt("driver_number", -1);
            JSONObject existing = latest.get(driver);
            long date = F1SessionRules.time(item.optString("date", item.optString("date_start")));
            long stored = existing == null ? 0 : F1SessionRules.time(existing.optString("date", existing.optString("date_start")));
            // Equal times go to the later row in the array, so among same-time duplicates the last
            // one wins.
            if (existing == null || date >= stored) latest.put(driver, item);
        }
        JSONArray result = new JSONArray();
        for (JSONObject item : latest.values()) result.put(item);
        return result;
    }
}
