/*
 * Drives D-pad focus for a screen made of a sidebar (a search field and quick buttons), a ListView
 * whose rows hold a title and an edit button, and an apply/cancel footer. install() attaches one
 * controller to the list through a view tag, and puts the same tag on the sidebar, footer and row
 * views so that owns() can tell whether focus sits in a managed area. bind() hooks each row the
 * adapter produces. position and editing hold the last row and column used, so moving back from
 * the sidebar or footer returns to it through country(). country() scrolls when that row is not
 * fully visible and finishes on the next pre-draw; navigation drops stale pending moves.
 */
package tv.ralnenix.premium;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public final class VisibilityRemote {
    /**
     * Tag key that marks every view this controller manages and stores the controller on the list.
     */
    private static final int KEY = 0x7f0f7e31;
    private final ListView list;
    private final EditText search;
    private final Button[] quick;
    private View apply;
    private View cancel;
    /**
     * Adapter position of the row last focused or navigated from.
     */
    private int position;
    /**
     * True when the edit button column was last used, false for the title column.
     */
    private boolean editing;
    /**
     * Counter raised on every focus attempt; country() compares it against a saved ticket.
     */
    private int navigation;

    private VisibilityRemote(ListView list, EditText search, Button[] quick) {
        this.list = list;
        this.search = search;
        this.quick = quick;
    }

    /**
     * Reuses the controller already stored on the list, so repeated calls do not stack listeners;
     * apply and cancel are replaced on every call.
     */
    public static void install(ListView list, EditText search, Button[] quick, View apply, View cancel) {
        VisibilityRemote remote = (VisibilityRemote) list.getTag(KEY);
        if (remote == null) {
            remote = new VisibilityRemote(list, search, quick);
            list.setTag(KEY, remote);
            // Lets the title and button inside a row take focus instead of the list selecting
            // whole rows.
            list.setItemsCanFocus(true);
            list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            remote.sidebar();
        }
        remote.apply = apply;
        remote.cancel = cancel;
        remote.footer(apply);
        remote.footer(cancel);
        // Re-hooks rows already on screen so their edit button's right-focus target points at the
        // current apply view.
        for (int i = 0; i < list.getChildCount(); i++) remote.row(list.getChildAt(i));
    }

    /**
     * Meant for the adapter's row creation; it does nothing until install() has tagged the parent
     * list.
     */
    public static void bind(View row, ViewGroup parent) {
        if (parent instanceof ListView) {
            Object owner = parent.getTag(KEY);
            if (owner instanceof VisibilityRemote) ((VisibilityRemote) owner).row(row);
        }
    }

    /**
     * The nextFocus*Id links below need real ids, so one is generated only for views that lack
     * one.
     */
    private static void id(View view) {
        if (view != null && view.getId() == View.NO_ID) view.setId(View.generateViewId());
    }

    /**
     * Bumps navigation even when focus fails, which still cancels any pending country() request;
     * returns false for null, hidden or disabled views.
     */
    private boolean focus(View view) {
        navigation++;
        return view != null && view.isShown() && view.isEnabled() && view.requestFocus();
    }

    /**
     * True only for arrow keys whose focused view, or an ancestor up to root, carries the
     * controller tag.
     */
    public static boolean owns(View root, KeyEvent event) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
                && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        View view = root.findFocus();
        while (view != null) {
            if (view.getTag(KEY) instanceof VisibilityRemote) return true;
            // Stops at root or when the parent is not a View, such as the window's top-level
            // parent.
            if (view == root || !(view.getParent() instanceof View)) break;
            view = (View) view.getParent();
        }
        return false;
    }

    private void sidebar() {
        search.setTag(KEY, this);
        for (Button button : quick) button.setTag(KEY, this);
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int key, KeyEvent event) {
                // Right arrow leaves the search field only with the cursor at the end of the text;
                // elsewhere it moves the cursor.
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT && search.getSelectionStart() == search.length()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        country(position, editing);
                    }
                    // Consumes both key down and key up so default focus search does not also run.
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < quick.length; i++) {
            final int index = i;
            quick[i].setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View view, int key, KeyEvent event) {
                    if (key != KeyEvent.KEYCODE_DPAD_RIGHT && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                    // Down is left to default handling except on the last quick button, which
                    // jumps to apply; with three buttons only index 2 takes it.
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN && index + 1 < quick.length) return false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) country(position, editing);
                        else focus(apply);
                    }
                    return true;
                }
            });
        }
    }

    private void footer(View view) {
        if (view == null) return;
        id(view);
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        view.setNextFocusUpId(list.getId());
        // Left and right links are set only once both footer views are known.
        if (apply != null && cancel != null) {
            id(apply);
            id(cancel);
            view.setNextFocusLeftId(apply.getId());
            view.setNextFocusRightId(cancel.getId());
        }
        // Ids above are refreshed on every install, but the key listener is added only once per
        // view.
        if (view.getTag(KEY) == this) return;
        view.setTag(KEY, this);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View current, int key, KeyEvent event) {
                if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_LEFT
                        && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Up returns to the remembered row and column; left goes to apply, right to
                    // cancel.
                    if (key == KeyEvent.KEYCODE_DPAD_UP) country(position, editing);
                    else focus(key == KeyEvent.KEYCODE_DPAD_RIGHT ? cancel : apply);
                }
                return true;
            }
        });
    }

    private void row(View view) {
        // Only a LinearLayout with exactly a TextView then a Button counts as a row; anything else
        // is left alone.
        if (!(view instanceof LinearLayout)) return;
        final LinearLayout row = (LinearLayout) view;
        if (row.getChildCount() != 2) return;
        final View title = row.getChildAt(0);
        final View edit = row.getChildAt(1);
        if (!(title instanceof TextView) || !(edit instanceof Button)) return;

        // The row itself stays unfocusable so focus lands on its two children.
        row.setFocusable(false);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        title.setFocusable(true);
        edit.setFocusable(true);
        title.setFocusableInTouchMode(false);
        edit.setFocusableInTouchMode(false);
        id(title);
        id(edit);
        title.setNextFocusRightId(edit.getId());
        edit.setNextFocusLeftId(title.getId());
        if (apply != null) edit.setNextFocusRightId(apply.getId());
        // Listeners are added once per row view; recycled rows stay correct because they look up
        // their position when the event arrives.
        if (row.getTag(KEY) == this) return;
        row.setTag(KEY, this);

        for (int i = 0; i < 2; i++) {
            final boolean column = i == 1;
            View target = i == 0 ? title : edit;
            target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean focused) {
                    if (focused) {
                        int current = list.getPositionForView(row);
                        // getPositionForView gives a negative value when the row is no longer a
                        // list child, and the saved state is then kept.
                        if (current >= 0) {
                            position = current;
                            editing = column;
                        }
                    }
                }
            });
            target.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View view, int key, KeyEvent event) {
                    if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
                            && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int current = list.getPositionForView(row);
                        // Arrow keys are still consumed for a detached row, so focus does not jump
                        // unexpectedly.
                        if (current < 0) return true;
                        position = current;
                        editing = column;
                        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) focus(column ? apply : edit);
                        else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                            // Left from the title goes to the last quick button, or to search when
                            // there are none.
                            focus(column ? title : (quick.length == 0 ? search : quick[quick.length - 1]));
                        } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                            if (current == 0) focus(search);
                            else country(current - 1, column);
                        } else {
                            int next = current + 1;
                            // Down from the last row moves to the footer instead of wrapping.
                            if (next >= list.getCount()) focus(apply);
                            else country(next, column);
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void country(final int requested, final boolean column) {
        if (list.getCount() == 0) { focus(search); return; }
        // Clamps into range: with 5 rows, 7 becomes 4 and -1 becomes 0.
        final int target = Math.max(0, Math.min(requested, list.getCount() - 1));
        // Turns the adapter position into a child index: first visible 10 and target 12 give child
        // 2.
        int visible = target - list.getFirstVisiblePosition();
        View owner = visible >= 0 && visible < list.getChildCount() ? list.getChildAt(visible) : null;
        // Focuses directly only when the row lies fully inside the padded area; a partly hidden
        // row is scrolled first.
        if (owner instanceof LinearLayout && owner.getBottom() <= list.getHeight() - list.getPaddingBottom()
                && owner.getTop() >= list.getPaddingTop()) {
            focus(((LinearLayout) owner).getChildAt(column ? 1 : 0));
            return;
        }
        // Any later focus move bumps navigation, which cancels this pending request.
        final int ticket = ++navigation;
        // Registered before scrolling so it runs on the draw after the layout the scroll triggers.
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // One-shot listener: removed on its first call.
                if (list.getViewTreeObserver().isAlive()) list.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning true lets the frame draw even when the request is stale or the list
                // has been detached.
                if (ticket != navigation || !list.isAttachedToWindow()) return true;
                int visible = target - list.getFirstVisiblePosition();
                if (visible >= 0 && visible < list.getChildCount()) {
                    View child = list.getChildAt(visible);
                    if (child instanceof LinearLayout) focus(((LinearLayout) child).getChildAt(column ? 1 : 0));
                }
                return true;
            }
        });
        // Puts the target row at the top padding, so it is fully visible when the listener runs.
        list.setSelectionFromTop(target, list.getPaddingTop());
    }
}
