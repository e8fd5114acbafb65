/*
 * Restyles views and reroutes D-pad keys on television devices, and does nothing elsewhere.
 * apply() reads the activity's browseGrid and titleSearchField by reflection and sets each up
 * once, tracked in the weak styled map. It also restyles panels that it recognizes by their exact
 * visible texts. dialog() runs apply() and then sizes and dims dialogs that hold those texts.
 * route() is the key handler: it reapplies styling at most every 250 ms and moves focus among
 * navigation, rail, search field and grid. It steps the selection through RemotePolicy117 and
 * keeps a Press in a tag on the source, so an item is clicked on key up only if it is still the
 * item pressed on key down.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.client.CrispPalette121;
import tv.ralnenix.client.Focus135;
import tv.ralnenix.client.PremiumUi122;

public final class TvComfort117 {
    /**
     * Tag key that marks lists configured here; railIn() and route() only treat lists carrying it
     * as handled.
     */
    private static final int MARK = R.id.type_badge_placeholder;
    /**
     * Tag key on the source view that holds the pending Press between an activation key down and
     * its key up.
     */
    private static final int PRESS = R.id.ory_tv_press_state;
    private static final int SURFACE = 0xFF141218;
    private static final int PURPLE = 0xFF30343C;
    private static final int BG = 0xFF09090C;
    private static final int FOCUS = 0xFFDCE0E6;
    /**
     * Views that already had their one-time setup, so later apply() and route() passes skip them;
     * weak keys let detached views be collected.
     */
    private static final WeakHashMap<View, Boolean> styled = new WeakHashMap<>();
    /**
     * Holds the drawable skin() last set on each view, so a background swapped in by other code
     * can be detected by identity.
     */
    private static final WeakHashMap<View, Drawable> skins = new WeakHashMap<>();
    /**
     * Television means the configuration's UI mode type bits equal the television type, or the
     * package manager reports the fire_tv feature; every public entry returns early otherwise.
     */
    private static boolean isTelevision(Context c) {
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || c.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }
    /**
     * Scales by screen density and rounds; at density 2.0, dp(c, 46) gives 92 px and at 1.5 gives
     * 69 px.
     */
    private static int dp(Context c, int v) {
        return Math.round(c.getResources().getDisplayMetrics().density * v);
    }
    /**
     * Looks only at fields declared on the owner's exact class, not its superclasses; any failure,
     * including a missing name, returns null, which callers treat as absent.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * Unwraps ContextWrapper layers at most 8 deep; it stops at a non-wrapper or at a wrapper
     * whose base is itself, and then returns null.
     */
    private static Activity activity(Context c) {
        Context cur = c;
        for (int i = 0; i < 8 && cur != null; i++) {
            if (cur instanceof Activity) return (Activity) cur;
            if (!(cur instanceof ContextWrapper)) break;
            Context next = ((ContextWrapper) cur).getBaseContext();
            if (next == cur) break;
            cur = next;
        }
        return null;
    }
    /**
     * Returns a filled rectangle with corners rounded to 8 dp.
     */
    private static GradientDrawable box(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 8));
        if (stroke != 0) dp(c, 2);
        return d;
    }
    /** True once skin() has styled v; NativeFinish215 then leaves it, so the two don't restyle it in turn every frame. */
    public static boolean owns(View v) { return skins.containsKey(v); }
    /**
     * Removes the shadow through PremiumUi122, sets the drawable from CrispPalette121.surface
     * (action selects its variant) and gives text light 15sp styling; buttons are also passed to
     * PremiumUi122.button.
     */
    private static void skin(View v, boolean action) {
        // Drop the framework shadow before restyling the row.
        PremiumUi122.noShadow(v);
        // Compares by identity with the stored drawable; a view with no entry in skins is always
        // skinned.
        if (v.getBackground() != skins.get(v) || !skins.containsKey(v)) {
            // Reapply the state drawable whenever the background was replaced.
            Drawable states = states(v.getContext(), action);
            skins.put(v, states);
            v.setBackgroundDrawable(states);
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            t.setTextColor(0xFFF5F5F7);
            t.setTextSize(15f);
            // Buttons lose their minimum sizes so that height() and the padding set by callers
            // decide their size.
            if (t instanceof Button) {
                Button b = (Button) t;
                b.setAllCaps(false);
                if (b.getMinHeight() != 0) b.setMinHeight(0);
                if (b.getMinWidth() != 0) b.setMinWidth(0);
                PremiumUi122.button(b);
            }
        }
    }
    /**
     * Only on TV: rows get a 46 dp minimum height and 12/7/10/7 dp padding, then the non-action
     * skin.
     */
    public static void category(View v) {
        if (v == null || !isTelevision(v.getContext())) return;
        v.setMinimumHeight(dp(v.getContext(), 46));
        v.setPadding(dp(v.getContext(), 12), dp(v.getContext(), 7),
                dp(v.getContext(), 10), dp(v.getContext(), 7));
        skin(v, false);
    }
    /**
     * The list takes focus itself while its rows are blocked, so D-pad keys move the selection
     * instead of focus; the MARK tag lets railIn() and route() find it.
     */
    public static void rail(ListView list) {
        if (list == null || !isTelevision(list.getContext())) return;
        list.setTag(MARK, Boolean.TRUE);
        list.setFocusable(true);
        list.setFocusableInTouchMode(true);
        list.setItemsCanFocus(false);
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The selector comes from PremiumUi122.row and is handed to Focus135.behind; list and
        // dividers become transparent.
        list.setSelector(gridSelector(list.getContext())); Focus135.behind(list); list.setBackgroundColor(0);
        list.setDivider(new android.graphics.drawable.ColorDrawable(0));
        dp(list.getContext(), 4);
        list.setDividerHeight(0);
        // The parent column is resized only when it already has a fixed positive width, so
        // match_parent or wrap_content columns stay as they are; at density 1.5 it becomes 228 px.
        if (list.getParent() instanceof View) {
            View column = (View) list.getParent();
            if (column.getLayoutParams() != null
                    && column.getLayoutParams().width > 0) {
                ViewGroup.LayoutParams p = column.getLayoutParams();
                int width = dp(list.getContext(), 152);
                if (p.width != width) {
                    p.width = width;
                    column.setLayoutParams(p);
                }
                column.setBackgroundColor(0);
            }
        }
    }
    /**
     * Styles the dialog tree through apply(); only dialogs showing both Library and Refresh
     * library (profiles), or Live categories, also get the dark window, width and dim.
     */
    public static void dialog(Dialog d) {
        if (d == null || d.getWindow() == null
                || !isTelevision(d.getContext())) return;
        try {
            View root = d.getWindow().getDecorView();
            apply(root);
            boolean profiles = hasText(root, "Library")
                    && hasText(root, "Refresh library");
            if (!profiles && !hasText(root, "Live categories")) return;
            Window w = d.getWindow();
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(BG));
            WindowManager.LayoutParams wp = w.getAttributes();
            // Keeps a 72 dp margin; on a 1920 px screen at density 2, usable is 1920 - 144 = 1776,
            // so profiles get min(1776, 1600) = 1600 and the other dialog gets 1720.
            int usable = root.getResources().getDisplayMetrics().widthPixels
                    - dp(root.getContext(), 72);
            int width = Math.min(usable, dp(root.getContext(), profiles ? 800 : 860));
            // The layout is set only when the width differs, so repeated calls cause no extra
            // relayout.
            if (wp.width != width) w.setLayout(width,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Attributes are read again after addFlags so the dim amount is written onto the
            // current parameters.
            wp = w.getAttributes();
            wp.dimAmount = 0.72f;
            w.setAttributes(wp);
        } catch (Exception ignored) {}
    }
    public static void page(Activity a) {
        if (a != null) apply(a.getWindow().getDecorView());
    }
    /**
     * The grid branch runs only while browseGrid is attached to a window and shares the source's
     * root view, so a dialog's separate tree never restyles the activity grid.
     */
    public static void apply(View source) {
        if (source == null || !isTelevision(source.getContext())) return;
        try {
            Activity a = activity(source.getContext());
            Object grid = a == null ? null : field(a, "browseGrid");
            if (grid instanceof GridView && ((GridView) grid).getWindowToken() != null
                    && ((GridView) grid).getRootView() == source.getRootView()) {
                GridView g = (GridView) grid;
                // One-time grid setup: the grid keeps focus itself, has four columns and uses 12
                // dp horizontal and 14 dp vertical spacing.
                if (!styled.containsKey(g)) {
                    styled.put(g, true);
                    g.setTag(MARK, Boolean.TRUE);
                    g.setFocusable(true);
                    g.setFocusableInTouchMode(true);
                    g.setDescendantFocusability(
                            ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    g.setSelector(gridSelector(source.getContext())); Focus135.behind(g);
                    g.setBackgroundColor(BG);
                    g.setHorizontalSpacing(dp(source.getContext(), 12));
                    g.setVerticalSpacing(dp(source.getContext(), 14));
                    g.setNumColumns(4);
                }
                // The search field is styled once; it and its parent panel are fixed at 48 dp, and
                // the panel's background is cleared.
                Object search = field(a, "titleSearchField");
                if (search instanceof EditText
                        && !styled.containsKey((EditText) search)) {
                    EditText e = (EditText) search;
                    styled.put(e, true);
                    skin(e, false);
                    e.setTextSize(14f);
                    e.setPadding(dp(e.getContext(), 12), 0,
                            dp(e.getContext(), 12), 0);
                    height(e, 48);
                    if (e.getParent() instanceof View) {
                        View search_panel = (View) e.getParent();
                        search_panel.setBackgroundColor(0);
                        height(search_panel, 48);
                    }
                }
            }
            // Panels are detected by exact texts; only the profiles layout (wrapRows) resizes
            // clickable rows to 44 dp.
            if (hasText(source, "Library")
                    && hasText(source, "Refresh library")) {
                panel(source, true);
            } else if (hasText(source, "Live categories")
                    || hasText(source, "Apply changes")) {
                panel(source, false);
            }
        } catch (Exception ignored) {}
    }
    /**
     * Sets the layout height only when layout params exist and differ, and clears any minimum
     * height that could keep the view taller.
     */
    private static void height(View v, int dp) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int h = dp(v.getContext(), dp);
        if (lp != null && lp.height != h) {
            lp.height = h;
            v.setLayoutParams(lp);
        }
        if (v.getMinimumHeight() != 0) v.setMinimumHeight(0);
    }

    /**
     * Depth-first search for a TextView whose text exactly equals wanted; case and spacing must
     * match.
     */
    private static boolean hasText(View source, String wanted) {
        if (source instanceof TextView
                && wanted.contentEquals(((TextView) source).getText())) {
            return true;
        }
        if (!(source instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) source;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (hasText(group.getChildAt(i), wanted)) return true;
        }
        return false;
    }

    /**
     * A background that is already a ColorDrawable of BG is left alone, so repeated passes do not
     * reset it.
     */
    private static void flat(View v) {
        Drawable d = v.getBackground();
        if (!(d instanceof ColorDrawable)
                || ((ColorDrawable) d).getColor() != BG) {
            v.setBackgroundColor(BG);
        }
    }

    /**
     * Recurses through the whole tree but stops at any subtree that VisibilityPolish.owns claims.
     * Non-clickable texts become headers (22sp bold) or body text, and bodies over 80 characters
     * drop to 13sp. Clickable texts are skinned, with Apply changes using the action variant, and
     * Buttons are set to 44 dp.
     */
    private static void panel(View source, boolean wrapRows) {
        if (VisibilityPolish.owns(source)) return;
        if (source instanceof TextView) {
            TextView text = (TextView) source;
            boolean action = text instanceof Button || text instanceof CompoundButton
                    || source.isClickable();
            if (!action) {
                boolean header = "Library".contentEquals(text.getText())
                        || "Live categories".contentEquals(text.getText());
                text.setTextColor(header ? 0xFFF5F5F7 : 0xFFC0B8C9);
                if (header) {
                    text.setTextSize(22f);
                    text.setTypeface(null, Typeface.BOLD);
                } else if (text.getText().length() > 80) {
                    text.setTextSize(13f);
                }
            } else {
                skin(source, "Apply changes".contentEquals(text.getText()));
                if (text instanceof Button) height(text, 44);
            }
        }
        if (source instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) source;
            // Adapter views keep their own background and are not skinned, but their current
            // children are still visited.
            boolean directScroller = source instanceof AdapterView;
            if (!directScroller) {
                flat(group);
                if (source.isClickable()) {
                    skin(source, false);
                    if (wrapRows) {
                        height(source, 44);
                        source.setPadding(dp(source.getContext(), 14), 0,
                                dp(source.getContext(), 14), 0);
                    }
                }
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                panel(group.getChildAt(i), wrapRows);
            }
        }
    }
    /**
     * Returns the first shown ListView tagged MARK in depth-first order, or null.
     */
    private static ListView railIn(View v) {
        if (v instanceof ListView && Boolean.TRUE.equals(v.getTag(MARK))
                && v.isShown()) return (ListView) v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            ListView found = railIn(g.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
    /**
     * Null, hidden or disabled views give false. On success it asks the ancestors to scroll the
     * view's full bounds onto screen at once.
     */
    private static boolean focus(View v) {
        if (v == null || !v.isShown() || !v.isEnabled()) return false;
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        boolean ok = v.requestFocus();
        if (ok) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        }
        return ok;
    }
    private static void select(AbsListView list, int position) {
        if (list instanceof GridView) ((GridView) list).setSelection(position);
        else if (list instanceof ListView) ((ListView) list).setSelection(position);
    }
    /**
     * Returns true when the key is consumed. It acts only while browseGrid is attached, shown and
     * in the same root as the source.
     */
    public static boolean route(View source, KeyEvent event) {
        if (source == null || !isTelevision(source.getContext())) return false;
        try {
            applyForRemote130(source);
            View focused = source.findFocus();
            int code = event.getKeyCode();
            Activity a = activity(source.getContext());
            Object grid = a == null ? null : field(a, "browseGrid");
            if (!(grid instanceof GridView)) return false;
            GridView g = (GridView) grid;
            if (g.getWindowToken() == null || !g.isShown()
                    || g.getRootView() != source.getRootView()) return false;
            ListView rail = railIn(source);
            // The rail is configured lazily the first time a key finds it.
            if (rail != null && !styled.containsKey(rail)) {
                styled.put(rail, true);
                rail(rail);
            }
            View search = (View) field(a, "titleSearchField");

            // Right from a view held in the activity's navigation map goes to the rail; both down
            // and up are consumed so the framework never sees only half of the pair.
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && focused != null) {
                Object nav = field(a, "navigation");
                if (nav instanceof Map && ((Map<?, ?>) nav).containsValue(focused)
                        && rail != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) focus(rail);
                    return true;
                }
            }
            // Down from the search field, or from a Button that shares its parent, goes to the
            // rail, or to the grid when there is no rail.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && focused != null
                    && (focused == search || (focused instanceof Button && search != null
                    && focused.getParent() == search.getParent()))) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    focus(rail != null ? rail : g);
                }
                return true;
            }

            // Past this point the focused view must be a MARK-tagged list; any other focus only
            // gets a pending press released.
            if (!(focused instanceof AbsListView)
                    || !Boolean.TRUE.equals(focused.getTag(MARK))) {
                // Release a press that began on a list but ends elsewhere.
                if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
                        && event.getAction() == KeyEvent.ACTION_UP
                        && source.getTag(PRESS) != null) {
                    Object state = source.getTag(PRESS);
                    if (state instanceof Press) ((Press) state).view.setPressed(false);
                    source.setTag(PRESS, null);
                    return true;
                }
                return false;
            }
            AbsListView list = (AbsListView) focused;
            // Let the grid run its private input hook on key down.
            if (focused == g && event.getAction() == KeyEvent.ACTION_DOWN) {
                try {
                    Method input = focused.getClass().getDeclaredMethod("input");
                    input.setAccessible(true);
                    input.invoke(focused);
                } catch (Exception ignored) {}
            }
            int count = list.getCount();
            // An unselected list reports -1, which is treated as position 0.
            int selected = Math.max(0, list.getSelectedItemPosition());
            boolean activation = (code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER)
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (!activation) {
                // DPAD_UP through DPAD_RIGHT are the four consecutive key codes 19 to 22.
                if (code >= KeyEvent.KEYCODE_DPAD_UP
                        && code <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Moving cancels any pending press.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    source.setTag(PRESS, null);
                    focused.setPressed(false);

                    // Move between search field, rail and grid before stepping inside the list.
                    Activity nav_activity = a;
                    GridView nav_grid = nav_activity == null ? null
                            : (GridView) field(nav_activity, "browseGrid");
                    View nav_search = nav_activity == null ? null
                            : (View) field(nav_activity, "titleSearchField");
                    ListView nav_rail = railIn(source);
                    // The grid's column count is at least 1; a rail counts as a single column.
                    int columns = list instanceof GridView
                            ? Math.max(1, ((GridView) list).getNumColumns()) : 1;
                    // Left from the first column leaves the grid; with 4 columns, position 8 gives
                    // 8 % 4 = 0, so focus goes to the rail.
                    if (code == KeyEvent.KEYCODE_DPAD_LEFT
                            && list instanceof GridView && selected % columns == 0) {
                        focus(nav_rail);
                        return true;
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_RIGHT && list == nav_rail) {
                        if (nav_grid != null && nav_grid.getCount() > 0) focus(nav_grid);
                        return true;
                    }
                    // Up from the top row goes to the search field; for a rail, columns is 1, so
                    // only position 0 goes up.
                    if (code == KeyEvent.KEYCODE_DPAD_UP && selected < columns) {
                        focus(nav_search);
                        return true;
                    }
                    // Left from the rail hands focus to whatever the framework's focus search
                    // finds on the left.
                    if (code == KeyEvent.KEYCODE_DPAD_LEFT && list == nav_rail) {
                        View further = focused.focusSearch(View.FOCUS_LEFT);
                        if (further != focused) focus(further);
                        return true;
                    }

                    // Otherwise RemotePolicy117.step picks the target; a negative or unchanged
                    // result keeps the selection, but the key is still consumed.
                    int next = RemotePolicy117.step(selected, count, columns, code);
                    if (next >= 0 && next != selected) select(list, next);
                    return true;
                }
                return false;
            }
            // The first down snapshots the press; repeats matter only for a long press, which
            // calls performLongClick when RemotePolicy117 accepts and the adapter and record still
            // match, and held keeps the result.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    source.setTag(PRESS, new Press(focused, selected, event.getDownTime()));
                    focused.setPressed(true);
                } else if (event.isLongPress()) {
                    Object state = source.getTag(PRESS);
                    if (state instanceof Press) {
                        Press p = (Press) state;
                        View selectedView = list.getSelectedView();
                        if (RemotePolicy117.activate(p.view, focused, p.position, selected,
                                p.time, event.getDownTime(), event.isCanceled(), p.held)
                                && p.adapter == list.getAdapter()
                                && RemotePolicy117.sameRecord(p.record, list.getItemAtPosition(selected))
                                && selectedView != null && selectedView.isLongClickable()) {
                            p.held = selectedView.performLongClick();
                        }
                    }
                }
                return true;
            }
            // Up always clears the tag and the pressed state before deciding, so a rejected
            // release leaves no stale press.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Object state = source.getTag(PRESS);
                source.setTag(PRESS, null);
                focused.setPressed(false);
                if (state instanceof Press) {
                    Press p = (Press) state;
                    // Open the item only if it is still the one pressed on DOWN.
                    if (p.adapter == list.getAdapter() && selected < count
                            && RemotePolicy117.sameRecord(p.record, list.getItemAtPosition(selected))
                            && p.item == list.getItemIdAtPosition(selected)
                            && RemotePolicy117.activate(p.view, focused, p.position, selected,
                            p.time, event.getDownTime(), event.isCanceled(), p.held)
                            && selected < count) {
                        View selectedView = list.getSelectedView();
                        if (selectedView != null) {
                            list.performItemClick(selectedView, selected, list.getItemIdAtPosition(selected));
                        }
                    }
                }
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
    /**
     * Runs apply() at most once per 250 ms per source, with the last time kept in a tag; keys at
     * 0, 100 and 300 ms apply at 0 and 300.
     */
    private static void applyForRemote130(View source) {
        Object at = source.getTag(R.id.ory_premium_hidden_state);
        if (at instanceof Long
                && SystemClock.uptimeMillis() - ((Long) at).longValue() < 250L) {
            return;
        }
        source.setTag(R.id.ory_premium_hidden_state,
                Long.valueOf(SystemClock.uptimeMillis()));
        apply(source);
    }
    private static Drawable gridSelector(Context c) {
        return PremiumUi122.row(c, true);
    }
    private static Drawable states(Context c, boolean action) {
        return CrispPalette121.surface(c, action);
    }
    /**
     * Snapshot taken at key down; record and item fall back to null and Long.MIN_VALUE when the
     * position is outside 0 to count - 1.
     */
    private static class Press {
        View view;
        int position;
        long time;
        boolean held;
        Object adapter, record;
        long item;
        Press(View v, int p, long t) {
            view = v; position = p; time = t;
            // Casts without a check; route() builds a Press only after it has confirmed that the
            // focused view is an AbsListView.
            AbsListView l = (AbsListView) v;
            adapter = l.getAdapter();
            record = p >= 0 && p < l.getCount() ? l.getItemAtPosition(p) : null;
            item = p >= 0 && p < l.getCount() ? l.getItemIdAtPosition(p) : Long.MIN_VALUE;
        }
    }
}
