/*
 * Saves which view had focus and the scroll offsets of every ScrollView and HorizontalScrollView
 * under an activity's content, then reapplies them after the content is rebuilt. capture() stores
 * a State per activity. restore() listens to layout passes until the focus target exists and
 * scroll content is tall enough, then focuses, scrolls and drops the State. A State is honoured
 * for about two seconds. cancel() or a newer capture() replaces it, which makes older restore
 * listeners stop.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Captures and restores focus and scroll positions of an activity's content. */
public final class FireFocus {
    /**
     * Weak keys mean a pending state does not keep a destroyed activity reachable.
     */
    private static final Map<Activity, State> pending = new WeakHashMap<>();

    /**
     * key identifies the focused view. scroll holds one [x, y] pair per scroll container in tree
     * order. until is an elapsedRealtime deadline.
     */
    private static final class State { String key; List<int[]> scroll = new ArrayList<>(); long until; }

    /**
     * Identity comes from a non-empty content description, then TextView text, then fixed tags for
     * grids and lists. The d: and t: prefixes keep description and text matches apart. Any other
     * view yields null, so its focus is not restored.
     */
    private static String key(View v) {
        CharSequence description = v.getContentDescription();
        if (description != null && description.length() > 0) return "d:" + description;
        if (v instanceof TextView) return "t:" + ((TextView) v).getText();
        if (v instanceof GridView) return "grid";
        if (v instanceof ListView) return "list";
        return null;
    }

    /**
     * Depth-first pre-order. restore() pairs saved offsets with containers by index, so the
     * rebuilt tree must yield containers in the same order.
     */
    private static void collect(View v, List<View> out) {
        if (v instanceof ScrollView || v instanceof HorizontalScrollView) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static void capture(Activity a, View content) {
        State s = new State();
        View f = a.getCurrentFocus(); s.key = f == null ? null : key(f);
        List<View> scrolls = new ArrayList<>(); collect(content, scrolls);
        for (View v : scrolls) s.scroll.add(new int[]{v.getScrollX(), v.getScrollY()});
        s.until = SystemClock.elapsedRealtime() + 2000; pending.put(a, s);
    }

    /**
     * Returns the first focusable view in pre-order whose key equals wanted. A null key finds
     * nothing.
     */
    private static View find(View v, String wanted) {
        if (wanted == null) {
            return null;
        }
        if (v.isFocusable() && wanted.equals(key(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), wanted);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public static void cancel(Activity a) { pending.remove(a); }

    public static void restore(Activity a, View content) {
        State s = pending.get(a); if (s == null) return;
        ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Stops for good if the activity is finishing, if cancel or a newer capture
                // replaced this state, or if the deadline has passed.
                if (a.isFinishing() || pending.get(a) != s || SystemClock.elapsedRealtime() > s.until) { remove(); return; }
                List<View> scrolls = new ArrayList<>(); collect(content, scrolls);
                // Searches the whole window decor, not only content, for the focus target.
                View match = find(a.getWindow().getDecorView(), s.key);
                boolean ready = s.key == null || match != null;
                for (int i = 0; i < scrolls.size() && i < s.scroll.size(); i++) {
                    View v = scrolls.get(i); int[] xy = s.scroll.get(i);
                    if (v instanceof ScrollView && ((ScrollView) v).getChildCount() > 0) {
                        ScrollView sv = (ScrollView) v;
                        // A ScrollView is not ready while its scroll range (child height minus
                        // padded viewport) is below the saved Y. For example, a 1200 child in an
                        // 800 viewport with saved Y 500 has a range of 400, so restore waits for
                        // another layout.
                        if (sv.getChildAt(0).getHeight() - (sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom()) < xy[1]) ready = false;
                    }
                }
                if (ready) {
                    if (match != null) match.requestFocus();
                    for (int i = 0; i < scrolls.size() && i < s.scroll.size(); i++) {
                        int[] xy = s.scroll.get(i); scrolls.get(i).scrollTo(xy[0], xy[1]);
                    }
                    remove();
                }
            }
            private void remove() {
                if (content.getViewTreeObserver().isAlive()) content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (pending.get(a) == s) pending.remove(a);
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(l);
        // The delayed call tries once even if no layout pass happens. The 2100 ms task removes the
        // listener and state after the deadline, in case no further layout fires.
        content.postDelayed(new Runnable() { @Override public void run() { l.onGlobalLayout(); } }, 32);
        content.postDelayed(new Runnable() { @Override public void run() {
            if (content.getViewTreeObserver().isAlive()) content.getViewTreeObserver().removeGlobalOnLayoutListener(l);
            if (pending.get(a) == s) pending.remove(a);
        }}, 2100);
    }
}
