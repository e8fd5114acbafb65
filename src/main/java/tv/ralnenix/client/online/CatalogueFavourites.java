/*
 * Persists favourites as one JSON array string in private SharedPreferences and works on it
 * through CatalogueFavouriteData. Every method is synchronized on the class, so toggle's read,
 * change and write do not interleave with other calls in this process. Unreadable stored JSON
 * reads as empty or false, but makes toggle throw.
 */
package tv.ralnenix.client.online;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogueFavourites {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("catalogue_favourites_v1", Context.MODE_PRIVATE);
    }

    public static String identity(String media, JSONObject item) {
        return CatalogueFavouriteData.identity(media, item);
    }

    public static synchronized List<JSONObject> all(Context context, String media) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString("items", "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                // A null media returns favourites of every media type.
                if (item != null && (media == null || media.equals(item.optString("catalogue_media")))) {
                    result.add(item);
                }
            }
        } catch (JSONException ignored) {}
        return result;
    }

    public static synchronized boolean contains(Context context, String media, JSONObject item) {
        try {
            return CatalogueFavouriteData.contains(new JSONArray(prefs(context).getString("items", "[]")), media, item);
        } catch (JSONException ignored) {
            return false;
        }
    }

    public static synchronized boolean toggle(Context context, String media, JSONObject item) throws Exception {
        JSONArray current = new JSONArray(prefs(context).getString("items", "[]"));
        // Computed before toggling because the helper returns only the new array; true means the
        // item was added.
        boolean willAdd = !CatalogueFavouriteData.contains(current, media, item);
        JSONArray updated = CatalogueFavouriteData.toggle(current, media, item, System.currentTimeMillis());
        // commit() writes synchronously and returns false on failure, which is reported as an
        // exception.
        if (!prefs(context).edit().putString("items", updated.toString()).commit()) {
            throw new Exception("Could not save favourites");
        }
        return willAdd;
    }
}
