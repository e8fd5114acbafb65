/*
 * Saves and restores a browsing activity's list or scroll position around a playback visit,
 * reading private fields by reflection. capture stores a State only when returningFromPlayback is
 * set. restore consumes that State once, checks that the page, provider and group or title are
 * unchanged, and applies the position on the next pre-draw within 2 seconds. Any reflection or
 * cast failure silently skips the save or restore.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.WeakHashMap;

/** Keeps Channels/Movies/Series position through the current player. */
public final class PlaybackReturn131 {
    /**
     * Keyed weakly by activity, so entries vanish with the activity. State keeps provider, title
     * and row references weak for the same reason.
     */
    private static final WeakHashMap<Activity, State> saved = new WeakHashMap<>();

    /**
     * live selects the ListView branch (first, top, selected, selectedTop, count) or the
     * ScrollView branch (x, y).
     */
    static final class State {
        boolean live, tv; String page, group; WeakReference<Object> owner, title, rows;
        int first, top, selected, selectedTop, count, x, y; boolean focused;
    }

    static Object field(Object value, String name) throws Exception {
        Field f = value.getClass().getDeclaredField(name); f.setAccessible(true);
        return f.get(value);
    }
    /**
     * Reads a static field of Session, such as provider or channels.
     */
    static Object session(String name) throws Exception {
        Field f = Class.forName("tv.ralnenix.client.Session").getDeclaredField(name);
        f.setAccessible(true); return f.get(null);
    }
    static Object provider() throws Exception { return session("provider"); }
    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean same(Object left, Object right) { return left == right || left != null && left.equals(right); }

    /**
     * Stale state is removed first, so an early return or exception leaves nothing to restore. A
     * Channels list with no laid-out children saves nothing.
     */
    public static void capture(Activity activity) {
        saved.remove(activity);
        try {
            if (!(Boolean) field(activity, "returningFromPlayback")) return;
            State state = new State();
            state.page = (String) field(activity, "page"); state.owner = new WeakReference<>(provider());
            state.tv = (Boolean) field(activity, "television");
            if ("Channels".equals(state.page)) {
                ListView list = (ListView) field(activity, "liveList");
                if (list == null || list.getChildCount() == 0) return;
                state.live = true; state.group = (String) field(activity, "liveGroup");
                state.rows = new WeakReference<>(session("channels"));
                state.count = ((List<?>) field(activity, "liveRows")).size();
                state.first = list.getFirstVisiblePosition(); state.selected = list.getSelectedItemPosition();
                // The first visible row's offset is kept. selectedTop falls back to it when no row
                // view is selected.
                state.top = list.getChildAt(0).getTop(); state.focused = list.hasFocus();
                View selected = list.getSelectedView(); state.selectedTop = selected == null ? state.top : selected.getTop();
            } else if ("Movies".equals(state.page) || "Series".equals(state.page)) {
                Object title = field(activity, "demandTitle");
                ScrollView scroll = (ScrollView) field(activity, "pageScroll");
                if (title == null || scroll == null) return;
                state.title = new WeakReference<>(title); state.x = scroll.getScrollX(); state.y = scroll.getScrollY();
            } else return;
            saved.put(activity, state);
        } catch (Exception ignored) {}
    }

    /**
     * Fails if the activity is finishing or destroyed, the page changed, or the provider is no
     * longer the same object. The live check compares the group by equals, while Movies and Series
     * need the identical title object.
     */
    static boolean valid(Activity activity, State state) throws Exception {
        if (activity.isFinishing() || Boolean.TRUE.equals(activity.getClass().getMethod("isDestroyed").invoke(activity))
            || !same(state.page, field(activity, "page")) || state.owner.get() != provider()) return false;
        return state.live ? same(state.group, field(activity, "liveGroup"))
            : state.title.get() != null && state.title.get() == field(activity, "demandTitle");
    }

    public static void restore(Activity activity) {
        State state = saved.remove(activity); if (state == null) return;
        try {
            if (!valid(activity, state)) return;
            View target = (View) field(activity, state.live ? "liveList" : "pageScroll");
            if (target == null) return;
            // The restore is abandoned if the first pre-draw comes more than 2 seconds later.
            long deadline = System.nanoTime() + 2_000_000_000L;
            target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // Unregisters on the first callback, so the restore is attempted only once.
                    // Returning true never blocks the frame.
                    if (target.getViewTreeObserver().isAlive()) target.getViewTreeObserver().removeOnPreDrawListener(this);
                    try {
                        // Rechecked at draw time, because the page or view may have changed since
                        // scheduling.
                        if (System.nanoTime() > deadline || !valid(activity, state)
                            || field(activity, state.live ? "liveList" : "pageScroll") != target) return true;
                        if (state.live) {
                            ListView list = (ListView) target;
                            // On TV with a selected row, that row is restored at its own offset.
                            // Otherwise the first visible row is used. Example: selected 12 at 40
                            // px calls setSelectionFromTop(12, 40).
                            int count = list.getCount(), pos = state.tv && state.selected >= 0 ? state.selected : state.first;
                            int top = state.tv && state.selected >= 0 ? state.selectedTop : state.top;
                            Object rows = field(activity, "liveRows"); Object sessionRows = state.rows.get();
                            // The session channel list must be the same object with the same row
                            // count, so the saved index still points to the same channel.
                            if (sessionRows == null || sessionRows != session("channels")
                                || !(rows instanceof List) || state.count != ((List<?>) rows).size()
                                || pos < 0 || pos >= count) return true;
                            list.setSelectionFromTop(pos, top);
                            // Focus is reclaimed only if the list had it and the window is
                            // focused.
                            if (state.tv && state.focused && activity.hasWindowFocus()) list.requestFocus();
                        } else ((ScrollView) target).scrollTo(state.x, state.y);
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }
}
