/*
 * Exposes a view tagged as cinema actions as text menu items. The two labels are appended only
 * when the tagged view is a layout with at least two children, and choosing one clicks the first
 * or second child. The row can also be hidden.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class CinemaMenu208 {
    public static void append(final Activity activity, List labels) {
        LinearLayout row = row(activity);
        if (row == null || row.getChildCount() < 2) return;
        labels.add("Sources");
        labels.add("Player");
    }

    public static boolean action(Activity activity, String label) {
        int child;
        if ("Sources".equals(label)) child = 0;
        else if ("Player".equals(label)) child = 1;
        else return false;
        LinearLayout row = row(activity);
        // Returns false when the row is missing or lacks that child; otherwise it returns whatever
        // performClick reports.
        return row != null && child < row.getChildCount()
                && row.getChildAt(child).performClick();
    }

    public static void hide(Activity activity) {
        View row = row(activity);
        if (row != null) row.setVisibility(View.GONE);
    }

    private static LinearLayout row(Activity activity) {
        View view = activity.getWindow().getDecorView()
                .findViewWithTag("cinema_actions");
        return view instanceof LinearLayout ? (LinearLayout) view : null;
    }
}
