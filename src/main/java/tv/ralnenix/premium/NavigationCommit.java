package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Repaints the bottom navigation so that its selection matches the
 * activity's current page.
 */
public final class NavigationCommit {

    /**
     * Brings both kinds of bottom navigation in line with the current page; any failure is
     * swallowed so navigation itself goes on.
     */
    public static void finish(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            // A controller stored on the decor view repaints itself.
            Object classic = root.getTag(R.id.tag_m1_bottom_navigation_controller);
            if (classic != null) {
                Method method =
                        classic.getClass().getDeclaredMethod("paint");
                method.setAccessible(true);
                method.invoke(classic);
            }
            // Only the child at the current page's index is marked selected.
            View bar =
                    root.findViewWithTag("studio-bottom-navigation");
            if (bar instanceof ViewGroup) {
                // An index that matches no child leaves every child unselected.
                int selected = MobileNavRules.selected(
                        String.valueOf(StudioShell.readField(activity, "page"))
                );
                ViewGroup group = (ViewGroup) bar;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    // setSelected is called only when the state actually changes.
                    if (child.isSelected() != (i == selected)) {
                        child.setSelected(i == selected);
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
