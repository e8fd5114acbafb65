/*
 * Keeps the loading text on the Channels page current while that page is showing. A pre-draw
 * listener on the decor view calls update, which reads the page object through reflection, asks
 * LiveLoadingRules whether channels or guides are still loading, and rewrites the list's empty
 * view, the status line and each channel row's now text and description where they differ. While
 * either is loading, update keeps one 120 ms delayed repeat of itself posted and cancels it once
 * loading stops.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collection;

final class UkLiveLoading implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener, Runnable {
    /**
     * View-tag key on the decor view that limits installation to one instance per decor.
     */
    private static final int KEY = 2131721489;
    private final Activity host;
    private final View root;
    /**
     * Looked up through reflection on the first pass and then reused.
     */
    private Method pageMethod;
    private boolean observing;
    /**
     * True while a delayed run is queued, so at most one is pending at a time.
     */
    private boolean posted;

    private UkLiveLoading(Activity activity, View decor) {
        host = activity;
        root = decor;
    }

    static void install(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getTag(KEY) != null) return;
        UkLiveLoading loading = new UkLiveLoading(activity, root);
        root.setTag(KEY, loading);
        root.addOnAttachStateChangeListener(loading);
        if (root.isAttachedToWindow()) loading.observe();
    }

    private void observe() {
        if (observing || !root.getViewTreeObserver().isAlive()) return;
        root.getViewTreeObserver().addOnPreDrawListener(this);
        observing = true;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observe();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (observing && root.getViewTreeObserver().isAlive())
            root.getViewTreeObserver().removeOnPreDrawListener(this);
        observing = false;
        root.removeCallbacks(this);
        posted = false;
    }

    @Override
    public boolean onPreDraw() {
        // Returning false cancels this frame's draw when any text changed, so it is redone with
        // the new text.
        return !update();
    }

    @Override
    public void run() {
        posted = false;
        // invalidate schedules a redraw, which calls update again through onPreDraw.
        if (update()) root.invalidate();
    }

    private boolean text(TextView view, String label) {
        // Unchanged text is not set again and does not count as dirty, so identical passes cause
        // no redraw loop.
        if (label.contentEquals(view.getText())) return false;
        view.setText(label);
        return true;
    }

    private boolean update() {
        boolean active = false;
        boolean dirty = false;
        try {
            // Each early return leaves active false, so the finally block cancels any queued
            // repeat.
            if (!root.isAttachedToWindow() || host.isFinishing() || host.isDestroyed()
                    || !"Channels".equals(StudioShell.readField(host, "page"))) return false;
            if (pageMethod == null) {
                pageMethod = Class.forName("tv.ralnenix.client.PremiumUkLive").getDeclaredMethod("page", Activity.class);
                pageMethod.setAccessible(true);
            }
            Object page = pageMethod.invoke(null, host);
            // A page whose active field is null or false counts as inactive.
            if (page == null || Boolean.TRUE.equals(StudioShell.readField(page, "destroyed"))
                    || !Boolean.TRUE.equals(StudioShell.readField(page, "active"))) return false;
            ListView list = (ListView) StudioShell.readField(page, "list");
            if (list == null || !list.isAttachedToWindow()
                    || !((View) StudioShell.readField(page, "library")).isShown()) return false;

            TextView status = (TextView) StudioShell.readField(page, "status");
            String state = status.getText().toString();
            Collection<?> catalogue = (Collection<?>) StudioShell.readField(page, "catalogue");
            boolean channels = LiveLoadingRules.channelPending(
                    Boolean.TRUE.equals(StudioShell.readField(page, "restored")), catalogue.size(), state);
            boolean guides = Boolean.TRUE.equals(StudioShell.readField(page, "guideLoading"));
            active = channels || guides;

            View empty = list.getEmptyView();
            if (empty instanceof TextView)
                dirty |= text((TextView) empty, LiveLoadingRules.empty(channels, state));
            // The status line is replaced only while channels are still pending.
            if (channels) dirty |= text(status, "Loading channels\u2026");

            for (int index = 0; index < list.getChildCount(); index++) {
                View row = list.getChildAt(index);
                // The class name is compared exactly, so subclasses of ChannelRow are skipped as
                // well.
                if (!row.getClass().getName().equals("tv.ralnenix.client.UkLivePage$ChannelRow")) continue;
                TextView now = (TextView) StudioShell.readField(row, "now");
                String nowText = now.getText().toString();
                String loaded = LiveLoadingRules.guide(nowText, guides);
                if (nowText.equals(loaded)) continue;
                dirty |= text(now, loaded);
                CharSequence description = row.getContentDescription();
                // An empty old value is skipped because String.replace with an empty target would
                // insert the new text between every character.
                if (description != null && !nowText.isEmpty())
                    row.setContentDescription(description.toString().replace(nowText, loaded));
            }
        } catch (Exception ignored) {
            // Page state could not be read; this pass is skipped.
        } finally {
            // Runs after early returns and exceptions alike; if active was set before a later
            // failure, the repeat is still kept queued.
            if (active && !posted) {
                posted = true;
                // Example: while guides are loading, update runs about every 120 ms even when
                // nothing else causes a draw.
                root.postDelayed(this, 120);
            } else if (!active && posted) {
                root.removeCallbacks(this);
                posted = false;
            }
        }
        return dirty;
    }
}
