/*
 * Pure JSON helpers for favourites: identity builds a media:id key, contains looks for that key in
 * a favourites array, and toggle returns a new array with the item added at the front or removed.
 */
package tv.ralnenix.client.online;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogueFavouriteData {
    /**
     * Example: media movie with id tmdb:550 gives movie:550. An id of 007, a media of music or a
     * missing id throws IllegalArgumentException.
     */
    public static String identity(String media, JSONObject item) {
        String id = item.optString("tmdb_id", "");
        if (id.isEmpty()) {
            id = item.optString("id", "");
            if (id.startsWith("tmdb:")) id = id.substring(5);
        }
        if (!("movie".equals(media) || "tv".equals(media)) || !id.matches("[1-9][0-9]*")) {
            throw new IllegalArgumentException("Invalid catalogue identity");
        }
        return media + ":" + id;
    }

    public static boolean contains(JSONArray favourites, String media, JSONObject item) {
        String key = identity(media, item);
        for (int index = 0; index < favourites.length(); index++) {
            JSONObject existing = favourites.optJSONObject(index);
            if (existing != null && key.equals(existing.optString("catalogue_key"))) return true;
        }
        return false;
    }

    public static JSONArray toggle(JSONArray favourites, String media, JSONObject item, long now) throws JSONException {
        String key = identity(media, item);
        boolean willAdd = !contains(favourites, media, item);
        JSONArray updated = new JSONArray();
        if (willAdd) {
            // The item is copied through its JSON text, so adding the catalogue fields never
            // changes the caller's object.
            JSONObject copy = new JSONObject(item.toString());
            copy.put("catalogue_key", key);
            copy.put("catalogue_media", media);
            copy.put("catalogue_saved_at", now);
            updated.put(copy);
        }
        for (int index = 0; index < favourites.length(); index++) {
            JSONObject existing = favourites.getJSONObject(index);
            // Entries with the same key are dropped in both cases, so removing also clears
            // duplicates. A non-object entry makes getJSONObject throw.
            if (!key.equals(existing.optString("catalogue_key"))) updated.put(existing);
        }
        return updated;
    }
}
