/*
 * Rebuilds the view tree of a browse panel through reflection, reading the panel's private fields
 * `root`, `heading`, `search`, `status`, `previous`, `next` and `pageLabel`. Each reused view is
 * pulled from its old parent and placed into one vertical column inside a ScrollView, in this
 * order: heading, then a search row with the categories strip, then a grid, then status, then a
 * pager. A new ReferenceGrid is written into the panel's `grid` field. The grid reports the full
 * height of its rows, so the outer ScrollView does the scrolling. Search edits are debounced by
 * 500 ms before `MoviesCatalogue.search` runs.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.ralnenix.premium.SearchActions;
import tv.ralnenix.premium.TvBrowse;

final class ReferenceBrowseLayout {
    /**
     * `getDeclaredField` searches only the runtime class itself, not its superclasses, so the
     * field must be declared on the panel's exact class; otherwise NoSuchFieldException propagates
     * to the caller.
     */
    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(owner);
    }
    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name); f.setAccessible(true); f.set(owner, value);
    }
    /**
     * A view can have only one parent, and `addView` throws IllegalStateException while the old
     * parent remains. This does nothing when the view has no parent.
     */
    static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }
    /**
     * Converts dp to pixels with rounding; for example, 12 dp at density 2.75 gives 33 px.
     */
    static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
    static GradientDrawable shape(Activity a, int fill, int radiusDp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(a, radiusDp)); return g;
    }

    /**
     * Must run on the UI thread because it mutates views. If a field is missing or a cast fails,
     * the exception escapes partway through and leaves `root` already emptied.
     */
    static void install(final Object panel, Activity act, String label, CatalogueCategories categories) throws Exception {
        LinearLayout root = (LinearLayout) get(panel, "root");
        // This removes only `root`'s direct children. The reused views may sit deeper inside those
        // children, which is why each one is detached separately below.
        root.removeAllViews();
        root.setPadding(dp(act, 12), dp(act, 8), dp(act, 12), 0);
        root.setBackgroundColor(0xFF0C0C12);
        act.getWindow().setStatusBarColor(0xFF0C0C12);
        act.getWindow().setNavigationBarColor(0xFF0C0C12);
        ScrollView scroller = new ScrollView(act); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(act); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(act, 20));
        // ScrollView accepts a single child, so every section goes into `content`; -1 is
        // MATCH_PARENT and -2 is WRAP_CONTENT.
        scroller.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroller, new LinearLayout.LayoutParams(-1, -1));
        // Only the exact label "tv" gives "Series"; any other value, including null, gives
        // "Movies".
        TextView heading = (TextView) get(panel, "heading"); detach(heading); heading.setText("tv".equals(label) ? "Series" : "Movies");
        heading.setTextSize(21); heading.setTypeface(Typeface.create("sans-serif-medium", 0));
        heading.setTextColor(Color.WHITE); heading.setPadding(0, dp(act,6), 0, dp(act,12)); heading.setMinHeight(0); content.addView(heading, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout filter = new LinearLayout(act); filter.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(act, 9), outer = dp(act, 8), textPad = dp(act, 15), submit = dp(act, 25);
        filter.setPadding(0, 0, 0, 0); GradientDrawable bar = shape(act, 0xFF121019, 8); filter.setBackgroundColor(0x00000000);
        LinearLayout compact = new LinearLayout(act); compact.setGravity(Gravity.CENTER_VERTICAL);
        final EditText search = (EditText) get(panel, "search"); detach(search); search.setSingleLine(true); search.setGravity(Gravity.CENTER_VERTICAL); search.setTextSize(14); search.setTextColor(0xFFF6F4FA); search.setHintTextColor(0xFFBCB5C5);
        search.setBackground(shape(act, 0xFF1B1924, 14)); search.setPadding(dp(act, 16), 0, dp(act, 12), 0); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Zero width with weight 1 lets the search field take whatever width remains after the
        // fixed 86 dp Clear button, the 68 dp Find button and their 6 dp margins.
        compact.addView(search, new LinearLayout.LayoutParams(0, controlHeight(act), 1f));
        final Button clear = new Button(act); clear.setText("Clear"); clear.setAllCaps(false); clear.setTextSize(14); clear.setTextColor(0xFFBCB5C5); clear.setMinWidth(0); clear.setMinimumWidth(0);
        clear.setBackground(shape(act, 0xFF1B1924, 14));
        // Clear searches for "" at once. `setText("")` also fires the text watcher below, which
        // schedules one more search of the empty text 500 ms later.
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { search.setText(""); MoviesCatalogue.search(panel, ""); }});
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(dp(act, 86), controlHeight(act)); clearLp.leftMargin = dp(act, 6); compact.addView(clear, clearLp);
        Button find = new Button(act); find.setText("Find"); find.setAllCaps(false); find.setTextColor(0xFFFFFFFF); find.setBackground(shape(act, 0xFF30343C, 14)); find.setOnClickListener(v -> MoviesCatalogue.submit(panel));
        LinearLayout.LayoutParams findLp = new LinearLayout.LayoutParams(dp(act, 68), controlHeight(act)); findLp.leftMargin = dp(act, 6); compact.addView(find, findLp); filter.addView(compact, new LinearLayout.LayoutParams(-1, -2));
        // Returns whatever SearchActions reports, which tells the framework whether the IME action
        // was consumed.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView v, int a, KeyEvent e) { return SearchActions.onlineEditor(panel, a, e); }});
        // Each edit cancels the pending search and reposts it 500 ms ahead, so only a pause of 500
        // ms triggers a search. The text is read when the search runs, so typing "abc" quickly
        // gives one search for "abc".
        search.addTextChangedListener(new TextWatcher() { private final Handler h = new Handler(Looper.getMainLooper()); private final Runnable run = new Runnable() { public void run() { MoviesCatalogue.search(panel, search.getText().toString()); }}; public void beforeTextChanged(CharSequence s,int a,int b,int c) {} public void onTextChanged(CharSequence s,int a,int b,int c) { h.removeCallbacks(run); h.postDelayed(run,500);} public void afterTextChanged(Editable s) {} });
        detach(categories);
        LinearLayout.LayoutParams categoryLp = new LinearLayout.LayoutParams(-1, -2);
        categoryLp.setMargins(0, dp(act, 8), 0, 0);
        filter.addView(categories, categoryLp);
        content.addView(filter, new LinearLayout.LayoutParams(-1, -2));

        // The panel's `grid` field now points at this instance, so later code that reads it sees
        // the new grid.
        ReferenceGrid grid = new ReferenceGrid(act); set(panel, "grid", grid);
        grid.setNumColumns(columns(act)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(act,16)); grid.setVerticalSpacing(dp(act,18));
        grid.setPadding(dp(act,4), 0, dp(act,8), 0); grid.setClipToPadding(false);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The grid itself takes no focus, but FOCUS_AFTER_DESCENDANTS still lets its item views
        // receive focus.
        grid.setVerticalScrollBarEnabled(false); grid.setFocusable(false);
        grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1,-2); gridLp.topMargin = dp(act,16);
        gridLp.topMargin = 0;
        content.addView(grid, gridLp);

        TextView status = (TextView) get(panel, "status"); detach(status); status.setTextColor(0xFFBCB5C5); status.setTextSize(11); status.setPadding(0,dp(act,10),0,dp(act,6)); content.addView(status, new LinearLayout.LayoutParams(-1,-2));
        Button previous = (Button) get(panel, "previous"); Button next = (Button) get(panel, "next"); TextView pageLabel = (TextView) get(panel, "pageLabel");
        LinearLayout pager = new LinearLayout(act); pager.setGravity(Gravity.CENTER_VERTICAL);
        // Button extends TextView, so all three views, not only `pageLabel`, get white 12 sp text
        // over the same rounded fill.
        for (View v : new View[]{previous,pageLabel,next}) { detach(v); v.setBackground(shape(act,0xFF1B1924,12)); if (v instanceof TextView) { TextView tv=(TextView)v; tv.setTextColor(Color.WHITE); tv.setTextSize(12); } }
        // Previous and Next split the width left over around a fixed 92 dp label, and all three
        // are 48 dp tall.
        pageLabel.setGravity(Gravity.CENTER); pager.addView(previous, new LinearLayout.LayoutParams(0,dp(act,48),1f)); pager.addView(pageLabel, new LinearLayout.LayoutParams(dp(act,92),dp(act,48))); pager.addView(next, new LinearLayout.LayoutParams(0,dp(act,48),1f));
        // Called last, after every view is attached and the `grid` field has been replaced.
        content.addView(pager, new LinearLayout.LayoutParams(-1,-2)); TvBrowse.mount(panel, act);
    }
    /**
     * A 411 dp wide phone gets 3 columns; a screen 600 dp wide or more gets 5.
     */
    static int columns(Activity a) { return a.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3; }
    /**
     * At fontScale 1.0 the formula gives round(42) = 42, which is raised to the 48 dp floor; at
     * 1.3 it gives 10 + 41.6 → 52 dp. The result is in pixels.
     */
    static int titleHeight(Activity a) {
        return dp(a, Math.max(48, Math.round(10 + a.getResources().getConfiguration().fontScale * 32)));
    }
    /**
     * At fontScale 1.0 the formula gives 50, which is raised to the 54 dp floor; at 1.3 it gives
     * 20 + 39 = 59 dp, returned as pixels.
     */
    static int controlHeight(Activity a) {
        return dp(a, Math.max(54, Math.round(20 + a.getResources().getConfiguration().fontScale * 30)));
    }
    /**
     * `cardWidth` is in pixels. The poster is 2:3, using the width minus 12 dp; 16 dp and the
     * title height are then added. At density 1 a 112 px card gives 150 + 16 + 48 = 214 px, and
     * the `max` keeps the poster at least 1 px.
     */
    static int cardHeight(Activity a, int cardWidth) {
        return Math.max(1, (cardWidth - dp(a, 12)) * 3 / 2) + dp(a, 16) + titleHeight(a);
    }
    static final class ReferenceGrid extends GridView {
        private final Activity host;
        ReferenceGrid(Activity a) { super(a); host = a; }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // When TvBrowse reports the grid as bounded, normal GridView measuring applies and the
            // grid scrolls itself.
            if (TvBrowse.bounded(this)) { super.onMeasure(widthSpec, heightSpec); return; }
            int columns = columns(host); int available = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            // Example: 360 px available, 3 columns and 16 px spacing give (360 − 32) / 3 = 109 px.
            // The width is never below `controlHeight`.
            int width = Math.max(controlHeight(host), (available - (columns - 1) * getHorizontalSpacing()) / columns);
            // Ceiling division: 7 items in 3 columns make 3 rows, and 0 items or no adapter make 0
            // rows.
            int count = getAdapter() == null ? 0 : getAdapter().getCount(); int rows = (count + columns - 1) / columns;
            // With 0 rows the spacing term clamps to 0, and the outer `max` keeps the height at 1
            // px.
            int actual = Math.max(1, cardHeight(host, width) * rows + Math.max(0, rows - 1) * getVerticalSpacing());
            // EXACTLY forces this height whatever limit the parent's spec carried.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(actual, MeasureSpec.EXACTLY));
        }
    }
}
