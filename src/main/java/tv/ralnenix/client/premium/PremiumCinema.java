/*
 * Rebuilds an existing cinema browse screen in place. panel reads the screen's views by name
 * through Bridge.get and clears root, then re-adds them as a heading row, filter and search rows,
 * a status and sort row, the poster grid, a centred page row and an optional TMDB note, and
 * finally wraps them all in a ScrollView. Because the whole page scrolls, fitGrid and resizeGrid
 * keep the grid as tall as all of its rows, recomputing on layout, on adapter changes and on
 * attach. card and fitCard style single poster cards. The fitted map, shared by grids and cards,
 * makes sure listeners are added once per view.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/** Restyles the cinema browse panel and its poster cards. */
public final class PremiumCinema {
    /**
     * Read per Context by the card layout listener; when no entry exists for a card's context,
     * that listener does nothing. Weak keys let a context be collected while still present as a
     * key.
     */
    private static final Map<Context, Integer> rowSpace = new WeakHashMap<>();
    /**
     * Marks grids and cards that already carry listeners, so repeated panel or card calls do not
     * stack duplicates; weak keys drop views once they are collected.
     */
    private static final Map<View, Boolean> fitted = new WeakHashMap<>();

    /**
     * Android refuses to add a child that still has a parent, so a view must be removed from its
     * old container before it moves to a new row.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * A default LinearLayout is horizontal, so this yields a single vertically centred row.
     */
    private static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Only non-negative sizes go through Bridge.dp; the negative MATCH_PARENT and WRAP_CONTENT
     * constants pass unchanged. For example, size(ctx, WRAP_CONTENT, 44) keeps the width flag and
     * converts only the 44.
     */
    private static LinearLayout.LayoutParams size(Context context, int width, int height) {
        if (width >= 0)
            width = Bridge.dp(context, width);
        if (height >= 0)
            height = Bridge.dp(context, height);
        return new LinearLayout.LayoutParams(width, height);
    }

    private static void gap(View view, Context context, int width, int height) {
        LinearLayout.LayoutParams layout = size(context, width, height);
        layout.rightMargin = Bridge.dp(context, 6);
        view.setLayoutParams(layout);
    }

    /**
     * Walks the whole view tree recursively, so Buttons nested at any depth receive
     * SharpStyle.action, not just direct children.
     */
    private static void controls(View view) {
        if (view instanceof Button) SharpStyle.action((Button) view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) controls(group.getChildAt(index));
    }

    /**
     * Each row spans the full width and wraps its height; only the spacing below it varies.
     */
    private static void addRow(LinearLayout root, View child, int bottomDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = Bridge.dp(root.getContext(), bottomDp);
        root.addView(child, layout);
    }

    /**
     * A widthDp of 0 gives a zero base width, so the weight alone decides how much of the row the
     * button takes. Any other value fixes the width and is usually paired with a weight of 0.
     * Height is always 48 dp with 6 dp on each side.
     */
    private static void buttonSize(Button button, Context context, int widthDp, float weight) {
        PanelPolish.control(button);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                widthDp == 0 ? 0 : Bridge.dp(context, widthDp), Bridge.dp(context, 48), weight);
        layout.leftMargin = Bridge.dp(context, 6);
        layout.rightMargin = Bridge.dp(context, 6);
        button.setLayoutParams(layout);
    }

    /** Rebuilds the cinema panel's rows and restyles its controls for the screen width. */
    public static void panel(Object activity) {
        // Any failure, such as a missing field, a wrong cast or a null parent, stops the rebuild
        // at that step and is only logged.
        try {
            Activity host = (Activity) Bridge.get(activity, "host");
            LinearLayout root = (LinearLayout) Bridge.get(activity, "root");
            GridView grid = (GridView) Bridge.get(activity, "grid");
            TextView heading = (TextView) Bridge.get(activity, "heading");
            // The header, search and page rows are found as the parents of known views, so the
            // scan below can tell them apart from the other children of root.
            LinearLayout header = (LinearLayout) heading.getParent();
            LinearLayout filters = (LinearLayout) Bridge.get(activity, "filters");
            EditText search = (EditText) Bridge.get(activity, "search");
            LinearLayout searchRow = (LinearLayout) search.getParent();
            Spinner order = (Spinner) Bridge.get(activity, "order");
            TextView status = (TextView) Bridge.get(activity, "status");
            Button previous = (Button) Bridge.get(activity, "previous");
            Button next = (Button) Bridge.get(activity, "next");
            TextView pageText = (TextView) Bridge.get(activity, "pageLabel");
            LinearLayout pageRow = (LinearLayout) pageText.getParent();

            // Screen width in dp is pixels divided by density; for example 1080 px at density
            // 2.625 gives about 411 dp.
            float widthDp = host.getResources().getDisplayMetrics().widthPixels
                    / host.getResources().getDisplayMetrics().density;
            boolean tv = Boolean.TRUE.equals(Bridge.get(host, "television"));
            // On television 190 dp is subtracted, otherwise 32 dp. A 411 dp phone leaves 379,
            // below both thresholds. A 960 dp television leaves 770, which turns on wideControls
            // but not sharedToolbar.
            float usable = widthDp - (tv ? 190 : 32);
            // Both layout flags also require a font scale of at most 1.2, so enlarged text keeps
            // the stacked layout at any width.
            boolean wideControls = usable >= 660.0f && host.getResources().getConfiguration().fontScale <= 1.2f;
            boolean sharedToolbar = usable >= 840.0f && host.getResources().getConfiguration().fontScale <= 1.2f;
            LinearLayout headerActions = null;
            // If more than one unrecognised LinearLayout child exists, the last one becomes
            // headerActions; it stays null when there is none.
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child instanceof LinearLayout && child != header && child != filters
                        && child != searchRow && child != pageRow) headerActions = (LinearLayout) child;
            }
            TextView tmdb = null;
            // Picks the last direct TextView child whose text contains TMDB, so the note can be
            // re-added at the bottom.
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child instanceof TextView && ((TextView) child).getText().toString().contains("TMDB")) tmdb = (TextView) child;
            }

            // Both scans have to run before this call because root has no children afterwards;
            // every row is kept in a local and re-added in the new order.
            root.removeAllViews();
            int horizontal = Bridge.dp(host, 10);
            int vertical = Bridge.dp(host, 8);
            root.setPadding(horizontal, vertical, horizontal, vertical);
            root.setBackgroundColor(SharpStyle.BG);

            heading.setTextSize(24);
            heading.setTypeface(android.graphics.Typeface.create("sans-serif-medium", Typeface.NORMAL));
            heading.setIncludeFontPadding(false);
            heading.setPadding(0, 0, Bridge.dp(host, 16), 0);
            heading.setTextColor(SharpStyle.TEXT);
            header.setGravity(Gravity.CENTER_VERTICAL);
            // Buttons are moved one at a time from index 0, because each removal shifts the rest
            // down. The emptied headerActions is not re-added, since the later block needs
            // !wideControls.
            if (wideControls && headerActions != null) {
                while (headerActions.getChildCount() > 0) {
                    View action = headerActions.getChildAt(0);
                    headerActions.removeView(action);
                    header.addView(action);
                }
            }
            // Index 0 is skipped. Renamed labels are checked after renaming, so Player options
            // gets 142 dp and every other button gets 100 dp.
            for (int i = 1; i < header.getChildCount(); i++) {
                View child = header.getChildAt(i);
                if (!(child instanceof Button)) continue;
                Button action = (Button) child;
                String label = action.getText().toString();
                if (label.equals("Continue watching")) action.setText("History");
                else if (label.equals("Player")) action.setText("Player options");
                buttonSize(action, host, action.getText().toString().equals("Player options") ? 142 : 100, 0);
            }
            addRow(root, header, 8);
            // On narrow screens the actions stay in their own row, and each button gets weight 1
            // with zero width, so three buttons each take a third of the row.
            if (!wideControls && headerActions != null) {
                for (int i = 0; i < headerActions.getChildCount(); i++) {
                    View child = headerActions.getChildAt(i);
                    if (child instanceof Button) {
                        Button action = (Button) child;
                        if (action.getText().toString().equals("Continue watching"))
                            action.setText("History");
                        else if (action.getText().toString().equals("Player"))
                            action.setText("Player options");
                        buttonSize(action, host, 0, 1f);
                    }
                }
                addRow(root, headerActions, 12);
            }

            // The index counts every child, not only Buttons. In the shared toolbar the child at
            // index 2 gets 104 dp and the others 72 dp; otherwise every button shares the row
            // equally.
            for (int i = 0; i < filters.getChildCount(); i++) {
                View child = filters.getChildAt(i);
                if (!(child instanceof Button)) continue;
                Button button = (Button) child;
                button.setText(button.getText().toString().replace("● ", ""));
                buttonSize(button, host, sharedToolbar ? (i == 2 ? 104 : 72) : 0, sharedToolbar ? 0 : 1f);
            }

            search.setHint("Search cinema films");
            search.setTextSize(15);
            search.setSingleLine(true);
            search.setIncludeFontPadding(false);
            search.setTextColor(SharpStyle.TEXT);
            search.setHintTextColor(SharpStyle.MUTED);
            search.setBackground(PanelPolish.field(host));
            search.setPadding(Bridge.dp(host, 16), 0, Bridge.dp(host, 16), 0);
            // Zero width with weight 1 lets the search field take whatever the buttons after it
            // leave.
            LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(
                    0, Bridge.dp(host, 48), 1);
            searchLayout.rightMargin = Bridge.dp(host, 6);
            search.setLayoutParams(searchLayout);
            // Children after the field are sized by label: Go gets 64 dp and any other Button 80
            // dp.
            for (int i = 1; i < searchRow.getChildCount(); i++) {
                View child = searchRow.getChildAt(i);
                if (child instanceof Button)
                    buttonSize((Button) child, host, ((Button) child).getText().toString().equals("Go") ? 64 : 80, 0);
            }

            // On the widest layouts the filters keep their natural width and the search row fills
            // the rest of the same line, 12 dp further in; otherwise each goes on its own row.
            if (sharedToolbar) {
                LinearLayout toolbar = row(host);
                toolbar.addView(filters, size(host, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams searchLayout2 = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                searchLayout2.leftMargin = Bridge.dp(host, 12);
                toolbar.addView(searchRow, searchLayout2);
                addRow(root, toolbar, 6);
            } else {
                addRow(root, filters, 6);
                addRow(root, searchRow, 6);
            }

            // The sort spinner is about to be added to the new metaRow, so it is first taken out
            // of its current container.
            detach(order);
            // The instanceof test keeps repeated panel calls from wrapping the adapter again. The
            // selected position is carried across the swap, and -1 (nothing selected) is clamped
            // to 0.
            if (!(order.getAdapter() instanceof SortAdapter)) {
                int selected = order.getSelectedItemPosition();
                order.setAdapter(new SortAdapter(order.getAdapter()));
                order.setSelection(Math.max(0, selected));
            }
            order.setBackground(PanelPolish.field(host));
            order.setContentDescription("Sort cinema films");
            LinearLayout metaRow = row(host);
            status.setTextSize(12);
            status.setTextColor(SharpStyle.MUTED);
            status.setIncludeFontPadding(false);
            status.setPadding(Bridge.dp(host, 4), 0, Bridge.dp(host, 16), 0);
            status.setMaxLines(1);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setGravity(Gravity.CENTER_VERTICAL);
            // The status text takes the width left over by the fixed-width sort spinner, and long
            // text is cut with an ellipsis.
            metaRow.addView(status, new LinearLayout.LayoutParams(0, Bridge.dp(host, 44), 1));
            metaRow.addView(order, size(host, wideControls ? 188 : 160, 44));
            addRow(root, metaRow, 6);

            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            // Columns stretch from a minimum of 144 dp on television or 104 dp elsewhere, with 12
            // dp between columns and 18 dp between rows.
            grid.setColumnWidth(Bridge.dp(host, tv ? 144 : 104));
            grid.setHorizontalSpacing(Bridge.dp(host, 12));
            grid.setVerticalSpacing(Bridge.dp(host, 18));
            grid.setPadding(Bridge.dp(host, 4), Bridge.dp(host, 4),
                    Bridge.dp(host, 4), Bridge.dp(host, 12));
            grid.setClipToPadding(true);
            // The 250 dp height only holds until the resizeGrid calls below replace it with the
            // height of all rows.
            root.addView(grid, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Bridge.dp(host, 250)));
            BrowseStyle.grid(grid);
            fitGrid(grid);

            pageRow.removeAllViews();
            pageRow.setGravity(Gravity.CENTER_VERTICAL);
            pageRow.setPadding(0, Bridge.dp(host, 6), 0, 0);
            // Weighted empty views on both sides of the buttons keep Previous, the page label and
            // Next centred as one group.
            pageRow.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
            buttonSize(previous, host, 104, 0);
            buttonSize(next, host, 104, 0);
            pageRow.addView(previous);
            pageText.setTextColor(SharpStyle.MUTED);
            pageText.setTextSize(13);
            pageText.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
            pageText.setIncludeFontPadding(false);
            pageText.setGravity(Gravity.CENTER);
            pageRow.addView(pageText, size(host, 84, 48));
            pageRow.addView(next);
            pageRow.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
            root.addView(pageRow, size(host, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (tmdb != null) {
                tmdb.setTextSize(10);
                tmdb.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
                tmdb.setTextColor(SharpStyle.MUTED);
                tmdb.setGravity(Gravity.RIGHT);
                tmdb.setPadding(0, Bridge.dp(host, 4), Bridge.dp(host, 4), 0);
                root.addView(tmdb, size(host, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // This has to run last, because it moves every row added above into the scrolling
            // container.
            scrollPage(root, grid);
        } catch (Exception ignored) { android.util.Log.w("RivalTV", "Cinema layout could not be applied"); }
    }

    private static void resizeGrid(GridView grid) {
        // Columns are clamped to at least 1 so the row division below never divides by zero or a
        // negative value.
        int columns = Math.max(1, grid.getNumColumns());
        int count = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
        // The item height starts at 250 dp and rises to the tallest measured child currently
        // shown.
        int item = Bridge.dp(grid.getContext(), 250);
        for (int i = 0; i < grid.getChildCount(); i++)
            item = Math.max(item, grid.getChildAt(i).getMeasuredHeight());
        // Ceiling division: 23 items in 3 columns give (23 + 2) / 3 = 8 rows; an empty grid still
        // counts as 1 row.
        int rows = Math.max(1, (count + columns - 1) / columns);
        // In television UI mode at most two rows are counted, so the grid stays short and its own
        // scrolling covers the rest.
        if ((grid.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
            rows = Math.min(2, rows);
        // For example, 8 rows of 500 px with 45 px spacing give 4000 + 7 × 45 = 4315 px, plus the
        // top and bottom padding.
        int total = rows * item + Math.max(0, rows - 1) * grid.getVerticalSpacing()
                + grid.getPaddingTop() + grid.getPaddingBottom();
        ViewGroup.LayoutParams layout = grid.getLayoutParams();
        // Setting the params starts a new layout, which calls this method again through the layout
        // listener; comparing with the current height ends that loop. Weight is cleared so the
        // fixed height applies.
        if (layout != null && layout.height != total) {
            layout.height = total;
            if (layout instanceof LinearLayout.LayoutParams)
                ((LinearLayout.LayoutParams) layout).weight = 0;
            grid.setLayoutParams(layout);
        }
    }
    private static void fitGrid(final GridView grid) {
        // Keeps the grid tall enough for all its rows, since the page scrolls as a whole.
        if (fitted.containsKey(grid)) return;
        fitted.put(grid, true);
        grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resizeGrid(grid);
            }
        });
        // Adapter changes post the resize so it runs after the grid has processed the new data.
        final android.database.DataSetObserver observer =
                new android.database.DataSetObserver() {
                    public void onChanged() { grid.post(new Runnable() {
                        public void run() { resizeGrid(grid); }
                    }); }
                    public void onInvalidated() { onChanged(); }
                };
        // The observer is registered on the adapter present at attach time. That adapter is
        // remembered so the same one is unregistered on detach.
        grid.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private android.widget.ListAdapter registered;
            public void onViewAttachedToWindow(View view) {
                registered = grid.getAdapter();
                if (registered != null) registered.registerDataSetObserver(observer);
                resizeGrid(grid);
            }
            public void onViewDetachedFromWindow(View view) {
                if (registered != null)
                    registered.unregisterDataSetObserver(observer);
                registered = null;
            }
        });
        // Because the outer ScrollView scrolls rather than the grid, a selected item asks its
        // ancestors to bring its own bounds into view.
        grid.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       View view, int position, long id) {
                if (view != null) view.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), false);
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
    }
    /**
     * Every child moves with its existing layout params into a vertical content column, always
     * taking index 0 since each removal shifts the rest.
     */
    private static void scrollPage(LinearLayout root, GridView grid) {
        Context context = root.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        while (root.getChildCount() > 0) {
            View child = root.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            root.removeView(child);
            content.addView(child, params);
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        // fillViewport stretches short content to the screen height; padding is not clipped, so 8
        // dp of space remains below the last row.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, Bridge.dp(context, 8));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        resizeGrid(grid);
    }


    /**
     * Items, ids and counts come straight from the wrapped adapter; only the returned views are
     * restyled.
     */
    private static final class SortAdapter extends BaseAdapter implements SpinnerAdapter {
        private final SpinnerAdapter original;
        SortAdapter(SpinnerAdapter original) { this.original = original; }
        public int getCount() { return original.getCount(); }
        public Object getItem(int position) { return original.getItem(position); }
        public long getItemId(int position) { return original.getItemId(position); }
        public boolean hasStableIds() { return original.hasStableIds(); }

        /**
         * Views that are not TextViews pass through unchanged. In the closed spinner three long
         * labels are shortened, and the content description is built from the label before
         * shortening, so it keeps the full text. Dropdown rows keep their full labels on the
         * surface colour.
         */
        private View style(View view, boolean dropdown) {
            if (!(view instanceof TextView)) return view;
            TextView text = (TextView) view;
            Context context = text.getContext();
            text.setTextSize(13);
            text.setTextColor(SharpStyle.TEXT);
            text.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL));
            text.setIncludeFontPadding(false);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(Bridge.dp(context, 12), Bridge.dp(context, 8),
                    Bridge.dp(context, 12), Bridge.dp(context, 8));
            text.setMinimumHeight(Bridge.dp(context, 44));
            if (!dropdown) {
                String label = text.getText().toString();
                text.setContentDescription("Sort: " + label);
                if (label.equals("Newest on this page")) text.setText("Newest");
                else if (label.equals("Highest rated on this page")) text.setText("Highest rated");
                else if (label.equals("Recommended order")) text.setText("Recommended");
                text.setBackgroundColor(Color.TRANSPARENT);
            } else text.setBackgroundColor(SharpStyle.SURFACE);
            return view;
        }
        public View getView(int position, View view, android.view.ViewGroup parent) {
            return style(original.getView(position, view, parent), false);
        }
        public View getDropDownView(int position, View view, android.view.ViewGroup parent) {
            return style(original.getDropDownView(position, view, parent), true);
        }
    }

    /** Strips the selection marker from the region buttons' labels. */
    public static void regions(Object activity) {
        // A missing or failing button ends the loop silently, and the buttons after it keep their
        // markers.
        try {
            for (String name : new String[] { "films", "series", "cinemaButton" }) {
                Button button = (Button) Bridge.get(activity, name);
                button.setText(button.getText().toString().replace("● ", ""));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Only the first ImageView is handled. It is made visible and set to full width and 166 dp
     * height, and its params are reassigned only when they differ, so no extra layout is
     * requested.
     */
    private static void fitCard(LinearLayout card, int space) {
        for (int index = 0; index < card.getChildCount(); index++) {
            View child = card.getChildAt(index);
            if (!(child instanceof ImageView)) continue;
            child.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layout =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
            int height = Bridge.dp(card.getContext(), 166);
            if (layout.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || layout.height != height) {
                layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layout.height = height;
                layout.gravity = Gravity.CENTER_HORIZONTAL;
                child.setLayoutParams(layout);
            }
            return;
        }
    }

    /** Styles a poster card and keeps its image sized. */
    public static void card(LinearLayout card) {
        Context context = card.getContext();
        card.setPadding(Bridge.dp(context, 4), Bridge.dp(context, 4), Bridge.dp(context, 4),
                Bridge.dp(context, 8));
        // A StateListDrawable uses the first entry whose states match. The empty state set matches
        // every state, so the default surface has to come after the selected and focused entries.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] { android.R.attr.state_selected },
                SharpStyle.surface(context, -14868442, SharpStyle.ACCENT, 12));
        state.addState(new int[] { android.R.attr.state_focused },
                SharpStyle.surface(context, -14868442, SharpStyle.ACCENT, 12));
        state.addState(new int[] { },
                SharpStyle.surface(context, SharpStyle.SURFACE, Color.TRANSPARENT, 12));
        card.setBackground(state);
        // Children are styled by index: the TextView at index 1 becomes a two-line, 14 sp medium
        // title, and every other TextView becomes an 11 sp single line.
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setScaleType(ImageView.ScaleType.FIT_CENTER);
                SharpStyle.image((ImageView) child);
            } else if (child instanceof TextView) {
                TextView label = (TextView) child;
                label.setIncludeFontPadding(false);
                label.setTextSize(i == 1 ? 14 : 11);
                label.setTextColor(i == 1 ? SharpStyle.TEXT : SharpStyle.MUTED);
                label.setTypeface(android.graphics.Typeface.create(
                        i == 1 ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
                label.setPadding(Bridge.dp(context, 6), Bridge.dp(context, 4),
                        Bridge.dp(context, 6), 0);
                if (i == 1) {
                    label.setLines(2);
                    label.setMaxLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    label.setSingleLine(true);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
        // The first two labels are styled as the poster's title and subtitle.
        TextView first = null;
        TextView second = null;
        // These are the first two TextViews in child order, whatever their index;
        // BrowseStyle.poster is called only when both exist.
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            if (first == null) first = (TextView) child;
            else if (second == null) second = (TextView) child;
        }
        if (first != null && second != null) BrowseStyle.poster(card, first, second);

        // The card is sized right away, and a layout listener is added once per card to refit it
        // later.
        fitCard(card, 0);
        if (!fitted.containsKey(card)) {
            fitted.put(card, true);
            card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Layouts with zero width or an unchanged width are ignored, so only width
                    // changes trigger a refit.
                    if (right - left <= 0 || right - left == oldRight - oldLeft) return;
                    Integer space = rowSpace.get(view.getContext());
                    if (space != null) fitCard((LinearLayout) view, space);
                }
            });
        }
    }
}
