/*
 * Keeps the timing tower's row views and updates them in place. remember removes extra header
 * rows, lets F1Timing.apply add the lap-count column, and stores on the tower a Cache of driver
 * rows keyed by their Integer view tag, plus the number of header rows. update then rewrites the
 * five cells of each cached row and reorders rows by position. It returns false whenever the tower
 * or data no longer match the cache.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class F1Table {
    private static final int KEY = R.id.f1_table_key;

    /**
     * rows maps driver number to row view in tower order; headers counts the tower children
     * without an Integer tag.
     */
    private static final class Cache {
        final Map<Integer, View> rows = new LinkedHashMap<>();
        int headers;
    }

    public static void remember(Object state) {
        try {
            LinearLayout tower = (LinearLayout) StudioShell.readField(state, "tower");
            if (tower == null) return;
            // Keep only the first header row.
            boolean headerSeen = false;
            for (int index = 0; index < tower.getChildCount(); index++) {
                View child = tower.getChildAt(index);
                // Rows tagged with an Integer are driver rows; any other LinearLayout is a header.
                // The index steps back after a removal so the child that shifted into its place is
                // not skipped.
                if (child instanceof LinearLayout && !(child.getTag() instanceof Integer)) {
                    if (headerSeen) {
                        tower.removeViewAt(index);
                        index--;
                    } else {
                        headerSeen = true;
                    }
                }
            }
            // Applied before caching so the fifth column exists before update relies on it.
            F1Timing.apply(state);
            Cache cache = new Cache();
            for (int index = 0; index < tower.getChildCount(); index++) {
                View child = tower.getChildAt(index);
                if (child.getTag() instanceof Integer) {
                    cache.rows.put((Integer) child.getTag(), child);
                } else {
                    cache.headers++;
                }
            }
            tower.setTag(KEY, cache);
        } catch (Exception ignored) {
        }
    }

    /**
     * A driver with no order entry, or one that is not a JSONObject, ranks 999, so it sorts last
     * and shows a dash.
     */
    private static int rank(Map<?, ?> order, int driver) {
        Object object = order.get(driver);
        return object instanceof JSONObject ? ((JSONObject) object).optInt("position", 999) : 999;
    }

    /**
     * Skips a missing or non-TextView cell and leaves unchanged text alone to avoid needless
     * relayouts.
     */
    private static void text(LinearLayout row, int index, String value) {
        if (index >= row.getChildCount()
                || !(row.getChildAt(index) instanceof TextView)) return;
        TextView label = (TextView) row.getChildAt(index);
        if (!value.contentEquals(label.getText())) label.setText(value);
    }

    /**
     * Returns false with no cache, when the row count differs from the driver count or the child
     * count from rows plus headers, when a driver has no row, when a row left the tower or has
     * fewer than five cells, or on any error. Rows handled before a later check fails stay updated
     * and moved.
     */
    public static boolean update(Object state) {
        try {
            LinearLayout tower = (LinearLayout) StudioShell.readField(state, "tower");
            if (tower == null || !(tower.getTag(KEY) instanceof Cache)) return false;
            Cache cache = (Cache) tower.getTag(KEY);
            Map<Integer, View> byDriver = cache.rows;
            JSONArray drivers = (JSONArray) StudioShell.readField(state, "drivers");
            if (byDriver.size() != drivers.length()
                    || tower.getChildCount() != byDriver.size() + cache.headers) return false;

            Map<?, ?> order = (Map<?, ?>) StudioShell.readField(state, "order");
            Map<?, ?> gaps = (Map<?, ?>) StudioShell.readField(state, "gaps");
            Map<?, ?> tyres = (Map<?, ?>) StudioShell.readField(state, "tyres");
            Map<?, ?> laps = (Map<?, ?>) StudioShell.readField(state, "laps");
            JSONObject session = (JSONObject) StudioShell.readField(state, "session");
            boolean race = "Race".equalsIgnoreCase(session.optString("session_type"));
            String favourite = String.valueOf(StudioShell.readField(state, "favourite"));
            List<JSONObject> ordered = new ArrayList<>();
            for (int index = 0; index < drivers.length(); index++) {
                JSONObject driver = drivers.optJSONObject(index);
                if (driver == null || !byDriver.containsKey(driver.optInt("driver_number"))) {
                    return false;
                }
                ordered.add(driver);
            }
            // Collections.sort is stable, so drivers with equal rank, such as several at 999, keep
            // their order from the drivers array.
            Collections.sort(ordered, new Comparator<JSONObject>() {
                public int compare(JSONObject first, JSONObject second) {
                    return Integer.compare(rank(order, first.optInt("driver_number")),
                            rank(order, second.optInt("driver_number")));
                }
            });

            // Removing and re-adding a row can lose focus, so the focused view is restored after
            // reordering.
            View focused = tower.findFocus();
            // Driver rows go right after the header rows.
            int slot = cache.headers;
            for (JSONObject driver : ordered) {
                int number = driver.optInt("driver_number");
                int position = rank(order, number);
                LinearLayout row = (LinearLayout) byDriver.get(number);
                if (row.getParent() != tower) return false;
                if (row.getChildCount() < 5) return false;
                JSONObject gap = gaps.get(number) instanceof JSONObject
                        ? (JSONObject) gaps.get(number) : null;
                JSONObject tyre = tyres.get(number) instanceof JSONObject
                        ? (JSONObject) tyres.get(number) : null;
                JSONObject lap = laps.get(number) instanceof JSONObject
                        ? (JSONObject) laps.get(number) : null;
                String driverName = driver.optString("name_acronym") + " \u00b7 "
                        + driver.optString("full_name")
                        + (favourite.equals(driver.optString("full_name")) ? " \u2605" : "");
                String gapLabel = gap == null ? "\u2014" : gap.optString("gap_to_leader", "\u2014");
                // Cells are position, name, gap in races or last lap otherwise, tyre compound, and
                // completed laps; missing values show a dash.
                text(row, 0, position < 999 ? String.valueOf(position) : "\u2014");
                text(row, 1, driverName);
                text(row, 2, race ? gapLabel : F1TimingRules.lap(lap));
                text(row, 3, tyre == null ? "\u2014"
                        : tyre.optString("compound", "\u2014"));
                text(row, 4, F1TimingRules.count(lap));
                // Spoken text for accessibility, e.g. "ABC · Name, position 3, gap +1.2"; it is
                // set only when it changes.
                String spoken = driverName + ", position "
                        + (position < 999 ? position : "not available") + ", "
                        + (race ? "gap " + gapLabel : "last lap " + F1TimingRules.lap(lap));
                if (!spoken.contentEquals(row.getContentDescription() == null
                        ? "" : row.getContentDescription())) {
                    row.setContentDescription(spoken);
                }
                // A row is moved only when it is not already in its slot, so an unchanged order
                // causes no view removals.
                if (tower.getChildAt(slot) != row) {
                    tower.removeView(row);
                    tower.addView(row, slot);
                }
                slot++;
            }
            if (focused != null && !focused.hasFocus()) focused.requestFocus();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
