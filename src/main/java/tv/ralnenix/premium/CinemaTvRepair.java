/*
 * Adjusts the TV "Cinema" page through two entry points that each first require cinema() and a
 * panel whose class name is tv.ralnenix.client.online.CinemaPanel, then read the panel's members
 * by name through StudioShell.f. dispatch takes over centre and enter keys on the panel's grid. It
 * pairs each key-down with its key-up through a CinemaSelectGate kept in the grid's GATE tag, and
 * only a matching release calls the panel's private choose method with the selected JSONObject.
 * install tightens the heading and search rows, lets scroll containers stop filling the screen,
 * styles the grid once, and recomputes its columns from its laid-out width on every call.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import org.json.JSONObject;

import tv.ralnenix.client.Focus135;

public final class CinemaTvRepair {
    private static final int GATE = 2131721010;
    private static final int STYLE = 2131721011;

    private CinemaTvRepair() {}
    private static Object field(Object o, String name) throws Exception { return StudioShell.f(o, name); }
    /**
     * Requires a non-null activity, PageTheme.tv to accept it, and its "page" value to equal
     * "Cinema"; any other page leaves both entry points doing nothing.
     */
    private static boolean cinema(Activity a) throws Exception { return a != null && PageTheme.tv(a) && "Cinema".equals(field(a, "page")); }
    private static int dp(Activity a, int v) { return StudioShell.d(a, v); }

    /**
     * Keeps one gate per grid in a view tag, so a press and its later release reach the same gate
     * object across separate dispatch calls.
     */
    private static CinemaSelectGate gate(GridView grid) {
        Object existing = grid.getTag(GATE);
        if (existing instanceof CinemaSelectGate) return (CinemaSelectGate) existing;
        CinemaSelectGate created = new CinemaSelectGate();
        grid.setTag(GATE, created);
        return created;
    }

    /**
     * Returns true when the key is consumed; false lets the activity's normal handling run, which
     * is the case for other keys, other pages and an unfocused grid with no armed gate.
     */
    public static boolean dispatch(Activity activity, KeyEvent event) {
        if (F1TvLayout.dispatch(activity, event)) return true;
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        try {
            if (!cinema(activity)) return false;
            Object panel = field(activity, "cinemaPanel");
            if (panel == null || !panel.getClass().getName().equals("tv.ralnenix.client.online.CinemaPanel")) return false;
            GridView grid = (GridView) field(panel, "grid");
            CinemaSelectGate selectionGate = gate(grid);
            boolean hasFocus = grid.hasFocus();
            // An armed gate keeps the event here even after the grid loses focus, so a release
            // still reaches the gate that saw the press.
            if (!hasFocus && !selectionGate.armed()) return false;
            int position = grid.getSelectedItemPosition();
            View focus = activity.getCurrentFocus();
            // With no selected position, the focused view is mapped to a grid position instead.
            if (position < 0 && focus != null) position = grid.getPositionForView(focus);
            // The title stays null unless the position is inside the adapter's range, which makes
            // valid false.
            Object title = position >= 0 && grid.getAdapter() != null && position < grid.getAdapter().getCount() ? grid.getAdapter().getItem(position) : null;
            int generation = ((Number) field(panel, "generation")).intValue();
            boolean valid = hasFocus && activity.hasWindowFocus() && !activity.isFinishing() && !activity.isDestroyed()
                    && !Boolean.TRUE.equals(field(panel, "busy")) && !Boolean.TRUE.equals(field(panel, "destroyed"))
                    && grid.isEnabled() && title instanceof JSONObject;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the first down event reaches press; auto-repeats while the key is held are
                // consumed without effect.
                if (event.getRepeatCount() == 0) selectionGate.press(panel, title, position, generation, valid);
                return true;
            }
            // choose runs only when release agrees with the recorded press, and a cancelled key-up
            // is passed on so the gate can refuse it.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && selectionGate.release(panel, title, position, generation, valid, event.isCanceled())) {
                Method choose = panel.getClass().getDeclaredMethod("choose", JSONObject.class);
                choose.setAccessible(true);
                choose.invoke(panel, title);
            }
            return true;
        } catch (Throwable ignored) {
            Toast.makeText(activity, "This film could not open. Please try again.", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * Fixes a row at a set height with weight 0 and the given margins. Layout params are written
     * back only when a value differs, so repeated install calls do not request layout again, and
     * the minimum height is cleared so it cannot push the row past the fixed height.
     */
    private static void rowSpace(View row, int height, int top, int bottom, Activity a) {
        if (!(row.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.getLayoutParams();
        int wantedHeight = dp(a, height), wantedTop = dp(a, top), wantedBottom = dp(a, bottom);
        if (p.height != wantedHeight || p.weight != 0f || p.topMargin != wantedTop || p.bottomMargin != wantedBottom) {
            p.height = wantedHeight; p.weight = 0f; p.topMargin = wantedTop; p.bottomMargin = wantedBottom;
            row.setLayoutParams(p);
        }
        row.setMinimumHeight(0);
    }

    public static void install(Activity a) {
        try {
            if (!cinema(a)) return;
            Object panel = field(a, "cinemaPanel");
            if (panel == null || !panel.getClass().getName().equals("tv.ralnenix.client.online.CinemaPanel")) return;
            LinearLayout root = (LinearLayout) field(panel, "root");
            GridView grid = (GridView) field(panel, "grid");
            TextView heading = (TextView) field(panel, "heading");
            EditText search = (EditText) field(panel, "search");
            View headingRow = (View) heading.getParent();
            View searchRow = (View) search.getParent();
            rowSpace(headingRow, 44, 0, 10, a);
            rowSpace(searchRow, 48, 0, 14, a);
            heading.setPadding(0, 0, 0, 0);
            heading.setTextSize(25f);
            search.setTextSize(14f);
            search.setMinimumHeight(dp(a, 48));

            // Walks up from the grid until the parent is root or is not a View. Each ScrollView
            // passed stops stretching its content, and one sitting directly in root gets height 0
            // and weight 1, so it takes only the space the two fixed rows leave.
            View child = grid;
            while (child.getParent() instanceof View && child.getParent() != root) {
                child = (View) child.getParent();
                if (child instanceof ScrollView) {
                    ScrollView s = (ScrollView) child;
                    s.setFillViewport(false);
                    if (s.getChildCount() > 0) s.getChildAt(0).setMinimumHeight(0);
                    if (s.getParent() == root && s.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) s.getLayoutParams();
                        if (p.height != 0 || p.weight != 1f) {
                            p.height = 0; p.weight = 1f; s.setLayoutParams(p);
                        }
                    }
                }
            }

            // The STYLE tag limits this block to the first install on a grid; later calls skip it.
            if (grid.getTag(STYLE) == null) {
                grid.setTag(STYLE, Boolean.TRUE);
                grid.setFocusable(true);
                grid.setFocusableInTouchMode(true);
                grid.setClickable(true);
                // Blocking descendant focus keeps focus on the grid itself, so its selector draws
                // the highlight around the selected cell.
                grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                grid.setHorizontalSpacing(dp(a, 14));
                grid.setVerticalSpacing(dp(a, 18));
                grid.setPadding(0, dp(a, 8), 0, dp(a, 8));
                grid.setClipToPadding(false);
                StateListDrawable selector = new StateListDrawable();
                GradientDrawable focus = StudioShell.box(a, 0, 7);
                focus.setStroke(dp(a, 2), Color.WHITE);
                selector.addState(new int[]{android.R.attr.state_focused}, focus);
                selector.addState(new int[]{android.R.attr.state_pressed}, focus);
                // The empty state set matches every remaining state, so it has to come after the
                // focused and pressed entries.
                selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
                grid.setSelector(selector);
                Focus135.behind(grid);
            }

            int usable = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            // An unmeasured grid has width 0 and is skipped here. Example: usable 1000 with
            // horizontal spacing 28, when dp(a, 650) ≤ 1000 < dp(a, 900), gives 5 columns of (1000
            // − 4×28)/5 = 177.
            if (usable >= dp(a, 400)) {
                int cols = usable >= dp(a, 900) ? 6 : (usable >= dp(a, 650) ? 5 : 4);
                if (grid.getNumColumns() != cols) grid.setNumColumns(cols);
                int width = (usable - ((cols - 1) * grid.getHorizontalSpacing())) / cols;
                if (grid.getColumnWidth() != width) grid.setColumnWidth(width);
            }
        } catch (Throwable ignored) {}
    }
}
