/*
 * Builds and decorates Home rails through reflection. Title fields are read with HotWeek185.field,
 * and the activity's private homeRail method is called. top filters the stored provider state with
 * visible, then keeps up to 12 unique titles of one kind. bottom merges visible movies and series
 * into the 24 newest by their added time. decorate restyles the most recent rail and its heading
 * and adds a badge and description to each card. Every public entry point swallows exceptions.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/** Home shelf data for the top-12 rails and the Recently Added row, plus their decoration. */
public final class Home189 {

    /**
     * Returns false when the title's category is in the activity's hidden set for "Series" or
     * "Movies". Otherwise it returns true only when Presentation.featureable(name) returns
     * Boolean.TRUE.
     */
    static boolean visible(Activity activity, Object title) throws Exception {
        boolean series = Boolean.TRUE.equals(HotWeek185.field(title, "series"));
        @SuppressWarnings("unchecked") Set<String> hidden = (Set<String>)
                HotWeek185.call(activity, "hidden", new Class<?>[] {String.class},
                        series ? "Series" : "Movies");
        if (hidden.contains(HotWeek185.field(title, "category"))) return false;
        Method featureable = Class.forName("tv.ralnenix.client.Presentation")
                .getDeclaredMethod("featureable", String.class);
        featureable.setAccessible(true);
        return Boolean.TRUE.equals(featureable.invoke(null, HotWeek185.field(title, "name")));
    }

    /**
     * Prefixes the id with the series flag, for example "true:42", so a movie and a series that
     * share an id do not collide.
     */
    static String key(Object title) throws Exception {
        return HotWeek185.field(title, "series") + ":" + HotWeek185.field(title, "id");
    }

    /**
     * Keeps the source order, skips titles of the other kind and repeated keys, and stops at 12.
     * For example, 20 series with 3 repeats yield the first 12 unique ones.
     */
    static List<Object> ranked(List<?> source, boolean series) throws Exception {
        List<Object> rows = new ArrayList<Object>();
        Set<String> used = new HashSet<String>();
        for (Object item : source) {
            // Items whose series field is null or not a Boolean are skipped.
            if (!Boolean.valueOf(series).equals(HotWeek185.field(item, "series"))) continue;
            if (used.add(key(item))) {
                rows.add(item);
                if (rows.size() == 12) break;
            }
        }
        return rows;
    }

    static final Comparator<RecentEntry> RECENT_ORDER =
        new Comparator<RecentEntry>() {
            // Sorts newest first by larger added time; ties go to the smaller insertion order.
            @Override public int compare(RecentEntry left, RecentEntry right) {
                if (left.added != right.added) {
                    return left.added > right.added ? -1 : 1;
                }
                return left.order < right.order ? -1 : left.order == right.order ? 0 : 1;
            }
        };

    static List<Object> recent(List<?> movies, List<?> series) throws Exception {
        // The reversed comparator puts the entry that ranks last at the head, so peek and poll
        // evict the oldest kept title.
        PriorityQueue<RecentEntry> newest = new PriorityQueue<RecentEntry>(24,
            Collections.reverseOrder(RECENT_ORDER));
        Set<String> keys = new HashSet<String>();
        int order = 0;
        // Interleaves the two lists as movie 0, series 0, movie 1 and so on, so insertion order
        // breaks time ties: a lower index wins, and a movie wins over a series at the same index.
        int limit = Math.max(movies.size(), series.size());
        for (int i = 0; i < limit; i++) {
            for (List<?> source : new List<?>[] { movies, series }) {
                if (i >= source.size()) continue;
                Object title = source.get(i);
                long added = ((Number) HotWeek185.field(title, "added")).longValue();
                // Titles whose added time is not positive are skipped before their key is
                // recorded, so such a title does not block a later copy. Otherwise the first
                // occurrence of a key wins.
                if (added <= 0 || !keys.add(key(title))) continue;
                RecentEntry entry = new RecentEntry(title, added, order++);
                if (newest.size() < 24) {
                    newest.add(entry);
                } else if (RECENT_ORDER.compare(entry, newest.peek()) < 0) {
                    newest.poll();
                    newest.add(entry);
                }
            }
        }
        List<RecentEntry> sorted = new ArrayList<RecentEntry>(newest);
        // Iteration over a PriorityQueue is not in sorted order, so the list is sorted explicitly.
        Collections.sort(sorted, RECENT_ORDER);
        List<Object> rows = new ArrayList<Object>();
        for (RecentEntry entry : sorted) rows.add(entry.title);
        return rows;
    }

    static final class RecentEntry {
        final Object title;
        final long added;
        final int order;
        RecentEntry(Object title, long added, int order) {
            this.title = title;
            this.added = added;
            this.order = order;
        }
    }

    static void rail(Activity activity, LinearLayout content, String title, List<?> rows,
                     Runnable withheld) throws Exception {
        // getDeclaredMethod searches only the activity's runtime class, not its superclasses.
        Method method = activity.getClass().getDeclaredMethod("homeRail",
                LinearLayout.class, String.class, List.class, Runnable.class);
        method.setAccessible(true);
        method.invoke(activity, content, title, rows, withheld);
    }

    public static void top(Activity activity, LinearLayout content, String title, List<?> rows,
                           Runnable withheld) {
        try {
            List<Object> visibleTitles = new ArrayList<Object>();
            HotWeek185.State state = HotWeek185.states.get(activity);
            // The owner must be the same object as the current session provider, which is a
            // reference comparison.
            if (state != null && state.owner == HotWeek185.session("provider")) {
                // Ranking is taken from the stored state of the current provider only.
                for (Object item : HotWeek185.match(activity, state.data))
                    if (visible(activity, item)) visibleTitles.add(item);
            }
            // Only the title "Top 12 Series" ranks series; every other title ranks movies.
            rail(activity, content, title, ranked(visibleTitles, title.equals("Top 12 Series")), withheld);
        } catch (Exception ignored) {
            // Keep the Home screen alive.
        }
    }

    public static void bottom(Activity activity, LinearLayout content) {
        try {
            // Without a provider, even Premium190.home is skipped.
            if (HotWeek185.session("provider") == null) return;
            Premium190.home(activity, content);
            // The tag that decorate sets on the Recently Added row stops a second copy of the rail
            // being built.
            if (content.findViewWithTag("home189-recent") != null) return;
            Object movieField = HotWeek185.field(activity, "homeMovies");
            Object seriesField = HotWeek185.field(activity, "homeSeries");
            if (!(movieField instanceof List) || !(seriesField instanceof List)) return;
            List<Object> visibleMovies = new ArrayList<Object>();
            List<Object> visibleSeries = new ArrayList<Object>();
            // Recently Added uses both catalogues, merged by their recorded
            // creation time before the final 24-item cap.
            for (Object item : (List<?>) movieField)
                if (visible(activity, item)) visibleMovies.add(item);
            for (Object item : (List<?>) seriesField)
                if (visible(activity, item)) visibleSeries.add(item);
            List<Object> titles = recent(visibleMovies, visibleSeries);
            // The rail is built only when at least one title qualifies; the withheld argument is a
            // Runnable that does nothing.
            if (!titles.isEmpty()) rail(activity, content, "Recently Added", titles, new Runnable() {
                @Override public void run() {}
            });
        } catch (Exception ignored) {
            // The Home screen stays usable when the rail cannot be built.
        }
    }

    /**
     * Matches the caps used by recent (24) and ranked (12).
     */
    public static int limit(String title) {
        return "Recently Added".equals(title) ? 24 : 12;
    }

    static int dp(View ruler, int value) {
        return Math.round(value * ruler.getResources().getDisplayMetrics().density);
    }

    public static void decorate(Activity activity, LinearLayout content, String title,
                                List<?> rows) {
        try {
            boolean recent = title.equals("Recently Added");
            boolean top12 = title.startsWith("Top 12 ");
            if (!recent && !top12) return;
            HorizontalScrollView scroll = null;
            int rowIndex = -1;
            // Scans from the end, so the last HorizontalScrollView in content is the rail that
            // gets decorated.
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                if (content.getChildAt(i) instanceof HorizontalScrollView) {
                    scroll = (HorizontalScrollView) content.getChildAt(i);
                    rowIndex = i;
                    break;
                }
            }
            if (scroll == null) return;
            if (recent) scroll.setTag("home189-recent");
            // Lets cards draw into the padding added on the next line.
            scroll.setClipToPadding(false);
            scroll.setPadding(dp(scroll, 4), dp(scroll, 6), dp(scroll, 18), dp(scroll, 12));
            // The heading is the child directly before the rail, used only when it is a
            // LinearLayout.
            if (rowIndex > 0 && content.getChildAt(rowIndex - 1) instanceof LinearLayout) {
                LinearLayout heading = (LinearLayout) content.getChildAt(rowIndex - 1);
                heading.setMinimumHeight(dp(heading, 54));
                if (heading.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) heading.getLayoutParams()).bottomMargin = dp(heading, 12);
                }
                if (recent) {
                    for (int i = 0; i < heading.getChildCount(); i++)
                        if (heading.getChildAt(i) instanceof Button)
                            heading.getChildAt(i).setVisibility(View.GONE);
                }
            }
            View rowView = scroll.getChildAt(0);
            if (rowView instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) rowView;
                List<Object> visibleRows = new ArrayList<Object>();
                // Rows are filtered again with visible, and card i is paired with the i-th visible
                // row. The loop stops at the shorter of the two; for example, 12 cards and 10
                // visible rows badge only the first 10.
                for (Object item : rows) if (visible(activity, item)) visibleRows.add(item);
                for (int i = 0; i < row.getChildCount() && i < visibleRows.size(); i++) {
                    View cardView = row.getChildAt(i);
                    if (!(cardView instanceof LinearLayout)) continue;
                    Object item = visibleRows.get(i);
                    final String context = Boolean.TRUE.equals(HotWeek185.field(item, "series"))
                            ? "SERIES" : "MOVIE";
                    TextView badge = new TextView(activity);
                    // For example, the third Top 12 card reads "3  ·  SERIES", while a Recently
                    // Added card reads just "MOVIE" or "SERIES".
                    badge.setText(recent ? context : (i + 1) + "  \u00b7  " + context);
                    badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                    badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    badge.setTextColor(0xffb5bbc5);
                    badge.setPadding(dp(cardView, 6), dp(cardView, 7),
                            dp(cardView, 4), dp(cardView, 4));
                    badge.setFocusable(false);
                    ((LinearLayout) cardView).addView(badge, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Top 12 cards get a description such as "Number 1, <name>, MOVIE"; other
                    // cards omit the number.
                    cardView.setContentDescription((top12 ? "Number " + (i + 1) + ", " : "")
                            + HotWeek185.field(item, "name") + ", " + context);
                }
            }
            // For an empty Top 12 rail, placeholder text found after the rail is replaced with a
            // message pointing to the recently added titles.
            if (rows.isEmpty() && top12) {
                for (int i = rowIndex + 1; i < content.getChildCount(); i++) {
                    View sibling = content.getChildAt(i);
                    if (sibling instanceof TextView && ((TextView) sibling).getText().toString()
                            .equals("Browse the library to choose a title.")) {
                        ((TextView) sibling).setText("Weekly picks are unavailable right now. "
                                + "Browse your recently added titles below.");
                    }
                }
            }
        } catch (Exception ignored) {
            // Decoration is optional; the rail stays as it was built.
        }
    }
}
