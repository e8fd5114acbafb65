/*
 * Turns series JSON into validated counts, display strings and an ordered season list. Every
 * method reads numbers through count, which returns -1 for anything missing, non-numeric,
 * negative, fractional or beyond int range. counts and seasonLabel render -1 as "unavailable"
 * wording, and seasons uses count to filter and deduplicate season numbers.
 */
package tv.ralnenix.client.online;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TMDB TV-series parsing. Fields may be missing or non-integer; every exposed
 * count is a validated non-negative integer, and absence is represented as -1.
 */
public final class SeriesInfoData {
    public static int episodes(JSONObject series) { return count(series, "number_of_episodes"); }
    public static int seasonCount(JSONObject series) { return count(series, "number_of_seasons"); }

    /**
     * opt returns the stored object unparsed, so only real numbers count. For example, 10 and 10.0
     * give 10, while 2.5, -3 and the string "10" all give -1.
     */
    public static int count(JSONObject source, String field) {
        Object value = source.opt(field);
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        if (number < 0.0 || number > Integer.MAX_VALUE || number != Math.floor(number)) return -1;
        return (int) number;
    }

    /**
     * Pluralises each part on its own: 1 season and 62 episodes gives "1 season · 62 episodes",
     * and a missing season count gives "Season count unavailable · 62 episodes".
     */
    public static String counts(JSONObject series) {
        int seasons = seasonCount(series), episodes = episodes(series);
        return (seasons < 0 ? "Season count unavailable" : seasons + " season" + (seasons == 1 ? "" : "s"))
                + " · " + (episodes < 0 ? "Episode count unavailable" : episodes + " episode" + (episodes == 1 ? "" : "s"));
    }

    /**
     * Keeps the first entry for each season number from 0 to 1000, in ascending
     * order, with season zero (specials) moved to the end.
     */
    public static List<JSONObject> seasons(JSONObject series) {
        // A TreeMap keeps keys in ascending order, and the containsKey check means the first entry
        // for a season number is the one kept.
        Map<Integer, JSONObject> unique = new TreeMap<Integer, JSONObject>();
        JSONArray array = series.optJSONArray("seasons");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject season = array.optJSONObject(i); if (season == null) continue;
            int number = count(season, "season_number");
            if (number >= 0 && number <= 1000 && !unique.containsKey(number)) unique.put(number, season);
        }
        List<JSONObject> ordered = new ArrayList<>();
        // Season numbers 2, 0, 1, 2 give season 1, the first season 2, and then season 0 last.
        for (Map.Entry<Integer, JSONObject> entry : unique.entrySet()) if (entry.getKey() != 0) ordered.add(entry.getValue());
        if (unique.containsKey(0)) ordered.add(unique.get(0));
        return ordered;
    }

    public static String seasonLabel(JSONObject season) {
        int number = count(season, "season_number"), episodes = count(season, "episode_count");
        String name = season.optString("name", "");
        // A blank name falls back to "Specials" for season 0 and "Season N" otherwise, including
        // "Season -1" when the number is invalid.
        if (name.trim().isEmpty()) name = number == 0 ? "Specials" : "Season " + number;
        return name + " · " + (episodes < 0 ? "Episode count unavailable" : episodes + " episode" + (episodes == 1 ? "" : "s"));
    }
}
