/*
 * Rearranges an existing cinema panel into a compact phone layout, reading the panel's views
 * through reflection. It inserts four rows at the top of the panel's root: a heading with an
 * options menu, a search row, a region and sort row, and the status line. The original buttons
 * stay in the tree but are hidden, and the new controls forward to them through click(), so the
 * panel's own handlers still do the work. install() needs the panel's fields already set. The
 * region button it adds carries a tag that marks the layout as built, and refresh() rewrites that
 * button's label from the panel's region field.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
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

// Reparents the cinema panel's existing controls into a compact layout
// on devices that are not televisions (mobile() is just a uiMode check).
// The panel's fields are reached by reflection.
public final class CinemaCompact {
    /**
     * Tag on the region button: install() looks for it to avoid building the layout twice, and
     * refresh() uses it to find the button.
     */
    private static final String TAG = "cinema-compact-region";

    /**
     * Only finds fields declared on the object's own runtime class, not inherited ones. A missing
     * name throws NoSuchFieldException, which every caller here swallows.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * True for every uiMode type except television, so phones, tablets, desk docks and cars all
     * count; masking keeps night-mode bits out of the comparison.
     */
    private static boolean mobile(Context host) {
        return (host.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Converts dp to whole pixels with rounding; for example, 48 at density 2.75 gives 132.
     */
    private static int dp(Context host, int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Solid rounded background whose radius is given in dp and converted here.
     */
    private static GradientDrawable shape(Context host, int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(host, radius));
        return drawable;
    }

    /**
     * Frees the view for a new row, because addView throws if the child still has a parent.
     */
    private static void detach(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    /**
     * Depth-first search for the first Button whose text matches exactly, case included. It
     * returns null when nothing matches, and install() then stops.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                Button found = find(group.getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Forwards to a panel button only while it is enabled, so a new control does nothing when the
     * original action is unavailable.
     */
    static void click(View target) {
        if (target.isEnabled()) {
            target.performClick();
        }
    }

    /**
     * True if child is parent itself or anywhere beneath it.
     */
    private static boolean contains(View parent, View child) {
        if (parent == child) {
            return true;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (contains(group.getChildAt(index), child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides the container holding a control, but never the root panel itself or a container that
     * also holds the grid, since hiding those would hide the results.
     */
    private static void hideRow(View child, LinearLayout panel, GridView grid) {
        if (child.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != panel && !contains(parent, grid)) {
                parent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Horizontal row, the LinearLayout default, with children centred vertically.
     */
    private static LinearLayout row(Context host) {
        LinearLayout built = new LinearLayout(host);
        built.setGravity(Gravity.CENTER_VERTICAL);
        return built;
    }

    /**
     * Compact dark button: the minimum widths and height are cleared, so only the 48dp minimum
     * height and the given padding set its size.
     */
    private static Button button(Context host, String text, String accessibility) {
        Button built = new Button(host);
        built.setText(text);
        built.setContentDescription(accessibility);
        built.setTextColor(0xffeeeeef);
        built.setTextSize(14);
        built.setSingleLine(true);
        built.setAllCaps(false);
        built.setMinWidth(0);
        built.setMinimumWidth(0);
        built.setMinHeight(0);
        built.setMinimumHeight(dp(host, 48));
        built.setPadding(dp(host, 10), 0, dp(host, 10), 0);
        built.setBackground(shape(host, 0xff202126, 8));
        return built;
    }

    /**
     * Any exception, such as a missing field or a failed cast, is swallowed and ends the rebuild
     * at that step.
     */
    public static void install(final Object panel) {
        try {
            final Activity host = (Activity) field(panel, "host");
            if (!mobile(host)) return;
            final LinearLayout root = (LinearLayout) field(panel, "root");
            // The tagged button is only present after an earlier install() has added its rows, so
            // repeat calls return here.
            if (root.findViewWithTag(TAG) != null) return;
            TextView heading = (TextView) field(panel, "heading");
            TextView status = (TextView) field(panel, "status");
            final EditText search = (EditText) field(panel, "search");
            Spinner order = (Spinner) field(panel, "order");
            GridView grid = (GridView) field(panel, "grid");
            View filters = (View) field(panel, "filters");
            final Button sources = find(root, "Sources");
            final Button players = find(root, "Player options");
            final Button history = find(root, "History");
            final Button go = find(root, "Go");
            final Button clear = find(root, "Clear");
            final Button films = (Button) field(panel, "films");
            final Button series = (Button) field(panel, "series");
            final Button cinemaButton = (Button) field(panel, "cinemaButton");
            // Text lookups can come back null. Stopping here, before anything is hidden or moved,
            // leaves the panel as it was.
            if (sources == null || players == null || history == null || go == null || clear == null) return;

            // The old rows must be hidden while the controls are still inside them, because after
            // detach() the parent can no longer be found.
            hideRow(heading, root, grid);
            hideRow(players, root, grid);
            hideRow(search, root, grid);
            hideRow(order, root, grid);
            filters.setVisibility(View.GONE);
            sources.setVisibility(View.GONE);
            players.setVisibility(View.GONE);
            history.setVisibility(View.GONE);
            go.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
            // These four views are moved into the new rows below; the buttons stay where they are,
            // only hidden.
            detach(heading);
            detach(search);
            detach(order);
            detach(status);

            LinearLayout top = row(host);
            heading.setTextSize(22);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setPadding(0, 0, 0, 0);
            // Zero width with weight 1 gives the heading all the space the 48dp options button
            // leaves.
            top.addView(heading, new LinearLayout.LayoutParams(0, dp(host, 52), 1));
            final Button options = button(host, "\u22ee", "Cinema options");
            options.setTextSize(24);
            options.setBackgroundColor(0);
            top.addView(options, new LinearLayout.LayoutParams(dp(host, 48), dp(host, 48)));
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View target) {
                    // The menu is rebuilt on every tap, so the enabled state of each item matches
                    // its button at that moment.
                    PopupMenu menu = new PopupMenu(host, options);
                    // Menu item ids are array indexes, so the click listener maps an item straight
                    // back to its button.
                    final Button[] actions = {sources, players, history};
                    String[] labels = {"Sources", "Player options", "History"};
                    for (int index = 0; index < actions.length; index++) {
                        menu.getMenu().add(0, index, index, labels[index])
                            .setEnabled(actions[index].isEnabled());
                    }
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            click(actions[item.getItemId()]);
                            return true;
                        }
                    });
                    menu.show();
                }
            });

            LinearLayout searchRow = row(host);
            GradientDrawable searchFrame = shape(host, 0xff1b1c20, 8);
            ButtonBorder172.clear(searchFrame, dp(host, 1), 0xff35373e);
            searchRow.setBackground(searchFrame);
            // The row's frame draws the outline, so the field's own background is made
            // transparent.
            search.setBackgroundColor(0);
            search.setHint("Search cinema films");
            search.setTextSize(14);
            search.setPadding(dp(host, 12), 0, 0, 0);
            search.setMinimumHeight(dp(host, 48));
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(host, 48), 1));
            ImageButton searchButton = new ImageButton(host);
            searchButton.setImageDrawable(new SearchIcon());
            searchButton.setContentDescription("Search cinema films");
            searchButton.setBackgroundColor(0);
            searchRow.addView(searchButton, new LinearLayout.LayoutParams(dp(host, 48), dp(host, 48)));
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View target) {
                    click(go);
                }
            });
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                    // Accepts the keyboard's search action, or a hardware Enter on key-up only, so
                    // one press does not trigger twice. The event can be null, hence the null
                    // check.
                    if (action == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                        click(go);
                        return true;
                    }
                    // Returning false leaves other editor actions to their default handling.
                    return false;
                }
            });
            final Button erase = button(host, "\u00d7", "Clear search");
            erase.setTextSize(22);
            erase.setBackgroundColor(0);
            searchRow.addView(erase, new LinearLayout.LayoutParams(dp(host, 48), dp(host, 48)));
            // Starts in step with any text already in the field; the watcher below keeps it
            // updated as the text changes.
            erase.setVisibility(search.length() == 0 ? View.GONE : View.VISIBLE);
            erase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View target) {
                    click(clear);
                }
            });
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    erase.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable edited) {
                }
            });

            LinearLayout region = row(host);
            final Region regionButton = new Region(host, panel);
            regionButton.setTag(TAG);
            regionButton.setTextColor(0xffeeeeef);
            regionButton.setTextSize(13);
            regionButton.setSingleLine(true);
            regionButton.setAllCaps(false);
            regionButton.setMinWidth(0);
            regionButton.setMinimumWidth(0);
            regionButton.setPadding(dp(host, 10), 0, dp(host, 10), 0);
            regionButton.setBackground(shape(host, 0xff202126, 8));
            region.addView(regionButton, new LinearLayout.LayoutParams(0, dp(host, 44), 1));
            regionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View target) {
                    try {
                        // The region is read on each tap, so the dialog preselects the current
                        // value.
                        String current = (String) field(panel, "cinemaRegion");
                        // Maps the stored code to a row: "GB" gives 0, "US" gives 1, and anything
                        // else, null included, gives 2.
                        int choice = "GB".equals(current) ? 0 : "US".equals(current) ? 1 : 2;
                        // The chosen row index selects the button to click, so this order must
                        // line up with the dialog's rows.
                        final Button[] regions = {films, series, cinemaButton};
                        PageTheme.show(new AlertDialog.Builder(host)
                            .setTitle("Cinema region")
                            .setSingleChoiceItems(new String[] {"UK", "USA", "UK + USA"}, choice,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int chosen) {
                                        // The label is refreshed right after the click. It reads
                                        // the region field, so it only shows the new value if the
                                        // clicked button updated that field synchronously.
                                        dialog.dismiss();
                                        click(regions[chosen]);
                                        refresh(panel);
                                    }
                                })
                            .setNegativeButton("Cancel", null));
                    } catch (Exception ignored) {
                    }
                }
            });
            // The sort spinner shares the row equally with the region button, with an 8dp gap
            // between them.
            LinearLayout.LayoutParams sortLayout = new LinearLayout.LayoutParams(0, dp(host, 44), 1);
            sortLayout.leftMargin = dp(host, 8);
            order.setMinimumHeight(dp(host, 44));
            order.setPadding(dp(host, 8), 0, dp(host, 8), 0);
            order.setBackground(shape(host, 0xff202126, 8));
            region.addView(order, sortLayout);

            // Indexes 0 to 3 place the four new rows above whatever the root still holds.
            root.addView(top, 0, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(-1, -2);
            searchLayout.topMargin = dp(host, 8);
            root.addView(searchRow, 1, searchLayout);
            LinearLayout.LayoutParams regionLayout = new LinearLayout.LayoutParams(-1, -2);
            regionLayout.topMargin = dp(host, 10);
            root.addView(region, 2, regionLayout);
            status.setTextSize(12);
            status.setPadding(dp(host, 2), dp(host, 10), 0, dp(host, 8));
            root.addView(status, 3, new LinearLayout.LayoutParams(-1, -2));
            // Runs only after the region row is in root, because refresh() finds the button
            // through root.
            refresh(panel);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns quietly if install() has not added the region button. Unknown or null codes show the
     * combined label.
     */
    public static void refresh(Object panel) {
        try {
            View region = ((LinearLayout) field(panel, "root")).findViewWithTag(TAG);
            if (!(region instanceof Region)) return;
            String current = (String) field(panel, "cinemaRegion");
            ((Region) region).setText(("GB".equals(current) ? "UK" : "US".equals(current) ? "USA" : "UK + USA")
                + "  \u25be");
        } catch (Exception ignored) {
        }
    }

    // On non-TV devices: crops poster images and lets the title wrap to two lines.
    public static void card(LinearLayout card) {
        // On television the card is left unchanged.
        if (!mobile(card.getContext())) return;
        Context host = card.getContext();
        card.setPadding(0, 0, 0, dp(host, 8));
        // Child position decides the style. Text at index 1 gets 14sp, 8dp top padding and up to
        // two lines; other text children get 12sp, 4dp and one line.
        for (int index = 0; index < card.getChildCount(); index++) {
            View child = card.getChildAt(index);
            if (child instanceof ImageView) {
                ((ImageView) child).setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                text.setMinLines(1);
                text.setMinimumHeight(0);
                ViewGroup.LayoutParams layout = text.getLayoutParams();
                // A fixed height is switched to wrap content so a second title line is not
                // clipped. setLayoutParams applies the change.
                if (layout != null && layout.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    text.setLayoutParams(layout);
                }
                text.setPadding(dp(host, 10), dp(host, index == 1 ? 8 : 4), dp(host, 10), 0);
                text.setTextSize(index == 1 ? 14 : 12);
                text.setMaxLines(index == 1 ? 2 : 1);
            }
        }
    }

    /**
     * A distinct type for the tagged region button, which refresh() checks with instanceof before
     * setting its text.
     */
    private static final class Region extends Button {
        final Object panel;

        Region(Context host, Object panel) {
            super(host);
            this.panel = panel;
        }
    }

    /**
     * Magnifier icon drawn on a 24-unit grid scaled to the smaller side of its bounds: a ring of
     * radius 5.5 centred at (10.5, 10.5), plus a handle from (14.5, 14.5) to (19, 19).
     */
    private static final class SearchIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // For 48 by 48 bounds the scale is 2, so the ring radius becomes 11 and the stroke
            // 3.6.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            paint.setColor(0xffe4e6eb);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawCircle(bounds.left + 10.5f * scale, bounds.top + 10.5f * scale,
                5.5f * scale, paint);
            canvas.drawLine(bounds.left + 14.5f * scale, bounds.top + 14.5f * scale,
                bounds.left + 19f * scale, bounds.top + 19f * scale, paint);
        }

        /**
         * Alpha and colour filter are stored on the shared paint, so they take effect on the next
         * draw.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colour) {
            paint.setColorFilter(colour);
        }

        @Override
        public int getOpacity() {
            // Translucent because the thin stroke leaves most pixels transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
