/*
 * Decides which guide feeds need downloading and merges downloaded rows into a programmes object
 * keyed by channel id. Items carry "start" and "stop" strings parsed by GuideRules.time, plus a
 * "title". current detects an item on air, and valid accepts an item that has not ended and starts
 * within 48 hours. due and merge both find channels through the values of a feed's "mapping", and
 * key names the slot in which fetch times are stored.
 */
package tv.ralnenix.premium;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuideRefreshRules {
    /**
     * FRESH is 30 minutes, after which a fetched feed is due again; RETRY is 60 seconds between
     * refresh attempts.
     */
    public static final long FRESH = 30 * 60 * 1000L, RETRY = 60 * 1000L;

    /**
     * True when any item has start <= now < stop and a non-blank title; an unparseable stop parses
     * to 0 and so never counts.
     */
    static boolean current(JSONArray values, long now) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item != null && GuideRules.time(item.optString("start")) <= now
                    && GuideRules.time(item.optString("stop")) > now
                    && item.optString("title").trim().length() > 0) return true;
        }
        return false;
    }

    static boolean valid(JSONObject item, long now) {
        if (item == null) return false;
        long start = GuideRules.time(item.optString("start")),
                stop = GuideRules.time(item.optString("stop"));
        // 172800000 ms is 48 hours: with now at hour 0, an item starting at hour 47 passes and one
        // at hour 49 is rejected.
        return start > 0 && stop > start && stop > now && start < now + 172800000L
                && !item.optString("title").trim().isEmpty();
    }

    /**
     * Feeds with the same name and url share one fetch stamp.
     */
    static String key(JSONObject feed) {
        return feed.optString("name") + "|" + feed.optString("url");
    }

    static boolean due(JSONObject feed, JSONObject programmes, JSONObject fetched, long now,
            boolean force) {
        long stamp = fetched.optLong(key(feed));
        // A missing stamp reads as 0 and a future stamp is distrusted, so both are due. For
        // example, a stamp at 10:00 with now 10:20 is 20 minutes old, below FRESH, so the on-air
        // check decides.
        if (force || stamp <= 0 || stamp > now || now - stamp >= FRESH) return true;
        JSONObject mapping = feed.optJSONObject("mapping");
        // Without a mapping the on-air check cannot run, so the feed is due.
        if (mapping == null) return true;
        // A recently fetched feed is not due while any mapped channel has a programme on air.
        for (Iterator<String> i = mapping.keys(); i.hasNext();)
            if (current(programmes.optJSONArray(mapping.optString(i.next())), now)) return false;
        return true;
    }

    static int merge(JSONObject feed, JSONObject rows, JSONObject programmes, long now)
            throws Exception {
        int merged = 0;
        // A set, so a channel mapped from several keys is merged once.
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        JSONObject mapping = feed.getJSONObject("mapping");
        for (Iterator<String> i = mapping.keys(); i.hasNext();)
            ids.add(mapping.getString(i.next()));
        for (String id : ids) {
            JSONArray fresh = rows.optJSONArray(id);
            JSONArray cached = programmes.optJSONArray(id);
            // Channels absent from the download keep their cached list.
            if (fresh == null) continue;
            java.util.ArrayList<JSONObject> items = new java.util.ArrayList<>();
            java.util.HashSet<String> unique = new java.util.HashSet<>();
            // Only the first 300 downloaded entries are examined; a later entry with the same
            // start and title as an earlier one is dropped.
            for (int i = 0; i < fresh.length() && i < 300; i++) {
                JSONObject item = fresh.optJSONObject(i);
                if (!valid(item, now)) continue;
                if (unique.add(item.optString("start") + "|" + item.optString("title")))
                    items.add(item);
            }
            if (items.isEmpty()) continue;
            // When the download has nothing on air, cached items that started and have not ended
            // are kept so the airing programme is not lost; cached future items are replaced by
            // the fresh ones.
            if (!current(fresh, now) && cached != null)
                for (int i = 0; i < cached.length(); i++) {
                    JSONObject item = cached.optJSONObject(i);
                    if (valid(item, now) && GuideRules.time(item.optString("start")) <= now
                            && unique.add(item.optString("start") + "|" + item.optString("title")))
                        items.add(item);
                }
            // Collections.sort is stable, so items with equal starts keep fresh-before-cached
            // order.
            java.util.Collections.sort(items,
                    new java.util.Comparator<JSONObject>() { @Override public int compare(
                            JSONObject a, JSONObject b) {
                        return Long.compare(GuideRules.time(a.optString("start")),
                                GuideRules.time(b.optString("start"))); } });
            JSONArray result = new JSONArray();
            for (JSONObject item : items) result.put(item);
            // Replaces the channel's list; the count is of channels, not items.
            programmes.put(id, result); merged++;
        }
        return merged;
    }
}
