/*
 * Shows or removes an indeterminate progress line at index 0 of the activity's "content"
 * LinearLayout. It decides by reading the activity's private fields by name. When update first
 * adds the line, it starts a Watch that calls update again every 250 ms while the line stays
 * attached. Once active turns false, update removes the line, which ends the loop. Any exception
 * also removes the line.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.Future;

/**
 * Shows a thin progress line at the top of the Activity content while a
 * background library import is running.
 */
public final class LibraryBar161 {
    /**
     * The tag is how update finds an existing line, and how Watch checks that its own view is
     * still the one in use.
     */
    static final String TAG = "library-progress-line161";

    /**
     * getDeclaredField searches only the runtime class, so a field declared in a superclass throws
     * NoSuchFieldException, which callers treat as failure.
     */
    static Object get(Object o, String n) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Every condition must hold: the activity is not finishing, backgroundRefreshing and busy are
     * Boolean TRUE (null counts as false), refreshingOwner is set, and providerTask is a Future
     * that is neither cancelled nor done.
     */
    static boolean active(Activity a) throws Exception {
        if (a.isFinishing() || !Boolean.TRUE.equals(get(a, "backgroundRefreshing"))
                || !Boolean.TRUE.equals(get(a, "busy"))
                || get(a, "refreshingOwner") == null) return false;
        Object task = get(a, "providerTask");
        return task instanceof Future && !((Future<?>) task).isCancelled()
                && !((Future<?>) task).isDone();
    }

    public static void update(Activity a) {
        LinearLayout content = null;
        View bar = null;
        try {
            content = (LinearLayout) get(a, "content");
            if (content == null) return;
            bar = content.findViewWithTag(TAG);
            if (!active(a)) {
                // No background refresh running: drop the line.
                remove(content, bar);
                return;
            }
            ProgressBar line;
            // An existing tagged bar is reused, so repeated update calls never add a second line
            // or a second Watch.
            if (bar instanceof ProgressBar) line = (ProgressBar) bar;
            else {
                line = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
                line.setTag(TAG); line.setIndeterminate(true);
                line.setFocusable(false); line.setClickable(false);
                if (line.getIndeterminateDrawable() != null)
                    line.getIndeterminateDrawable().setColorFilter(
                            0xffaeb4be, android.graphics.PorterDuff.Mode.SRC_IN);
                float d = a.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(2, Math.round(3f * d)));
                p.topMargin = Math.round(2f * d);
                p.bottomMargin = Math.round(8f * d);
                // Place the line at the top of the content.
                content.addView(line, 0, p);
                line.postDelayed(new Watch(a, line), 250);
            }
            // The accessibility text is refreshed on every call from the current cachePhase.
            Object phase = get(a, "cachePhase");
            line.setContentDescription(phase == null ? "Updating library"
                    : String.valueOf(phase));
        } catch (Exception ignored) {
            // Status-only UI: on any failure just remove the line.
            remove(content, bar);
        }
    }

    /**
     * The view is removed only if it is a direct child of c; null arguments are ignored.
     */
    static void remove(LinearLayout c, View b) {
        if (c != null && b != null && b.getParent() == c) c.removeView(b);
    }

    static final class Watch implements Runnable {
        final WeakReference<Activity> activity; final WeakReference<View> view;
        Watch(Activity activity, View progress) {
            this.activity = new WeakReference<Activity>(activity);
            view = new WeakReference<View>(progress);
        }
        @Override public void run() {
            Activity activity = this.activity.get(); View progress = view.get();
            // The loop stops once the line has been detached, for example after update removed it.
            if (activity == null || progress == null || progress.getParent() == null) return;
            try {
                LinearLayout content = (LinearLayout) get(activity, "content");
                // If content was replaced or another view now holds the tag, this line is an
                // orphan; it removes itself and stops polling.
                if (content == null || progress.getParent() != content
                        || content.findViewWithTag(TAG) != progress) {
                    if (progress.getParent() instanceof LinearLayout)
                        ((LinearLayout) progress.getParent()).removeView(progress);
                    return;
                }
                update(activity);
                // update may have just removed the line, so the next poll is posted only while it
                // is still attached.
                if (progress.getParent() == content)
                    progress.postDelayed(this, 250);
            } catch (Exception ignored) {
                if (progress.getParent() instanceof LinearLayout)
                    ((LinearLayout) progress.getParent()).removeView(progress);
            }
        }
    }
}
