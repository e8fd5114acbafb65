/*
 * Restyles an already-built live TV screen and its dialogs in dark colours, finding views by
 * reflecting on private fields of the activity and page objects. apply is the entry point: for the
 * decor view it colours the rail and hands the current page to livePage, which styles lists,
 * controls and the visible category and channel rows; for a root holding a Window tag it restyles
 * that dialog. Helpers write a property only when it differs, and view tags mark one-time setup,
 * so views can be passed through repeatedly. Public methods swallow exceptions, so a missing field
 * ends that pass quietly.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PremiumFinish {
    /**
     * View tag key whose presence means a view's one-time setup (button flags, list selector,
     * progress tint) has already run.
     */
    private static final int KEY = 2131721313;
    /**
     * View tag key caching the state-list background built by skin, so each view keeps one
     * drawable instance across passes.
     */
    private static final int SKIN = 2131721314;
    private static final int BACKGROUND_COLOR = 0xFF0B0B0B;
    private static final int TEXT_COLOR = 0xFFEEEEEE;
    private static final int MUTED = 0xFF9B9B9B;

    /**
     * Converts dp to pixels by screen density, rounding half up: at density 1.5, 5 dp gives 7.5
     * and rounds to 8 pixels.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Masks the UI mode down to its type bits and compares them with television; many sizes and
     * layouts below apply only in that mode.
     */
    private static boolean isTvMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * getDeclaredField searches only the object's exact runtime class, so a field declared in a
     * superclass throws, and the callers' catch blocks absorb it.
     */
    private static Object get(Object object, String field) throws Exception {
        java.lang.reflect.Field value = object.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.get(object);
    }

    /**
     * Builds a rounded rectangle with a 5 dp corner radius; a stroke colour of 0 means no border,
     * and a fill of 0 is fully transparent.
     */
    private static android.graphics.drawable.GradientDrawable box(Context context, int fill, int stroke) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 5));
        if (stroke != 0) drawable.setStroke(dp(context, 2), stroke);
        return drawable;
    }

    /**
     * Entries match first-come in the order added, so disabled beats focused and focused beats
     * pressed; the empty set added last is the fallback, transparent when rendered is true so the
     * idle view shows what lies behind it.
     */
    private static Drawable states(Context context, boolean rendered) {
        android.graphics.drawable.StateListDrawable states =
                new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
                box(context, 0xFF161616, 0));
        states.addState(new int[]{android.R.attr.state_focused},
                box(context, 0xFF303030, 0xFFFFFFFF));
        states.addState(new int[]{android.R.attr.state_pressed},
                box(context, 0xFF303030, 0));
        states.addState(new int[]{android.R.attr.state_activated},
                box(context, 0xFF242424, 0));
        states.addState(new int[]{android.R.attr.state_selected},
                box(context, 0xFF242424, 0));
        states.addState(new int[0],
                box(context, rendered ? 0 : 0xFF191919, 0));
        return states;
    }

    /**
     * The drawable is built once and cached in the SKIN tag, so the rendered flag from a view's
     * first call sticks for later calls. The tint is cleared so it cannot recolour the state
     * fills.
     */
    private static void skin(View view, boolean rendered) {
        android.graphics.drawable.Drawable drawable =
                (android.graphics.drawable.Drawable) view.getTag(SKIN);
        if (drawable == null) {
            drawable = states(view.getContext(), rendered);
            view.setTag(SKIN, drawable);
        }
        if (view.getBackground() != drawable) {
            view.setBackgroundTintList(null);
            view.setBackground(drawable);
        }
    }

    /**
     * Converts the pixel text size back to scaled units and resizes only when it is off by more
     * than 0.1: 26 px at scaled density 2 is 13, so asking for 13 changes nothing. Colour and
     * typeface are also written only when they differ.
     */
    private static void type(TextView view, int dp, int color, boolean medium) {
        float size = view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
        if (Math.abs(size - dp) > 0.1) view.setTextSize(dp);
        if (view.getCurrentTextColor() != color) view.setTextColor(color);
        Typeface typeface = Typeface.create(medium ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL);
        if (!typeface.equals(view.getTypeface())) view.setTypeface(typeface);
    }

    private static void pad(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() != left || view.getPaddingTop() != top
                || view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Integer.MIN_VALUE for either size means leave that dimension as it is. A view with no layout
     * params yet is skipped, and the params are written back only when a dimension actually
     * changed.
     */
    private static void geometry(View view, int width, int height) {
        final android.view.ViewGroup.LayoutParams spec = view.getLayoutParams();
        if (spec == null) return;
        boolean changed = false;
        if (width != Integer.MIN_VALUE && spec.width != width) {
            spec.width = width;
            changed = true;
        }
        if (height != Integer.MIN_VALUE && spec.height != height) {
            spec.height = height;
            changed = true;
        }
        if (changed) view.setLayoutParams(spec);
    }

    /**
     * Styling runs on every call; the KEY tag guards one-time flags, including a 40 dp minimum
     * height on television and 48 dp elsewhere.
     */
    private static void button(Button button) {
        final Context context = button.getContext();
        skin(button, false);
        type(button, 13, TEXT_COLOR, false);
        pad(button, dp(context, 10), 0, dp(context, 10), 0);
        final boolean created = button.getTag(KEY) == null;
        if (created) {
            button.setTag(KEY, Boolean.TRUE);
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(dp(context, isTvMode(context) ? 40 : 48));
            button.setStateListAnimator(null);
            button.setSingleLine(true);
            button.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        // Follows the one-time block that forced a single line; at a font scale above 1.3 on
        // television it allows two lines, once, and because that block never reruns, the change
        // stays.
        if (isTvMode(context)
                && context.getResources().getConfiguration().fontScale > 1.3f
                && button.getTag(2131721318) == null) {
            button.setTag(2131721318, Boolean.TRUE);
            button.setSingleLine(false);
            button.setMaxLines(2);
        }
        // A positive width from FinishRules.controlWidth fixes the button's size on television,
        // with the height taken from controlHeight for the current font scale. The weight is then
        // cleared, since a nonzero LinearLayout weight would hand the button extra space beyond
        // that fixed width.
        final int width = FinishRules.controlWidth(button.getText().toString());
        if (width > 0 && isTvMode(context)) {
            geometry(button, dp(context, width),
                    dp(context, FinishRules.controlHeight(
                            context.getResources().getConfiguration().fontScale)));
            final android.view.ViewGroup.LayoutParams spec = button.getLayoutParams();
            if (spec instanceof LinearLayout.LayoutParams
                    && ((LinearLayout.LayoutParams) spec).weight != 0f) {
                ((LinearLayout.LayoutParams) spec).weight = 0f;
                button.setLayoutParams(spec);
            }
        }
    }

    /**
     * Both cases share one try, so a failure in the decor branch, such as a missing rail field,
     * also skips the dialog branch. A root counts as a dialog when a view tag holds a Window and
     * no descendant is tagged studio-category-visibility.
     */
    public static void apply(View root, Activity activity) {
        try {
            if (root == activity.getWindow().getDecorView()) {
                android.view.View rail = (android.view.View) get(activity, "rail");
                if (rail != null) rail.setBackgroundColor(BACKGROUND_COLOR);
                Object page = currentPage(activity);
                if (page != null) livePage(page);
            }
            if (root.getTag(2131721073) instanceof Window
                    && !contains(root, "studio-category-visibility")) {
                final Window window = (Window) root.getTag(2131721073);
                final boolean styled = root.getTag(2131721317) != null;
                if (!styled) {
                    root.setTag(2131721317, Boolean.TRUE);
                    window.setBackgroundDrawable(box(activity, 0xFF151515, 0));
                    window.setDimAmount(0.65f);
                }
                dialogText(root);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the dialog tree recursively and remaps exact text colours: the listed values become
     * MUTED, a lighter grey or TEXT_COLOR, and any other colour stays. Edit fields, checkable
     * buttons and buttons are left untouched.
     */
    private static void dialogText(View item) {
        if (item instanceof android.widget.EditText
                || item instanceof android.widget.CompoundButton
                || item instanceof Button) return;
        if (item instanceof TextView) {
            final TextView text = (TextView) item;
            switch (text.getCurrentTextColor()) {
                case 0xFF867C90:
                case 0xFFA18AAD:
                case 0xFFA69AAD:
                case 0xFFA79DAE:
                case 0xFFB6A8C2: text.setTextColor(MUTED); break;
                case 0xFFC7C8CE: text.setTextColor(0xFFBDBDBD); break;
                case 0xFFEEE8F3:
                case 0xFFF2EDF5: text.setTextColor(TEXT_COLOR); break;
            }
        }
        if (!(item instanceof android.view.ViewGroup)) return;
        final android.view.ViewGroup group = (android.view.ViewGroup) item;
        for (int i = 0; i < group.getChildCount(); i++) dialogText(group.getChildAt(i));
    }

    private static boolean contains(View view, String tag) {
        return view.findViewWithTag(tag) != null;
    }

    /**
     * Calls the static page(Activity) method of a class loaded by name, passing null as the
     * receiver; lookup and invocation failures propagate to the catch in apply.
     */
    private static Object currentPage(Activity activity) throws Exception {
        Class<?> type = Class.forName("tv.ralnenix.client.PremiumUkLive");
        java.lang.reflect.Method method = type.getDeclaredMethod("page", Activity.class);
        method.setAccessible(true);
        return method.invoke(null, activity);
    }

    /**
     * Proceeds only for an active page that is neither destroyed nor in the player; a null flag
     * throws on unboxing and, like any later failure, is absorbed, leaving the rest of the pass
     * undone.
     */
    public static void livePage(Object page) {
        try {
            if (!(Boolean) get(page, "active")
                    || (Boolean) get(page, "destroyed")
                    || (Boolean) get(page, "inPlayer")) return;
            final LinearLayout library = (LinearLayout) get(page, "library");
            final Context context = library.getContext();
            ((android.view.View) get(page, "pageRoot")).setBackgroundColor(BACKGROUND_COLOR);
            library.setBackgroundColor(BACKGROUND_COLOR);
            final android.widget.ListView groups =
                    (android.widget.ListView) get(page, "categoryList");
            final android.widget.ListView channels = (android.widget.ListView) get(page, "list");
            list(groups); list(channels);
            // On television the category list's container gets a width from
            // FinishRules.categoryWidth for the font scale, but only when that container's own
            // parent is a LinearLayout; its height is left alone.
            if (isTvMode(context) && groups.getParent() instanceof android.view.View
                    && ((android.view.View) groups.getParent()).getParent() instanceof LinearLayout) {
                geometry((android.view.View) groups.getParent(),
                        dp(context, FinishRules.categoryWidth(
                                context.getResources().getConfiguration().fontScale)),
                        Integer.MIN_VALUE);
            }
            chrome(library);
            if (isTvMode(context)
                    && context.getResources().getConfiguration().fontScale > 1.3f) {
                final android.view.View controls = (android.view.View) get(page, "search");
                final android.view.View row = controls.getParent() instanceof android.view.View
                        ? (android.view.View) controls.getParent() : null;
                if (row instanceof LinearLayout
                        && ((LinearLayout) row).getOrientation() == LinearLayout.HORIZONTAL) {
                    geometry(row, Integer.MIN_VALUE,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            // A ListView's children are only the rows currently attached, so this loop styles just
            // those rows.
            for (int i = 0; i < groups.getChildCount(); i++) category(groups.getChildAt(i));
            for (int i = 0; i < channels.getChildCount(); i++) channel(channels.getChildAt(i));
            final EditText search = (EditText) get(page, "search");
            skin(search, false);
            type(search, 14, TEXT_COLOR, false);
            search.setHintTextColor(0xFF878787);
            pad(search, dp(context, 14), 0, dp(context, 10), 0);
        } catch (Exception ignored) { }
    }

    /**
     * Runs once per list via KEY. A 6 dp divider in the background colour separates the rows; the
     * selector shows a white 2 dp outline on focus, a faint fill when pressed, and nothing
     * otherwise.
     */
    private static void list(android.widget.ListView list) {
        if (list.getTag(KEY) != null) return;
        list.setTag(KEY, Boolean.TRUE);
        final Context context = list.getContext();
        list.setBackgroundColor(BACKGROUND_COLOR);
        list.setCacheColorHint(0);
        list.setDivider(new android.graphics.drawable.ColorDrawable(BACKGROUND_COLOR));
        list.setDividerHeight(dp(context, 6));
        tv.ralnenix.client.Focus135.behind(list);
        final android.graphics.drawable.StateListDrawable states =
                new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                box(context, 0, 0xFFFFFFFF));
        states.addState(new int[]{android.R.attr.state_pressed},
                box(context, 0x28333333, 0));
        states.addState(new int[0], new android.graphics.drawable.ColorDrawable(0));
        list.setSelector(states);
        list.setVerticalScrollBarEnabled(false);
    }

    /**
     * Depth-first walk that skips AdapterView and WebView subtrees. Buttons are renamed, styled
     * and not descended into; other labels are matched by their exact text and left alone when it
     * differs.
     */
    private static void chrome(View view) {
        if (view instanceof android.widget.AdapterView
                || view instanceof android.webkit.WebView) return;
        if (view instanceof Button) {
            final Button button = (Button) view;
            if (button.getText().toString().equals("Provider channels")) {
                button.setText("Provider");
            }
            button(button);
            return;
        }
        if (view instanceof TextView && !(view instanceof android.widget.EditText)) {
            final TextView text = (TextView) view;
            final String value = text.getText().toString();
            if (view instanceof android.widget.TextClock) {
                type(text, value.contains(":") ? 16 : 10,
                        value.contains(":") ? TEXT_COLOR : MUTED, false);
            } else if (value.equals("LIVE TELEVISION")) {
                if (text.getVisibility() != View.GONE) text.setVisibility(View.GONE);
            } else if (value.equals("Live TV")) {
                if (isTvMode(view.getContext())) {
                    type(text, 26, TEXT_COLOR, true);
                } else if (text.getVisibility() != View.GONE) {
                    text.setVisibility(View.GONE);
                }
            } else if (value.equals("UK & Ireland · Now & next")) {
                type(text, 12, MUTED, false);
            } else if (value.equals("CHANNEL") || value.equals("ON NOW")
                    || value.equals("UP NEXT") || value.equals("BROWSE")) {
                type(text, 10, 0xFF8C8C8C, true);
            }
        }
        if (view instanceof LinearLayout) {
            final LinearLayout row = (LinearLayout) view;
            // The switcher row must hold exactly two buttons, UK & Ireland and one starting with
            // Provider; startsWith matters because this check runs before the walk reaches the
            // children, so that button may still read Provider channels.
            boolean sources = row.getChildCount() == 2;
            for (int i = 0; i < row.getChildCount() && sources; i++) {
                final View item = row.getChildAt(i);
                sources = item instanceof Button
                        && (((Button) item).getText().toString().equals("UK & Ireland")
                        || ((Button) item).getText().toString().startsWith("Provider"));
            }
            if (sources && isTvMode(view.getContext())) {
                final android.view.ViewGroup.LayoutParams spec = row.getLayoutParams();
                if (spec instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) spec;
                    // On television the switcher row is set to wrap its width, drop any weight and
                    // take its height from controlHeight; the params are rewritten only when one
                    // of the three differs.
                    if (params.width != android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                            || params.weight != 0f
                            || params.height != dp(view.getContext(),
                            FinishRules.controlHeight(
                                    view.getResources().getConfiguration().fontScale))) {
                        params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.weight = 0f;
                        params.height = dp(view.getContext(),
                                FinishRules.controlHeight(
                                        view.getResources().getConfiguration().fontScale));
                        row.setLayoutParams(params);
                    }
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                chrome(group.getChildAt(i));
        }
    }

    /**
     * Category rows need name, count and icon fields. rendered true keeps the idle background
     * transparent; activated rows get bright medium text, others a dim grey. Names wrap to two
     * lines without hyphenation, with a 52 dp minimum row height and an 18 dp tinted icon.
     */
    public static void category(Object row) {
        try {
            if (!(row instanceof android.view.View)) return;
            final View view = (android.view.View) row;
            final Context context = view.getContext();
            final TextView name = (TextView) get(row, "name");
            final TextView count = (TextView) get(row, "count");
            skin(view, true);
            type(name, 13, view.isActivated() ? TEXT_COLOR : 0xFFB5B5B5,
                    view.isActivated());
            type(count, 11, 0xFF818181, false);
            if (name.getMaxLines() != 2) name.setMaxLines(2);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (name.getBreakStrategy() != android.text.Layout.BREAK_STRATEGY_SIMPLE) {
                name.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
            }
            if (name.getHyphenationFrequency() != android.text.Layout.HYPHENATION_FREQUENCY_NONE) {
                name.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
            }
            pad(view, dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8));
            if (view.getMinimumHeight() != dp(context, 52)) {
                view.setMinimumHeight(dp(context, 52));
            }
            final android.view.View icon = (android.view.View) get(row, "icon");
            geometry(icon, dp(context, 18), dp(context, 18));
            if (icon instanceof android.widget.ImageView) {
                ((android.widget.ImageView) icon).setImageTintList(
                        android.content.res.ColorStateList.valueOf(0xFFA0A0A0));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Channel rows must be LinearLayouts with name, now, next, time, badge and progress fields. A
     * horizontal row is treated as the list layout, with an 86 dp minimum height against 88 dp
     * otherwise.
     */
    public static void channel(Object row) {
        try {
            if (!(row instanceof LinearLayout)) return;
            final LinearLayout view = (LinearLayout) row;
            final Context context = view.getContext();
            final boolean list = view.getOrientation() == LinearLayout.HORIZONTAL;
            skin(view, false);
            pad(view, dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            if (view.getMinimumHeight()
                    != dp(context, list ? 86 : 88))
                view.setMinimumHeight(dp(context, list ? 86 : 88));
            final TextView name = (TextView) get(row, "name");
            final TextView now = (TextView) get(row, "now");
            final TextView next = (TextView) get(row, "next");
            final TextView time = (TextView) get(row, "time");
            final TextView badge = (TextView) get(row, "badge");
            type(name, 13, TEXT_COLOR, true);
            type(time, 11, MUTED, false);
            type(next, 12, 0xFFAAAAAA, false);
            // When FinishRules.quietGuide accepts the now text, that text drops to size 12 in a
            // dim grey instead of 14 in TEXT_COLOR.
            type(now, FinishRules.quietGuide(now.getText().toString()) ? 12 : 14,
                    FinishRules.quietGuide(now.getText().toString()) ? 0xFF858585 : TEXT_COLOR,
                            false);
            type(badge, 10, MUTED, false);
            if (now.getMaxLines() != 2) now.setMaxLines(2);
            if (next.getMaxLines() != 2) next.setMaxLines(2);
            now.setEllipsize(android.text.TextUtils.TruncateAt.END);
            next.setEllipsize(android.text.TextUtils.TruncateAt.END);
            final android.widget.ProgressBar progress =
                    (android.widget.ProgressBar) get(row, "progress");
            if (progress.getTag(KEY) == null) {
                progress.setTag(KEY, Boolean.TRUE);
                progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFB0B0B0));
                progress.setProgressBackgroundTintList(
                        android.content.res.ColorStateList.valueOf(0xFF333333));
                geometry(progress, Integer.MIN_VALUE, dp(context, 2));
            }
            // Only the list layout hides thin dividers, clears nested backgrounds, and fixes the
            // name's container at 108 dp when that container sits directly in the row.
            if (list) {
                decorations(view);
                final android.view.View stack = name.getParent() instanceof View
                        ? (android.view.View) name.getParent() : null;
                if (stack != null && stack.getParent() == view)
                    geometry(stack, dp(context, 108),
                            Integer.MIN_VALUE);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Only a plain View, not a subclass, whose layout width runs from 1 pixel to 2 dp counts as a
     * divider: at density 2 that is 1 to 4 pixels, and MATCH_PARENT and WRAP_CONTENT are negative,
     * so they are excluded. Dividers go GONE; nested groups lose their background unless they are
     * AdapterViews, and every nested group is walked.
     */
    private static void decorations(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final android.view.View child = group.getChildAt(i);
            final android.view.ViewGroup.LayoutParams spec = child.getLayoutParams();
            final boolean divider = child.getClass() == android.view.View.class
                    && spec != null && spec.width > 0
                    && spec.width <= dp(child.getContext(), 2);
            if (divider) {
                if (child.getVisibility() != View.GONE) child.setVisibility(View.GONE);
                continue;
            }
            if (child instanceof android.view.ViewGroup) {
                if (!(child instanceof android.widget.AdapterView))
                    child.setBackgroundColor(0);
                decorations((android.view.ViewGroup) child);
            }
        }
    }
}
