/*
 * On television devices, replaces a browse page's outer `ScrollView` so that its grid scrolls by
 * itself. `mount` reads the page's private `root`, `grid`, `search` and `next` fields. It moves
 * the scroll wrapper's children straight into `root`, gives the grid the leftover height, and sets
 * its focus, selector and click handling for D-pad use. The grid is then tagged under `KEY`, and
 * `owns` uses that tag to claim directional and enter keys while such a grid has focus.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import tv.ralnenix.client.Focus135;

/** Gives each large Android TV browse page one scrollable catalogue plane. */
public final class TvBrowse {
    /**
     * View tag key; any value stored under it marks a grid as already mounted, and `mount` stores
     * the page there.
     */
    public static final int KEY = 2131722101;

    public static void mount(Object page, Activity activity) {
        try {
            if (!PageTheme.tv(activity)) return;
            LinearLayout root = (LinearLayout) StudioShell.f(page, "root");
            GridView grid = (GridView) StudioShell.f(page, "grid");
            // A grid already carrying the tag was rearranged on an earlier call, so mounting twice
            // is a no-op.
            if (grid.getTag(KEY) != null) return;
            View possibleScroll = grid.getParent() instanceof View ? (View) grid.getParent() : null;
            // Only the exact shape grid → `LinearLayout` → `ScrollView` → `root` is rewritten; any
            // other layout is left untouched.
            if (!(possibleScroll instanceof LinearLayout) || !(possibleScroll.getParent() instanceof ScrollView)) return;
            LinearLayout chrome = (LinearLayout) possibleScroll;
            ScrollView scroll = (ScrollView) chrome.getParent();
            if (scroll.getParent() != root) return;
            // The scroll view's index is kept so the moved children land where the scroll view
            // was, in their original order.
            int position = root.indexOfChild(scroll);
            List<View> views = new ArrayList<View>();
            // Children are copied into a list first because `removeAllViews` detaches them and
            // they must have no parent before `addView`.
            for (int i = 0; i < chrome.getChildCount(); i++) views.add(chrome.getChildAt(i));
            chrome.removeAllViews();
            root.removeView(scroll);
            for (View child : views) {
                ViewGroup.LayoutParams raw = child.getLayoutParams();
                LinearLayout.LayoutParams lp = raw instanceof LinearLayout.LayoutParams
                        ? (LinearLayout.LayoutParams) raw : new LinearLayout.LayoutParams(-1, -2);
                // The grid gets zero height and weight 1, so it fills the space left in `root`.
                // Other children lose any weight, and a MATCH_PARENT height becomes WRAP_CONTENT,
                // so none of them takes the whole column.
                if (child == grid) { lp.height = 0; lp.weight = 1f; } else { lp.weight = 0f; if (lp.height == -1) lp.height = -2; }
                root.addView(child, position++, lp);
            }
            grid.setTag(KEY, page);
            root.setClipChildren(true); root.setClipToPadding(true);
            grid.setScrollingCacheEnabled(false); grid.setAnimationCacheEnabled(false);
            grid.setClipChildren(true); grid.setClipToPadding(true);
            grid.setNestedScrollingEnabled(false);
            grid.setFocusable(true); grid.setFocusableInTouchMode(false);
            // Grid cells cannot take focus themselves; the grid holds focus, and the selector
            // below draws the focused cell's outline.
            grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            Focus135.behind(grid);
            grid.setBackgroundColor(0xff09090b); grid.setCacheColorHint(0xff09090b);
            StateListDrawable selector = new StateListDrawable();
            GradientDrawable focus = StudioShell.box(activity, 0, 5); focus.setStroke(StudioShell.d(activity, 2), 0xffdce0e6);
            selector.addState(new int[]{android.R.attr.state_focused}, focus);
            selector.addState(new int[]{android.R.attr.state_pressed}, focus);
            selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            grid.setSelector(selector);
            Focus135.behind(grid);
            // Item clicks and long clicks are forwarded to the cell view's own handlers, since the
            // blocked cells cannot receive them directly.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> ignored, View item, int index, long id) {
                    if (item != null) item.performClick();
                }
            });
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> ignored, View item, int index, long id) {
                    return item != null && item.performLongClick();
                }
            });
            EditText search = (EditText) StudioShell.f(page, "search");
            // Views without an id get a generated one so the grid's up and down focus targets can
            // point at them: up leads to the search field and down to the next button.
            if (search.getId() == View.NO_ID) search.setId(View.generateViewId());
            grid.setNextFocusUpId(search.getId());
            Button next = (Button) StudioShell.f(page, "next");
            if (next.getId() == View.NO_ID) next.setId(View.generateViewId());
            grid.setNextFocusDownId(next.getId());
        } catch (Exception ignored) { }
    }

    public static boolean bounded(View view) { return view.getTag(KEY) != null; }

    public static boolean owns(View view, KeyEvent event) {
        int key = event.getKeyCode();
        // Matches the key codes from DPAD_UP to DPAD_CENTER (up, down, left, right, center) plus
        // the two enter keys.
        boolean directional = key >= KeyEvent.KEYCODE_DPAD_UP && (key <= KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER);
        if (directional) {
            View focused = view.findFocus();
            // Claims the key only when the view actually holding focus is a grid that `mount` has
            // tagged.
            if (focused instanceof GridView && bounded(focused)) return true;
        }
        return false;
    }
}
