/*
 * Chooses the newest library titles to feature on Home, schedules background library refreshes,
 * resets Home when the session's sources or visibility rules change, and holds a title the user
 * opened during a busy background refresh. Per-activity state sits in weak-keyed maps and sets,
 * which do not by themselves keep an activity alive. A held title flows through deferTitle and
 * then refreshFinished, which reopens it on the main thread if the activity is still on that
 * title's page; detailLoading's Back button drops it.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;

public final class HomeData {
    /**
     * Sorts oldest first by added; on a tie the later input row counts as older, so of two rows
     * added at 100 with order 0 and 1, order 0 ranks newer.
     */
    private static final Comparator<Entry> OLDEST = new Comparator<Entry>() {
        public int compare(Entry left, Entry right) {
            int result = Long.compare(left.added, right.added);
            return result == 0 ? Long.compare(right.order, left.order) : result;
        }
    };
    /**
     * Provider, movies, series and visibility rules last seen by sync for each activity.
     */
    private static final Map<Activity, Object[]> snapshots = new WeakHashMap<Activity, Object[]>();
    /**
     * Activities with a LibraryRefresh posted and not yet run.
     */
    static final Set<Activity> posted = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private static final Set<Activity> opening = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * The one title per activity waiting for refreshFinished; a later deferTitle replaces it.
     */
    private static final Map<Activity, Object> queuedTitles = new WeakHashMap<Activity, Object>();

    /**
     * Home's scheduled refresh: once the library is stale (HomePolicy, from the last fresh Home or
     * refresh attempt), one LibraryRefresh is posted per activity; its run clears the mark.
     */
    public static void schedule(Activity activity) {
        SharedPreferences prefs = Bridge.prefs(activity);
        String scope = Bridge.scope();
        long last = Math.max(prefs.getLong("home:fresh:" + scope, 0), prefs.getLong("home:attempt:" + scope, 0));
        if (HomePolicy.stale(System.currentTimeMillis(), last) && posted.add(activity))
            new Handler(Looper.getMainLooper()).post(new LibraryRefresh(activity));
    }

    /**
     * A candidate row with its HomePolicy identity key, id, added stamp and input position.
     */
    private static final class Entry {
        final Object row;
        final String id;
        final String key;
        final long added;
        final long order;

        Entry(Object row, long order) throws Exception {
            this.row = row;
            id = Bridge.text(row, "id");
            key = HomePolicy.identity(Bridge.text(row, "name"), id, Boolean.TRUE.equals(Bridge.get(row, "series")));
            added = ((Number) Bridge.get(row, "added")).longValue();
            this.order = order;
        }
    }

    /**
     * Returns up to 12 rows, newest first. Rows in a blocked category or refused by
     * Presentation.featureable are skipped, each identity key keeps only its newest row, a
     * 64-entry queue holds the newest keys, and a non-empty id appears only once.
     */
    public static List<Object> latest(List<?> installed, Set<?> blocked) throws Exception {
        Map<String,Entry> index = new HashMap<String,Entry>();
        PriorityQueue<Entry> recent = new PriorityQueue<Entry>(64, OLDEST);
        long order = 0;
        for (Object row : installed) {
            // Throws rather than returning a partial list when the calling thread is interrupted.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            final long current = order++;
            if (blocked.contains(Bridge.text(row, "category"))) continue;
            boolean policy = true;
            try {
                // A missing Presentation class lets every row through; any other failure ends
                // latest.
                policy = Boolean.TRUE.equals(Bridge.call(Bridge.cls("Presentation"), "featureable", Bridge.text(row, "name")));
            } catch (ClassNotFoundException ignored) {
            }
            if (!policy) continue;
            Entry entry = new Entry(row, current);
            Entry old = index.get(entry.key);
            if (old != null) {
                // For a repeated key the newer-ranked entry stays, and the other one leaves the
                // queue.
                if (OLDEST.compare(entry, old) <= 0) continue;
                recent.remove(old);
            } else if (recent.size() >= 64 && OLDEST.compare(entry, recent.peek()) <= 0) {
                continue;
            }
            recent.add(entry);
            index.put(entry.key, entry);
            // At 65 entries the oldest goes and its key leaves the index, keeping index and queue
            // matched.
            if (recent.size() > 64) index.remove(recent.poll().key);
        }
        ArrayList<Entry> newest = new ArrayList<Entry>(recent);
        Collections.sort(newest, Collections.reverseOrder(OLDEST));
        ArrayList<Object> out = new ArrayList<Object>();
        Set<String> ids = new HashSet<String>();
        for (Entry entry : newest) {
            // Rows with an empty id are never deduplicated.
            if (entry.id.isEmpty() || ids.add(entry.id)) {
                out.add(entry.row);
                if (out.size() == 12) break;
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Null gives an empty list; a CatalogueStore is asked for its recent titles first, and any
     * other list is ranked whole.
     */
    public static List<Object> library(Object store, Set<?> blocked) throws Exception {
        if (store == null) return Collections.emptyList();
        List<?> titles = (List<?>) Bridge.get(store, "titles");
        if (titles.getClass().getName().equals("tv.ralnenix.client.CatalogueStore")) {
            List<Object> newest = latest((List<?>) Bridge.call(titles, "recent"), blocked);
            if (!newest.isEmpty()) return newest;
            // With no recent row left, ranks the store's visible titles instead, giving blocked to
            // visible and an empty set to latest.
            return latest((List<?>) Bridge.call(titles, "visible", blocked), Collections.emptySet());
        }
        return latest(titles, blocked);
    }

    /**
     * Provider, movies and series are compared by identity and the rules by equals; any change
     * since the last snapshot calls resetHome, while an activity's first call only records a
     * snapshot. Errors are swallowed.
     */
    public static void sync(Activity activity) {
        try {
            Object provider = Bridge.session("provider");
            Object movies = Bridge.session("movies");
            Object series = Bridge.session("series");
            Map<String,?> rules = ((SharedPreferences) Bridge.get(activity, "visibilityPrefs")).getAll();
            Object[] old = snapshots.get(activity);
            if (old != null && (old[0] != provider || old[1] != movies || old[2] != series || !Objects.equals(old[3], rules))) {
                Bridge.call(activity, "resetHome");
            }
            snapshots.put(activity, new Object[]{provider, movies, series, rules});
            LibrarySearch.warm(activity);
        } catch (Exception ignored) {
        }
    }

    public static void beginTitle(Activity activity) {
        opening.add(activity);
    }

    public static void titleDone(Activity activity) {
        opening.remove(activity);
    }

    /**
     * A failed read of busy counts as not loading.
     */
    public static boolean loadingTitle(Activity activity) {
        try {
            return opening.contains(activity) || Boolean.TRUE.equals(Bridge.get(activity, "busy"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Holds the title only while the activity is both busy and background refreshing, and returns
     * true; a null title, any other state or an error returns false.
     */
    public static boolean deferTitle(Activity activity, Object title) {
        try {
            if (title != null && Boolean.TRUE.equals(Bridge.get(activity, "busy"))
                    && Boolean.TRUE.equals(Bridge.get(activity, "backgroundRefreshing"))) {
                queuedTitles.put(activity, title);
                opening.add(activity);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Shows the chosen title's name and a loading card; its Back button drops the pending title,
     * clears demandTitle and demandDetails, and redraws the current page.
     */
    public static void detailLoading(final Activity activity) {
        try {
            Object selected = Bridge.get(activity, "demandTitle");
            LinearLayout body = (LinearLayout) Bridge.call(activity, "scrollBody");
            TextView heading = Bridge.note(activity, Bridge.text(selected, "name"));
            heading.setTextSize(24);
            heading.setTextColor(0xfff5f5f5);
            heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            body.addView(heading);
            LinearLayout status = Bridge.box(activity);
            status.setBackground(SharpStyle.surface(activity, 0xff181818, 0, 12));
            status.addView(Bridge.note(activity, "Loading this title\u2019s details\u2026"));
            status.addView(Bridge.button(activity, "Back to titles", new Runnable() {
                public void run() {
                    opening.remove(activity);
                    queuedTitles.remove(activity);
                    try {
                        Bridge.put(activity, "demandTitle", null);
                        Bridge.put(activity, "demandDetails", null);
                        String page = String.valueOf(Bridge.get(activity, "page"));
                        Bridge.show(activity, page);
                    } catch (Exception ignored) {
                    }
                }
            }));
            body.addView(status);
        } catch (Exception ignored) {
        }
    }

    public static void refreshFinished(final Activity activity) {
        // Removing the title at once means a queued title is reopened at most once.
        final Object title = queuedTitles.remove(activity);
        if (title == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (!Bridge.alive(activity) || Boolean.TRUE.equals(Bridge.get(activity, "busy"))) return;
                    String kind = Boolean.TRUE.equals(Bridge.get(title, "series")) ? "Series" : "Movies";
                    // Reopens only on the matching page, Series for series and Movies otherwise;
                    // on any other page the opening mark is cleared.
                    if (kind.equals(Bridge.get(activity, "page"))) {
                        Bridge.call(activity, "openTitle", title);
                    } else {
                        opening.remove(activity);
                    }
                } catch (Exception ignored) {
                    opening.remove(activity);
                }
            }
        });
    }

    public static void refreshed(Activity activity) {
        // Restarts the 15-minute window that schedule checks, via the fresh stamp.
        Bridge.prefs(activity).edit().putLong("home:fresh:" + Bridge.scope(), System.currentTimeMillis()).apply();
        LibrarySearch.invalidate();
    }
}
