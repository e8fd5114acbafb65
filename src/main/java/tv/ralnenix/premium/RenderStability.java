/*
 * Forces the studio screen's header, bottom navigation and cinema grid onto opaque dark
 * backgrounds. apply repaints the header and navigation bar on every call. Then, only on the
 * Movies, Series or Cinema page, it reaches the activity's cinemaPanel grid by reflection and
 * configures it once, marking the grid with a tag under KEY so later calls stop early. Any
 * reflection or cast failure is swallowed, and whatever steps already ran stay applied.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.lang.reflect.Field;

public final class RenderStability {
    private static final int BG = 0xff0b0b0b;
    private static final int KEY = 0x7f0f7f01;
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
    private static void opaque(View view, int color) {
        if (view == null) return;
        // Reassigns only when the background isn't already a ColorDrawable of that color, so
        // repeated calls leave an equal drawable in place.
        if (!(view.getBackground() instanceof ColorDrawable)
                || ((ColorDrawable) view.getBackground()).getColor() != color) {
            view.setBackgroundColor(color);
        }
    }
    public static void apply(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            opaque(root.findViewWithTag("studio-header"), BG);
            opaque(root.findViewWithTag("studio-bottom-navigation"), 0xff111111);
            // A null page becomes the string "null" and fails the page check below.
            String page = String.valueOf(field(activity, "page"));
            if (!"Movies".equals(page) && !"Series".equals(page) && !"Cinema".equals(page)) return;
            Object panel = field(activity, "cinemaPanel");
            if (panel == null) return;
            Object object = field(panel, "grid");
            if (!(object instanceof GridView)) return;
            GridView grid = (GridView) object;
            if (grid.getTag(KEY) != null) return;
            grid.setTag(KEY, Boolean.TRUE);
            grid.setScrollingCacheEnabled(false);
            grid.setAnimationCacheEnabled(false);
            grid.setCacheColorHint(BG);
            grid.setClipChildren(true);
            grid.setClipToPadding(true);
            opaque(grid, BG);
            View contentObject = (View) field(activity, "content");
            if (contentObject instanceof ViewGroup) {
                ((ViewGroup) contentObject).setClipChildren(true);
            }
        } catch (Exception ignored) {
        }
    }
}
