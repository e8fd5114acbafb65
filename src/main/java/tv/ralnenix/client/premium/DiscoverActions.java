/*
 * Inserts a Favourites button into the first row of the premium Home view, right after the "My
 * sports" button, and on narrow screens lets that row scroll sideways. The button comes from
 * TvUi.button called by reflection, and tapping it reflectively calls the activity's show method
 * with "Saved". Any missing view or method, or any exception, ends the work silently.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class DiscoverActions {
    /**
     * Rounds dp to pixels: 48 at density 2.0 gives 96.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static void add(final Activity activity, LinearLayout root) {
        try {
            View first = root.findViewWithTag("premium-home");
            if (!(first instanceof LinearLayout)) return;
            LinearLayout home = (LinearLayout) first;
            if (home.getChildCount() == 0 || !(home.getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout row = (LinearLayout) home.getChildAt(0);
            // A tagged button means a previous call already ran, so repeat calls add nothing.
            if (row.findViewWithTag("discover-favourites") != null) return;
            int after = -1;
            for (int i = 0; i < row.getChildCount(); i++) {
                View c = row.getChildAt(i);
                // Needs the exact label text; with My sports at index 2, the new button goes in at
                // 3.
                if (c instanceof Button && "My sports".contentEquals(((Button) c).getText())) {
                    after = i + 1;
                    break;
                }
            }
            if (after < 0) return;
            Method m = Class.forName("tv.ralnenix.client.TvUi").getDeclaredMethod("button", Context.class, String.class, Runnable.class);
            m.setAccessible(true);
            Button favourites = (Button) m.invoke(null, activity, "Favourites", new Runnable() {
                public void run() {
                    try {
                        // getDeclaredMethod searches only the activity's own runtime class; if the
                        // lookup or the call fails, a toast asks the user to reopen Home.
                        Method show = activity.getClass().getDeclaredMethod("show", String.class);
                        show.setAccessible(true);
                        show.invoke(activity, "Saved");
                    } catch (Exception e) {
                        Toast.makeText(activity, "Reopen Home and try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            favourites.setTag("discover-favourites");
            favourites.setContentDescription("Open your favourites");
            favourites.setMinimumHeight(dp(activity, 48));
            // Below 520 dp wide counts as compact: 1080 pixels at density 2.75 is about 393 dp, so
            // the button is 96 dp wide with 12 sp text rather than 116 dp and 14 sp.
            boolean compact = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density < 520f;
            favourites.setTextSize(compact ? 12f : 14f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, compact ? 96 : 116), dp(activity, 48));
            lp.leftMargin = dp(activity, 8);
            row.addView(favourites, after, lp);
            if (compact) {
                // The row must lose its parent before the scroller can take it, since a view can
                // have only one parent.
                home.removeView(row);
                View heading = row.getChildAt(0);
                int at = 0;
                // A plain TextView first in the row, not a Button (which extends TextView), is
                // treated as its heading and is moved above the row so it stays fixed.
                if (heading instanceof TextView && !(heading instanceof Button)) {
                    row.removeView(heading);
                    at = 1;
                    home.addView(heading, 0, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                HorizontalScrollView scroll = new HorizontalScrollView(activity);
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.addView(row, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The scroller takes the row's old place, just under a heading moved to index 0.
                home.addView(scroll, at, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception ignored) {
        }
    }
}
