/*
 * Adjusts the Discover home row at runtime without rebuilding it. apply first strips icons from
 * the Search, My sports and Favourites shortcut buttons. Then, only when the activity's television
 * field is false, it checks that the "premium-home" view holds a horizontal scroll row made of
 * exactly those three buttons plus a zero-width spacer, and centres that row. Each failed check
 * returns early and leaves the views unchanged. Any exception, including a missing field, is
 * caught and ignored.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/** Runtime correction for the Discover tab row. */
public final class DiscoverCentre152 {
    /**
     * Icons are cleared only when the parent of the "discover-favourites" view holds exactly one
     * Button for each of the three labels; an unknown button label or a duplicate aborts with no
     * change.
     */
    private static void removeShortcutIcons(LinearLayout layout) {
        if (layout == null) return;
        View home = layout.findViewWithTag("premium-home");
        if (home == null) return;
        View shortcuts = home.findViewWithTag("discover-favourites");
        if (shortcuts == null || !(shortcuts.getParent() instanceof LinearLayout)) return;
        LinearLayout group = (LinearLayout) shortcuts.getParent();
        Button[] labeled = new Button[3];
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof Button)) continue;
            Button button = (Button) child;
            String text = button.getText().toString();
            // Maps each label to a fixed slot so duplicates and missing buttons can be detected;
            // any other text gives -1.
            int slot = "Search".equals(text) ? 0
                    : "My sports".equals(text) ? 1
                    : "Favourites".equals(text) ? 2 : -1;
            if (slot < 0 || labeled[slot] != null) return;
            labeled[slot] = button;
        }
        // This check finishes before the loop below, so either all three buttons lose their icons
        // or none does.
        for (Button button : labeled) {
            if (button == null) return;
        }
        for (Button button : labeled) {
            button.setCompoundDrawables(null, null, null, null);
            button.setCompoundDrawablePadding(0);
        }
    }

    public static void apply(Activity activity, LinearLayout layout) {
        try {
            removeShortcutIcons(layout);

            // getDeclaredField looks only at the activity's own class, not its superclasses; if
            // the field is not there it throws, and the catch block leaves the page untouched.
            Field field = activity.getClass().getDeclaredField("television");
            field.setAccessible(true);
            if (((Boolean) field.get(activity)).booleanValue()) return;
            if (layout == null) return;
            View premium = layout.findViewWithTag("premium-home");
            if (!(premium instanceof LinearLayout)) return;
            LinearLayout home = (LinearLayout) premium;
            if (home.getChildCount() < 2
                    || !(home.getChildAt(1) instanceof HorizontalScrollView)) return;
            HorizontalScrollView scroll = (HorizontalScrollView) home.getChildAt(1);
            if (scroll.getChildCount() != 1
                    || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout row = (LinearLayout) scroll.getChildAt(0);
            // The row must be horizontal with exactly four children: the three labelled buttons in
            // order, then the spacer.
            if (row.getOrientation() != LinearLayout.HORIZONTAL
                    || row.getChildCount() != 4) return;
            String[] labels = {"Search", "My sports", "Favourites"};
            for (int i = 0; i < labels.length; i++) {
                View child = row.getChildAt(i);
                // contentEquals compares against the button's CharSequence by characters, so
                // styled text with the same characters still matches.
                if (!(child instanceof Button)
                        || !labels[i].contentEquals(((Button) child).getText())) return;
            }

            // Stop before changing anything unless the fourth child is a plain,
            // zero-width spacer View.
            View spacer = row.getChildAt(3);
            if (spacer.getClass() != View.class
                    || !(spacer.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
            LinearLayout.LayoutParams spacerParams =
                    (LinearLayout.LayoutParams) spacer.getLayoutParams();
            if (spacerParams.width != 0) return;
            // A weighted spacer would take up the free width and push the buttons to one side;
            // setting its weight to zero lets gravity centre them.
            if (spacerParams.weight != 0f) {
                spacerParams.weight = 0f;
                spacer.setLayoutParams(spacerParams);
            }

            // Centre the buttons in a row that fills the scroll viewport.
            row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Fill-viewport stretches the row to the scroll view's width when its content is
            // narrower, which centre gravity needs to have any visible effect.
            scroll.setFillViewport(true);
        } catch (Exception ignored) {
            // Leave the Discover page unchanged if the field lookup or layout access fails.
        }
    }
}
