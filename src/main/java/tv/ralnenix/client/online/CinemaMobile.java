/*
 * Reads private fields of a Cinema screen object by reflection and, when the device is not in
 * television UI mode, compacts its header, search row, filters, grid spacing and paging buttons,
 * and formats each poster card. install must run first: it ends by storing a key of region, search
 * term and page as a tag on the root view. paging does nothing until that tag exists, then scrolls
 * the grid back to the top whenever the key differs from the stored one.
 */
package tv.ralnenix.client.online;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

/** Compacts the shared Cinema view on non-TV devices through reflection on its fields. */
public final class CinemaMobile {
    /**
     * View tag id under which the root keeps the last region, term and page key; install sets it
     * and paging compares against it.
     */
    private static final int PAGE_KEY = 192545061;

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared on a
        // superclass throws NoSuchFieldException, which every caller catches.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static boolean mobile(View v) {
        // Every UI mode other than television counts as mobile, including desk and car modes.
        return (v.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static int dp(View v, int value) {
        // Converts density-independent pixels to pixels with rounding: 48 at density 2.75 gives
        // 132.
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }

    private static void height(View v, int value) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // A view with no layout params yet keeps its height, since no params object is created
        // here.
        if (params != null) {
            params.height = dp(v, value);
            v.setLayoutParams(params);
        }
    }

    private static String key(Object o) throws Exception {
        // Joins region, search term and page one per line, so GB, batman and page 2 differ from
        // GB, batman and page 3.
        return field(o, "cinemaRegion") + "\n" + field(o, "lastTerm") + "\n" + field(o, "page");
    }

    /** Shrinks the header, search row, grid and paging controls on phone only. */
    public static void install(Object o) {
        try {
            LinearLayout root = (LinearLayout) field(o, "root");
            // The tagged region view acts as a marker that the compact layout exists; without it
            // nothing changes, and because PAGE_KEY is then never set, paging stays inactive too.
            if (!mobile(root) || root.findViewWithTag("cinema-compact-region") == null) return;
            TextView heading = (TextView) field(o, "heading");
            EditText search = (EditText) field(o, "search");
            GridView grid = (GridView) field(o, "grid");
            View region = root.findViewWithTag("cinema-compact-region");
            Spinner order = (Spinner) field(o, "order");
            TextView status = (TextView) field(o, "status");
            Button previous = (Button) field(o, "previous");
            Button next = (Button) field(o, "next");
            TextView pageLabel = (TextView) field(o, "pageLabel");

            root.setPadding(dp(root, 4), 0, dp(root, 4), dp(root, 2));
            height(heading, 44);
            heading.setTextSize(21f);

            // The search field's parent is taken as the search row; only its ImageButton children
            // get the 48dp height with 12dp padding.
            ViewGroup searchRow = (ViewGroup) search.getParent();
            height(searchRow, 48);
            search.setSingleLine(true);
            search.setTextSize(14f);
            for (int i = 0; i < searchRow.getChildCount(); i++) {
                View child = searchRow.getChildAt(i);
                if (child instanceof ImageButton) {
                    child.setPadding(dp(root, 12), dp(root, 12), dp(root, 12), dp(root, 12));
                    height(child, 48);
                }
            }

            height(region, 48);
            height(order, 48);
            status.setTextSize(12f);
            status.setPadding(dp(root, 2), dp(root, 6), 0, dp(root, 6));

            grid.setHorizontalSpacing(dp(root, 12));
            grid.setVerticalSpacing(dp(root, 14));
            grid.setPadding(0, dp(root, 4), 0, dp(root, 8));
            grid.setClipToPadding(true);

            Button[] buttons = new Button[] {previous, next};
            for (Button button : buttons) {
                button.setTextSize(14f);
                // Both minimum heights are zeroed so the button's default minimum cannot push it
                // past the 48dp height set below.
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                button.setPadding(dp(root, 12), 0, dp(root, 12), 0);
                height(button, 48);
                ViewGroup.LayoutParams lp = button.getLayoutParams();
                // Vertical margins are cleared only when the parent supplies margin params; other
                // params types keep their defaults.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin = 0;
                    button.setLayoutParams(lp);
                }
            }
            View pageRow = (View) pageLabel.getParent();
            pageRow.setPadding(0, dp(root, 6), 0, 0);
            height(pageRow, 54);
            pageLabel.setTextSize(12f);
            // Storing the current key last means the first paging call sees no change and only a
            // later page or filter change scrolls.
            root.setTag(PAGE_KEY, key(o));
        } catch (Exception ignored) {
            // Leave the layout unchanged if the expected fields are missing.
        }
    }

    /** Returns to the first grid row after a real page or filter change. */
    public static void paging(Object o) {
        try {
            LinearLayout root = (LinearLayout) field(o, "root");
            // Does nothing on TV, before install has stored a key, or while the screen reports
            // busy, so the key is compared only once loading is done.
            if (!mobile(root) || root.getTag(PAGE_KEY) == null || (Boolean) field(o, "busy")) return;
            String next = key(o);
            if (next.equals(root.getTag(PAGE_KEY))) return;
            root.setTag(PAGE_KEY, next);
            GridView grid = (GridView) field(o, "grid");
            // Both the selection and the scroll position are reset to the first item at offset 0
            // from the top.
            grid.setSelection(0);
            grid.smoothScrollToPositionFromTop(0, 0, 0);
        } catch (Exception ignored) {}
    }

    /** Fits the poster and fixes the title to two lines. */
    public static void card(LinearLayout card) {
        if (!mobile(card)) return;
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            // Image children are checked first, so an ImageView at index 1 is rescaled rather than
            // treated as the title.
            if (child instanceof ImageView) ((ImageView) child).setScaleType(ImageView.ScaleType.FIT_CENTER);
            else if (i == 1 && child instanceof TextView) {
                // Only the second child is treated as the title; equal min and max of 2 reserve
                // two lines even for a one-line title.
                TextView title = (TextView) child;
                title.setMinLines(2);
                title.setMaxLines(2);
                // Adds 1dp of extra space between lines, with the multiplier left at 1.
                title.setLineSpacing(dp(card, 1), 1f);
            }
        }
    }
}
