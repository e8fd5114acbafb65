/*
 * Static helpers for guide JSON. mergeCache picks between a freshly loaded config and a cached
 * one, time parses the guide's timestamps into epoch milliseconds, and expandShifts adds channels
 * whose programmes are copies of a base channel moved one hour later.
 */
package tv.ralnenix.premium;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuideRules {
    private GuideRules() {}

    /**
     * When the revisions match, dynamic is changed in place to take the cached mapping, feeds and
     * shifts. A different revision, or a cache lacking mapping or feeds, returns cached.
     */
    public static JSONObject mergeCache(JSONObject dynamic, JSONObject cached) {
        if (!cached.optString("guide_revision").equals(dynamic.optString("guide_revision")))
            return cached;
        try {
            dynamic.put("mapping", cached.getJSONObject("mapping"));
            dynamic.put("feeds", cached.getJSONArray("feeds"));
            dynamic.put("shifts", cached.optJSONObject("shifts"));
            return dynamic;
        } catch (Exception ignored) { return cached; }
    }

    public static long time(String value) {
        // Accepts exactly 14 digits, optionally followed by a space and a signed four-digit
        // offset; other input returns 0, which callers treat as invalid. Digits without an offset
        // are read as UTC, and non-lenient parsing rejects out-of-range fields such as month 13.
        if (value == null || !value.matches("[0-9]{14}( [+-][0-9]{4})?")) return 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    value.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss",
                    Locale.US);
            formatter.setLenient(false);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.parse(value).getTime();
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Returns config itself when there are no shifts or programmes or when an error occurs, and
     * otherwise a new config with a copied programmes object. Only shifts whose offset_ms is
     * exactly 3600000 are applied. A missing base gives the shifted channel an empty list, and up
     * to 300 valid base items are copied with start and stop rewritten an hour later in UTC; for
     * example, a start of 20:00 UTC becomes 21:00 with a +0000 offset.
     */
    public static JSONObject expandShifts(JSONObject config) {
        JSONObject shifts = config.optJSONObject("shifts"),
                programmes = config.optJSONObject("programmes");
        if (shifts == null || programmes == null || shifts.length() == 0) return config;
        try {
            JSONObject out = copy(config), mapped = copy(programmes);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (Iterator<String> it = shifts.keys(); it.hasNext();) {
                String id = it.next();
                JSONObject shift = shifts.optJSONObject(id);
                if (shift == null || shift.optLong("offset_ms") != 3600000) continue;
                JSONArray base = programmes.optJSONArray(shift.optString("base")),
                        shifted = new JSONArray();
                if (base != null) {
                    for (int i = 0; i < base.length() && i < 300; i++) {
                        JSONObject item = base.optJSONObject(i);
                        if (item == null) continue;
                        long start = time(item.optString("start")),
                                stop = time(item.optString("stop"));
                        if (start <= 0 || stop <= start
                                || item.optString("title").trim().length() == 0) continue;
                        JSONObject copy = copy(item);
                        copy.put("start", format.format(new Date(start + 3600000)));
                        copy.put("stop", format.format(new Date(stop + 3600000)));
                        shifted.put(copy);
                    }
                }
                mapped.put(id, shifted);
            }
            out.put("programmes", mapped);
            return out;
        } catch (Exception ignored) { return config; }
    }

    /**
     * Shallow copy: nested objects and arrays are shared with the source.
     */
    private static JSONObject copy(JSONObject source) throws Exception {
        JSONObject target = new JSONObject();
        for (Iterator<String> it = source.keys(); it.hasNext();) {
            String key = it.next();
            target.put(key, source.get(key));
        }
        return target;
    }
}
