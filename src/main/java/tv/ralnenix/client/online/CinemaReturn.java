/*
 * Persists the Cinema sort order, plus the region, term and page key and the id of the title in
 * view, in the online_sources preferences of the screen's host activity, and later selects that
 * title again. begin restores the sort and queues the saved key and id for one screen object.
 * restore applies that queue once loading is done. save writes fresh values and drops any queued
 * entry.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.GridView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Remembers the sort order and focused title of the Cinema grid. */
public final class CinemaReturn {
    /**
     * Weak keys let a discarded screen object and its queued target be collected; each array holds
     * the saved key, then the saved id.
     */
    private static final Map<Object, String[]> pending = new WeakHashMap<>();

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static SharedPreferences prefs(Object o) throws Exception {
        return ((Activity) field(o, "host")).getSharedPreferences("online_sources", Activity.MODE_PRIVATE);
    }

    private static String key(Object o) throws Exception {
        return field(o, "cinemaRegion") + "\n" + field(o, "lastTerm") + "\n" + field(o, "page");
    }

    /** Restores the saved sort and queues the saved title for selection. */
    public static void begin(Object o) {
        try {
            SharedPreferences saved = prefs(o);
            Spinner order = (Spinner) field(o, "order");
            int sort = saved.getInt("cinema_return_sort", 0);
            // A stored index outside the spinner's current item count, such as 5 with 3 items, is
            // ignored.
            if (sort >= 0 && sort < order.getCount()) order.setSelection(sort);
            pending.put(o, new String[] {
                saved.getString("cinema_return_key", ""), saved.getString("cinema_return_id", "")});
        } catch (Exception ignored) {}
    }

    /** Saves the sort and, when not loading, the selected or first visible title. */
    public static void save(Object o) {
        try {
            SharedPreferences.Editor edit = prefs(o).edit()
                .putInt("cinema_return_sort", ((Spinner) field(o, "order")).getSelectedItemPosition());
            if (!(Boolean) field(o, "busy")) {
                GridView grid = (GridView) field(o, "grid");
                List<?> movies = (List<?>) field(o, "rows");
                // On television the highlighted item is saved; elsewhere the first visible item
                // is.
                boolean tv = (((Activity) field(o, "host")).getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
                int position = tv ? grid.getSelectedItemPosition() : grid.getFirstVisiblePosition();
                // No selection gives -1, so TV then also falls back to the first visible position.
                if (position < 0) position = grid.getFirstVisiblePosition();
                // When out of range, as with no rows loaded, the previous key and id stay stored
                // and only the sort changes.
                if (position >= 0 && position < movies.size())
                    edit.putString("cinema_return_key", key(o))
                        .putString("cinema_return_id",
                        ((JSONObject) movies.get(position)).optString("id", ""));
            }
            edit.apply();
            // Dropping the queued target stops a later restore from overriding what the user just
            // left.
            pending.remove(o);
        } catch (Exception ignored) {}
    }

    /** Selects the queued title once the same page has finished loading. */
    public static void restore(Object o) {
        String[] target = pending.get(o);
        try {
            // While busy the target stays queued, so a later call can apply it after loading.
            if (target == null || (Boolean) field(o, "busy")) return;
            pending.remove(o);
            // Only the exact region, term and page that were saved can restore; a mismatch or an
            // empty id discards the target.
            if (!target[0].equals(key(o)) || target[1].length() == 0) return;
            List<?> movies = (List<?>) field(o, "rows");
            for (int i = 0; i < movies.size(); i++) {
                if (target[1].equals(((JSONObject) movies.get(i)).optString("id", ""))) {
                    ((GridView) field(o, "grid")).setSelection(i);
                    return;
                }
            }
        } catch (Exception ignored) {
            pending.remove(o);
        }
    }
}
