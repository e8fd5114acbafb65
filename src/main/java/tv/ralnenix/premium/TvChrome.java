/*
 * Watches a studio object's rail, a LinearLayout read by reflection through StudioShell.readField,
 * and calls the studio's private sync method only when the rail's state changes. focus() is the
 * entry point for focus moves. layout() folds the rail's size and each child's identity,
 * visibility, selection and focus into one long value. It stores that value as a tag on the rail,
 * so repeated calls with nothing changed skip the sync. Any reflection or cast failure is
 * swallowed.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public final class TvChrome {
    private static final int KEY = R.id.ory_tv_nav_keep_width;
    /**
     * Walks up the parent chain; a null view, or reaching a parent that is not a View, gives
     * false.
     */
    private static boolean inside(View view, View root) {
        while (view != null) {
            if (view == root) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
    public static void focus(Object studio, View before, View after) {
        try {
            View rail = (View) StudioShell.readField(studio, "rail");
            // The studio is re-synced only when focus leaves or enters a view under the rail.
            if (inside(before, rail) || inside(after, rail)) layout(studio);
        } catch (Exception ignored) {}
    }
    public static void layout(Object studio) {
        try {
            LinearLayout rail = (LinearLayout) StudioShell.readField(studio, "rail");
            long state = rail.getWidth() * 31L + rail.getHeight();
            for (int i = 0; i < rail.getChildCount(); i++) {
                View child = rail.getChildAt(i);
                // The selected flag adds 1 and focus adds 2, so both states fit into one term from
                // 0 to 3.
                state = ((state * 31L + System.identityHashCode(child)) * 31L + child.getVisibility()) * 31L
                        + (child.isSelected() ? 1 : 0) + (child.hasFocus() ? 2 : 0);
            }
            Long previous = (Long) rail.getTag(KEY);
            // The first call has no tag yet, so it always reaches sync.
            if (previous != null && previous == state) return;
            rail.setTag(KEY, Long.valueOf(state));
            Method sync = studio.getClass().getDeclaredMethod("sync");
            sync.setAccessible(true);
            sync.invoke(studio);
        } catch (Exception ignored) {
        }
    }
}
