/*
 * Rearranges the existing views of a cinema browsing panel into a compact TV layout, reading the
 * panel's private fields by reflection, and restyles cards on non-TV devices. install reads the
 * panel's views and hides the rows that held them. It moves the heading, search field, sort
 * spinner and status to the top of the root, and replaces the original action buttons with new
 * controls that only forward clicks to them. refresh relabels the added region button from the
 * panel's cinemaRegion value, and the region dialog calls it after each choice. wire links D-pad
 * focus between the new controls and the grid.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.ralnenix.client.ButtonBorder172;
import tv.ralnenix.premium.PageTheme;

public final class CinemaTv {
    private static final String TAG = "cinema-tv-region";

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so a field
     * inherited by the panel throws NoSuchFieldException; every caller here catches it and quietly
     * does nothing.
     */
    static Object field(Object owner, String name) throws Exception {
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns true for every UI mode type except television. install therefore runs only on TV,
     * and card runs only off TV.
     */
    private static boolean mobile(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 1.5 a radius of 7 becomes
     * 10.5, which rounds to 11.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable shape(Context context, int color, int radius) {
        var result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(context, radius));
        return result;
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup, so each moved view
     * passes through here first.
     */
    private static void detach(View child) {
        if (child.getParent() instanceof ViewGroup parent) parent.removeView(child);
    }

    /**
     * Depth-first search for the first Button whose label exactly equals text. Matching is
     * case-sensitive, so "go" would not find the "Go" button.
     */
    private static Button find(View root, String text) {
        if (root instanceof Button button && text.equals(button.getText().toString())) return button;
        if (!(root instanceof ViewGroup group)) return null;
        for (int i = 0; i < group.getChildCount(); i++) {
            var result = find(group.getChildAt(i), text);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Disabled targets are skipped, so forwarded clicks respect the enabled state the panel set on
     * its own buttons.
     */
    static void click(View view) {
        if (view.isEnabled()) view.performClick();
    }

    private static boolean contains(View root, View child) {
        if (root == child) return true;
        if (!(root instanceof ViewGroup group)) return false;
        for (int i = 0; i < group.getChildCount(); i++) if (contains(group.getChildAt(i), child)) return true;
        return false;
    }

    /**
     * Hides the row that held a moved view, unless that row is root itself or also holds the grid,
     * since hiding either would hide the results. It reads getParent, so it must run before detach
     * clears it.
     */
    private static void hideRow(View child, LinearLayout root, GridView grid) {
        if (child.getParent() instanceof ViewGroup row && row != root && !contains(row, grid)) row.setVisibility(View.GONE);
    }

    private static LinearLayout row(Context context) {
        var result = new LinearLayout(context);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    /**
     * Marks the region button installed here, so refresh can tell it apart from any other view
     * that carries the same tag.
     */
    private static final class Region extends Button {
        final Object panel;

        Region(Context context, Object panel) {
            super(context);
            this.panel = panel;
        }
    }

    /**
     * Both setMinWidth and setMinimumWidth are zeroed because TextView and View each enforce their
     * own minimum. Height keeps a 48dp floor, matching the row height used for touch and focus.
     */
    private static Button button(Context context, String text, String description) {
        var result = new Button(context);
        result.setText(text);
        result.setContentDescription(description);
        result.setTextColor(0xffeeeeef);
        result.setTextSize(14);
        result.setSingleLine(true);
        result.setAllCaps(false);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setMinHeight(0);
        result.setMinimumHeight(dp(context, 48));
        result.setPadding(dp(context, 10), 0, dp(context, 10), 0);
        result.setBackground(focus(context));
        return result;
    }

    /**
     * StateListDrawable uses the first state set that matches, so focused wins over pressed. The
     * empty set matches everything and must therefore come last.
     */
    private static Drawable focus(Context context) {
        var result = new StateListDrawable();
        var focused = shape(context, 0xff343b49, 7);
        ButtonBorder172.clear(focused, dp(context, 2), 0xffe2e6ed);
        result.addState(new int[] { android.R.attr.state_focused }, focused);
        result.addState(new int[] { android.R.attr.state_pressed }, shape(context, 0xff414958, 7));
        result.addState(new int[] {}, shape(context, 0xff20242c, 7));
        return result;
    }

    /**
     * Same states as focus, except that the resting background is transparent, so the icon shows
     * without a filled chip until it is focused or pressed.
     */
    private static Drawable iconFocus(Context context) {
        var result = new StateListDrawable();
        var focused = shape(context, 0xff343b49, 7);
        ButtonBorder172.clear(focused, dp(context, 2), 0xffe2e6ed);
        result.addState(new int[] { android.R.attr.state_focused }, focused);
        result.addState(new int[] { android.R.attr.state_pressed }, shape(context, 0xff414958, 7));
        result.addState(new int[] {}, shape(context, Color.TRANSPARENT, 7));
        return result;
    }

    public static void refresh(Object panel) {
        try {
            // The region button is found by its tag, so refresh does nothing before install has
            // run, or on non-TV devices where install returns early.
            var region = ((LinearLayout) field(panel, "root")).findViewWithTag(TAG);
            if (!(region instanceof Region button)) return;
            var code = (String) field(panel, "cinemaRegion");
            // "GB" shows "UK", "US" shows "USA", and any other value, null included, shows "UK +
            // USA".
            var value = "GB".equals(code) ? "UK" : "US".equals(code) ? "USA" : "UK + USA";
            button.setText(value + "  ▾");
        } catch (Exception ignored) {}
    }

    public static void install(Object panel) {
        try {
            var host = (Activity) field(panel, "host");
            if (mobile(host)) return;
            var root = (LinearLayout) field(panel, "root");
            // The tag check makes install idempotent: a second call finds the region button and
            // leaves the layout untouched.
            if (root.findViewWithTag(TAG) != null) return;
            var heading = (TextView) field(panel, "heading");
            var status = (TextView) field(panel, "status");
            var input = (EditText) field(panel, "search");
            var sort = (Spinner) field(panel, "order");
            var grid = (GridView) field(panel, "grid");
            var filters = (View) field(panel, "filters");
            var sources = find(root, "Sources");
            var options = find(root, "Player options");
            var history = find(root, "History");
            var refreshButton = find(root, "Go");
            var clearButton = find(root, "Clear");
            var cinemaRegion = new Button[] { (Button) field(panel, "films"), (Button) field(panel, "series"), (Button) field(panel, "cinemaButton") };
            // Nothing has been changed yet at this point, so if any button label is missing the
            // layout stays exactly as the panel built it.
            if (sources == null || options == null || history == null || refreshButton == null || clearButton == null) return;
            // These run before the detach calls below, because once a view is detached its old row
            // can no longer be found.
            hideRow(heading, root, grid);
            hideRow(options, root, grid);
            hideRow(input, root, grid);
            hideRow(sort, root, grid);
            filters.setVisibility(View.GONE);
            sources.setVisibility(View.GONE);
            options.setVisibility(View.GONE);
            history.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            detach(heading);
            detach(input);
            detach(sort);
            detach(status);
            var controls = row(host);
            heading.setTextSize(22);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setPadding(0, 0, 0, 0);
            // The heading takes all width left over by the fixed 104dp Options button through its
            // layout weight of 1.
            controls.addView(heading, new LinearLayout.LayoutParams(0, dp(host, 44), 1));
            var overflow = button(host, "Options", "Cinema options");
            overflow.setTextSize(14);
            controls.addView(overflow, new LinearLayout.LayoutParams(dp(host, 104), dp(host, 40)));
            overflow.setOnClickListener(x -> {
                var menu = new PopupMenu(host, overflow);
                // Each menu item id is its index into targets, so the click listener maps the
                // chosen item straight back to its button. Enabled states are copied each time the
                // menu opens.
                var targets = new Button[] { sources, options, history };
                var labels = new String[] { "Sources", "Player options", "History" };
                for (int j = 0; j < labels.length; j++) menu.getMenu().add(0, j, j, labels[j]).setEnabled(targets[j].isEnabled());
                menu.setOnMenuItemClickListener(item -> {
                    click(targets[item.getItemId()]);
                    return true;
                });
                menu.show();
            });
            var searchRow = row(host);
            var border = shape(host, 0xff1b1c20, 8);
            ButtonBorder172.clear(border, dp(host, 1), 0xff35373e);
            searchRow.setBackground(border);
            input.setBackgroundColor(Color.TRANSPARENT);
            input.setHint("Search cinema films");
            input.setTextSize(14);
            input.setPadding(dp(host, 12), 0, 0, 0);
            input.setMinimumHeight(dp(host, 48));
            input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(input, new LinearLayout.LayoutParams(0, dp(host, 48), 1));
            var glass = new ImageButton(host);
            glass.setImageDrawable(new SearchIcon());
            glass.setContentDescription("Search cinema films");
            glass.setBackground(iconFocus(host));
            glass.setPadding(dp(host, 10), dp(host, 10), dp(host, 10), dp(host, 10));
            glass.setScaleType(ImageView.ScaleType.FIT_CENTER);
            searchRow.addView(glass, new LinearLayout.LayoutParams(dp(host, 48), dp(host, 48)));
            // The glass, the search key and Enter all forward to the hidden "Go" button, so the
            // panel's own search logic still runs.
            glass.setOnClickListener(x -> click(refreshButton));
            input.setOnEditorActionListener((v, id, event) -> {
                // Proceeds on the IME search action, or on an Enter key release. An Enter press
                // with ACTION_DOWN returns false and is left to the default handling.
                if (id != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_UP)) return false;
                click(refreshButton);
                return true;
            });
            var clear = button(host, "×", "Clear search");
            clear.setTextSize(22);
            clear.setBackground(focus(host));
            searchRow.addView(clear, new LinearLayout.LayoutParams(dp(host, 48), dp(host, 48)));
            // The clear button starts hidden when the field is empty, and the watcher below keeps
            // its visibility in step afterwards.
            clear.setVisibility(input.length() == 0 ? View.GONE : View.VISIBLE);
            clear.setOnClickListener(x -> click(clearButton));
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Focus moves to the input before clear is hidden, so focus is never left on a
                    // view that has just become GONE.
                    if (text.length() == 0 && clear.hasFocus()) input.requestFocus();
                    clear.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
                }
                public void afterTextChanged(Editable text) {}
            });
            var region = new Region(host, panel);
            region.setTag(TAG);
            region.setTextColor(0xffeeeeef);
            region.setTextSize(13);
            region.setSingleLine(true);
            region.setAllCaps(false);
            region.setMinWidth(0);
            region.setMinimumWidth(0);
            region.setPadding(dp(host, 10), 0, dp(host, 10), 0);
            region.setBackground(focus(host));
            var regionParams = new LinearLayout.LayoutParams(dp(host, 136), dp(host, 44));
            regionParams.leftMargin = dp(host, 8);
            searchRow.addView(region, regionParams);
            region.setOnClickListener(x -> {
                try {
                    var current = (String) field(panel, "cinemaRegion");
                    // The dialog index follows the same order as the label mapping in refresh: 0
                    // for "GB", 1 for "US", 2 for anything else. The same index picks the entry of
                    // cinemaRegion that is clicked.
                    int selected = "GB".equals(current) ? 0 : "US".equals(current) ? 1 : 2;
                    PageTheme.show(new AlertDialog.Builder(host).setTitle("Cinema region").setSingleChoiceItems(new String[] { "UK", "USA", "UK + USA" }, selected, (d, which) -> {
                        d.dismiss();
                        click(cinemaRegion[which]);
                        // Called after the forwarded click, so the label reads the cinemaRegion
                        // value that the click has just produced.
                        refresh(panel);
                    }).setNegativeButton("Cancel", null));
                } catch (Exception ignored) {}
            });
            var sortParams = new LinearLayout.LayoutParams(dp(host, 142), dp(host, 44));
            sortParams.leftMargin = dp(host, 8);
            sort.setMinimumHeight(dp(host, 44));
            sort.setPadding(dp(host, 8), 0, dp(host, 8), 0);
            sort.setBackground(focus(host));
            searchRow.addView(sort, sortParams);
            // Inserted at indices 0, 1 and 2, so the new controls row, search row and status sit
            // above whatever the root already held.
            root.addView(controls, 0, new LinearLayout.LayoutParams(-1, -2));
            var searchParams = new LinearLayout.LayoutParams(-1, -2);
            searchParams.topMargin = dp(host, 8);
            root.addView(searchRow, 1, searchParams);
            wire(input, glass, clear, region, sort, overflow, grid);
            status.setTextSize(12);
            status.setPadding(dp(host, 2), dp(host, 10), 0, dp(host, 8));
            root.addView(status, 2, new LinearLayout.LayoutParams(-1, -2));
            refresh(panel);
        } catch (Exception ignored) {}
    }

    private static void wire(EditText input, View glass, View clear, View region, View sort, View overflow, GridView grid) {
        var controls = new View[] { input, glass, clear, region, sort, overflow };
        // Views without an id get consecutive fixed ids so focus links can refer to them.
        int id = 0x00b72100;
        // The grid is numbered first. If it and all six controls lack ids, the grid gets the base
        // value and input, glass, clear, region, sort and overflow get the next six in that order.
        if (grid.getId() == View.NO_ID) grid.setId(id++);
        for (var control : controls) {
            if (control.getId() == View.NO_ID) control.setId(id++);
            control.setNextFocusDownId(grid.getId());
        }
        grid.setNextFocusUpId(input.getId());
        // This runs after the loop, so it replaces the grid target the loop gave overflow and
        // sends Down from Options to the sort spinner.
        overflow.setNextFocusDownId(sort.getId());
        input.setNextFocusRightId(glass.getId());
        glass.setNextFocusLeftId(input.getId());
        region.setNextFocusRightId(sort.getId());
        sort.setNextFocusLeftId(region.getId());
    }

    /**
     * Draws a magnifier on a 24-unit square scaled to the smaller side of its bounds and centred.
     * In 48 by 28 px bounds s is 28/24, so the lens radius is 7 px.
     */
    private static final class SearchIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public void draw(Canvas canvas) {
            Rect r = getBounds();
            float s = Math.min(r.width(), r.height()) / 24F;
            float left = r.exactCenterX() - 12 * s, top = r.exactCenterY() - 12 * s;
            paint.setColor(0xffe4e6eb);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * s);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawCircle(left + 10 * s, top + 10 * s, 6 * s, paint);
            // The handle starts just outside the lens edge and runs diagonally toward the lower
            // right of the square.
            canvas.drawLine(left + 14.5f * s, top + 14.5f * s, left + 20 * s, top + 20 * s, paint);
        }

        public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Runs only off TV. The child at index 1 is styled as the title, with 14sp text, up to two
     * lines and 8dp top padding. Other text children get 12sp on one line, and images are only
     * center-cropped.
     */
    public static void card(LinearLayout card) {
        if (!mobile(card.getContext())) return;
        var context = card.getContext();
        card.setPadding(0, 0, 0, dp(context, 8));
        for (int i = 0; i < card.getChildCount(); i++) {
            var child = card.getChildAt(i);
            if (child instanceof ImageView image) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (child instanceof TextView text) {
                text.setMinLines(1);
                text.setMinimumHeight(0);
                var params = text.getLayoutParams();
                // Fixed heights are switched to WRAP_CONTENT so the text can shrink to the lines
                // it actually shows.
                if (params != null && params.height != LinearLayout.LayoutParams.WRAP_CONTENT) {
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    text.setLayoutParams(params);
                }
                text.setPadding(dp(context, 10), dp(context, i == 1 ? 8 : 4), dp(context, 10), 0);
                if (i == 1) text.setTextSize(14); else text.setTextSize(12);
                text.setMaxLines(i == 1 ? 2 : 1);
            }
        }
    }
}
