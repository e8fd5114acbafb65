/*
 * Keeps up to four saved navigation states in a process-wide map keyed by random tokens, so an
 * activity's saved Bundle carries only a token and not the state itself. save stores a copy
 * together with a snapshot of the current Session objects. restore returns a copy only while those
 * same objects, compared by identity, are still in Session and the page name is accepted. focus,
 * used separately, posts a focus request that is dropped if the activity, session or content
 * changed before it runs.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class TvRestoreState {
    /**
     * Key under which the token, not the state, is written into the destination bundle.
     */
    private static final String KEY = "rivaltv.tv.navigation.token";
    /**
     * Insertion-ordered, so the first key in iteration is always the oldest entry and is the one
     * evicted.
     */
    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Allowed page names; any other value, null included, makes save do nothing and restore return
     * null.
     */
    static boolean page(String value) { return "Library".equals(value) || "Channels".equals(value) || "Saved".equals(value) || "Movies".equals(value) || "Series".equals(value) || "Settings".equals(value) || "Provider".equals(value) || "Import".equals(value) || "About".equals(value); }
    public static synchronized void save(Bundle destination, Bundle value) {
        // Nothing is stored without a provider, since an entry made without one could never pass
        // valid().
        if (destination == null || value == null || Session.provider == null || !page(value.getString("page"))) return;
        String token = UUID.randomUUID().toString();
        entries.put(token, new Entry(value));
        while (entries.size() > 4) entries.remove(entries.keySet().iterator().next());
        destination.putString(KEY, token);
    }
    public static synchronized Bundle restore(Bundle source) {
        if (source == null) return null;
        // A bundle without the key gives a null lookup, which matches no entry.
        Entry entry = entries.get(source.getString(KEY));
        if (entry == null || !entry.valid() || !page(entry.state.getString("page"))) return null;
        // Returns a copy so callers can change it without altering the stored entry.
        Bundle restored = new Bundle(entry.state);
        String[] numbers = new String[] { "livePosition", "homeScrollY", "titlePosition" };
        // Negative positions are clamped to 0; absent keys read as 0 through getInt's default and
        // are written back as 0.
        for (String numberName : numbers) restored.putInt(numberName, Math.max(0, restored.getInt(numberName)));
        return restored;
    }
    public static void focus(final Activity activity, final LinearLayout content, final String page, final View fallback) {
        if (content == null) return;
        // Library maps to home-focus, Channels or Saved to channel-focus, and every other page,
        // null included, to demand-focus.
        final String tag = "Library".equals(page) ? "home-focus" : "Channels".equals(page) || "Saved".equals(page) ? "channel-focus" : "demand-focus";
        final View target = content.findViewWithTag(tag);
        // The first child is recorded now so the posted task can tell whether the content was
        // rebuilt before it ran.
        final View anchor = content.getChildCount() == 0 ? null : content.getChildAt(0);
        // An empty entry used only as a snapshot of Session; if its valid() fails when the task
        // runs, the session changed and no focus is requested.
        final Entry identity = new Entry(new Bundle());
        content.post(new Runnable() { @Override public void run() {
            if (activity.isFinishing() || activity.isDestroyed() || !identity.valid() || content.getWindowToken() == null) return;
            if ((content.getChildCount() == 0 ? null : content.getChildAt(0)) != anchor) return;
            // The tagged target must still be shown and in the same view tree; the fallback is
            // tried only when no tagged view was found at all.
            if (target != null && target.isShown() && target.getParent() != null && target.getRootView() == content.getRootView()) target.requestFocus();
            else if (target == null && fallback != null && fallback.isShown()) fallback.requestFocus();
        }});
    }

    /**
     * Weak references let the Session objects be collected without this cache holding them. The
     * presence flags tell a field that was null apart from one whose object was collected.
     */
    private static final class Entry {
        final WeakReference<Object> provider = new WeakReference<Object>(Session.provider);
        final WeakReference<Object> channels = new WeakReference<Object>(Session.channels);
        final WeakReference<Object> movies = new WeakReference<Object>(Session.movies);
        final WeakReference<Object> series = new WeakReference<Object>(Session.series);
        final boolean channelsPresent = Session.channels != null;
        final boolean moviesPresent = Session.movies != null;
        final boolean seriesPresent = Session.series != null;
        final Bundle state;
        Entry(Bundle value) { state = new Bundle(value); }
        /**
         * A collected reference returns null and so matches only a Session field that is now null.
         * The presence flags then also require that field to have been null at capture. Example:
         * channels was set at save and is null now, so channelsPresent is true against false, and
         * the entry is rejected.
         */
        boolean valid() { return Session.provider != null && provider.get() == Session.provider && channels.get() == Session.channels && movies.get() == Session.movies && series.get() == Session.series && channelsPresent == (Session.channels != null) && moviesPresent == (Session.movies != null) && seriesPresent == (Session.series != null); }
    }
}
