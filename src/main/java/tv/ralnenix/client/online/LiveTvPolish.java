/*
 * Restyles an existing live TV guide in place, reaching its views through the private fields of
 * the objects passed in and moving them into new LinearLayout trees. page(owner) rebuilds the
 * whole screen: a title area, the provider tabs and search row, a category rail and the channel
 * list; it ends by calling status(owner), which writes the channel count line. category,
 * categoryState and channel restyle single rows and can be called on their own. Every layout
 * choice depends on wide(), which is true on a television or at 700dp and wider. Tags on views
 * mark work that is already done, and each public method logs exceptions instead of throwing them.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import tv.ralnenix.client.Focus135;

/**
 * Restyles the existing Live TV guide views in place.
 */
public final class LiveTvPolish {
    private static final int BG = 0xff0d0f12;
    private static final int PANEL = 0xff171a20;
    private static final int PANEL2 = 0xff1d2128;
    private static final int INK = 0xfff3f4f6;
    private static final int MUTED = 0xffadb3bc;
    private static final int ACCENT = 0xffdce0e6;
    private static final int SELECT = 0xff292e37;
    private static final int LINE = 0xff30363f;

    /**
     * Tag values that page and channel set once they have rebuilt a root or a row; seeing the tag
     * again makes the later call return at once.
     */
    private static final String PAGE = "rival-live-guide-037";
    private static final String ROW = "rival-guide-row-037";
    /**
     * Keys for View.setTag(int, Object). SEARCH_DIALOG marks a search field that works through the
     * dialog, and FIRST_ROW_SETTLED marks a list that already has an alignment listener waiting.
     */
    private static final int SEARCH_DIALOG = 0x7e010001;
    private static final int FIRST_ROW_SETTLED = 0x7e010038;
    /**
     * Source of generated view ids. incrementAndGet runs before the value is used, so the first id
     * handed out is 0x00d03501.
     */
    private static final AtomicInteger ids = new AtomicInteger(0x00d03500);

    /**
     * Looks for a declared field by name, starting at the runtime class and moving up one
     * superclass at a time, so private fields declared in a parent class are found too. The result
     * is null if the owner is null, if no class in the chain declares the name, or if reading the
     * field fails.
     */
    private static Object field(Object owner, String name) {
        if (owner == null) return null;
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Exception error) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only a UiModeManager that reports television mode counts; a missing service is treated as
     * not a television.
     */
    private static boolean tv(Context context) {
        UiModeManager modes = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * For example, a 699dp wide phone in landscape is narrow, while a 700dp tablet or any
     * television is wide.
     */
    private static boolean wide(Context context) {
        return tv(context)
                || context.getResources().getConfiguration().screenWidthDp >= 700;
    }

    /**
     * Multiplies dp by the display density and rounds. At density 2.625, 3dp gives 7.875, which
     * rounds to 8px, and 8dp gives exactly 21px.
     */
    private static int px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Focus links in page refer to views by getId(), so every view that is linked must first pass
     * through here or listStyle.
     */
    private static void id(View view) {
        // Only views without an id get a generated one.
        if (view.getId() == View.NO_ID) view.setId(ids.incrementAndGet());
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup (Android throws
     * IllegalStateException), so every reused view passes through here before it is re-added.
     */
    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Every container built by this class starts with its children centred vertically; callers
     * change the gravity where they need something else.
     */
    private static LinearLayout box(Context context, boolean vertical) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * The corner radius is capped at 6dp, so the value 8 that callers pass ends up as 6dp. A 1dp
     * stroke is added only when the stroke colour is not fully transparent; 0x00000000 is the same
     * value as Color.TRANSPARENT.
     */
    private static GradientDrawable rectangle(Context context, int fill, int stroke,
                                              int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(context, Math.min(radius, 6)));
        if (stroke != Color.TRANSPARENT) {
            drawable.setStroke(px(context, 1), stroke);
        }
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so focus wins over pressed, and
     * pressed wins over the empty default entry. A selected control uses the pressed fill even
     * when it is not focused.
     */
    private static StateListDrawable states(Context context, int fill, boolean selected) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = rectangle(context, 0xff292d35, ACCENT, 8);
        // Replaces the 1dp stroke set by rectangle, giving the focused state a thicker ring.
        focused.setStroke(px(context, 3), ACCENT);
        drawable.addState(new int[] { android.R.attr.state_focused }, focused);
        drawable.addState(new int[] { android.R.attr.state_pressed },
                rectangle(context, 0xff292d35, ACCENT, 8));
        drawable.addState(new int[0], rectangle(context,
                selected ? 0xff292d35 : fill, 0xff30343c, 8));
        return drawable;
    }

    /**
     * Used as the list selector. Its default entry is fully transparent, so rows only get a
     * visible overlay while they are focused or pressed.
     */
    private static StateListDrawable selector(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = rectangle(context, 0x44352b4c, ACCENT, 8);
        focused.setStroke(px(context, 3), ACCENT);
        drawable.addState(new int[] { android.R.attr.state_focused }, focused);
        drawable.addState(new int[] { android.R.attr.state_pressed },
                rectangle(context, 0x44292e37, ACCENT, 8));
        drawable.addState(new int[0], rectangle(context, 0x00000000, 0x00000000, 8));
        return drawable;
    }

    /**
     * The weight comes from the font family name, with the style always NORMAL. The size goes
     * through setTextSize, whose default unit is sp.
     */
    private static void type(TextView view, int sp, int fill, boolean bold) {
        view.setTextSize(sp);
        view.setTextColor(fill);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        view.setIncludeFontPadding(false);
    }

    /**
     * Labels made here cannot take focus, so D-pad navigation passes over them.
     */
    private static TextView text(Context context, String value, int sp, int fill,
                                 boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        type(view, sp, fill, bold);
        view.setFocusable(false);
        return view;
    }

    /**
     * Limits the view to the given number of lines and ends longer text with an ellipsis.
     */
    private static void one(TextView view, int lines) {
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * A button counts as selected if isSelected() is true or its content description ends in ",
     * selected", the same rule categoryState applies to rows. TextView's setMinWidth and
     * setMinHeight and View's setMinimumWidth and setMinimumHeight are separate limits. All four
     * are zeroed so that the small layout sizes set in page are not pushed larger.
     */
    private static void button(Button button) {
        Context context = button.getContext();
        boolean selected = button.isSelected()
                || (button.getContentDescription() != null
                && button.getContentDescription().toString().endsWith(", selected"));
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(px(context, 12), 0, px(context, 12), 0);
        type(button, wide(context) ? 13 : 12, 0xfff6f4fa, true);
        button.setBackground(states(context, 0xff1d2026, selected));
        id(button);
    }

    /**
     * Walks the subtree depth first and restyles every Button in it, including buttons nested
     * inside other groups.
     */
    private static void controls(View view) {
        if (view instanceof Button) button((Button) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                controls(group.getChildAt(index));
            }
        }
    }

    /**
     * Depth-first pre-order search by exact, case-sensitive text. It returns the first match or
     * null.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                Button found = findButton(group.getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The divider is transparent but 6dp tall, so rows appear as separate cards. With
     * setItemsCanFocus(false) the rows take focus themselves, not their children.
     */
    private static void listStyle(ListView list) {
        Context context = list.getContext();
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(px(context, 6));
        list.setPadding(px(context, 2), px(context, 2), px(context, 2), px(context, 4));
        list.setClipToPadding(true);
        list.setClipChildren(true);
        list.setSelector(selector(context));
        Focus135.behind(list);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(false);
        list.setItemsCanFocus(false);
        id(list);
    }

    /**
     * Reads the row's icon, name and count fields. It returns without changes if the row is not a
     * LinearLayout or any of the three fields is missing. Wide rows are horizontal: a 16dp icon,
     * the name filling the rest by weight, then a 23dp right-aligned count. Narrow rows are
     * vertical: the name, then the count under it.
     */
    public static void category(Object row) {
        try {
            if (!(row instanceof LinearLayout)) return;
            LinearLayout view = (LinearLayout) row;
            Context context = view.getContext();
            boolean wide = wide(context);
            View accent = (View) field(row, "icon");
            TextView name = (TextView) field(row, "name");
            TextView count = (TextView) field(row, "count");
            if (accent == null || name == null || count == null) return;

            // Rebuild the row from its icon, name and count views.
            detach(accent); detach(name); detach(count);
            // The three views are detached first because they may sit inside nested containers;
            // clearing the row alone would not free them to be added again.
            view.removeAllViews();
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(px(context, 8), px(context, 8), px(context, 8), px(context, 8));
            view.setMinimumHeight(px(context, wide ? 52 : 56));
            // The row takes focus as one unit, so D-pad focus never lands on its text views.
            view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            if (wide) {
                view.addView(accent, lp(px(context, 16), px(context, 16)));
            } else {
                // Narrow layouts hide the icon.
                accent.setVisibility(View.GONE);
            }
            type(name, wide ? 13 : 12, 0xfff6f4fa, false);
            one(name, 2);
            name.setPadding(px(context, wide ? 8 : 0), 0, px(context, wide ? 4 : 0), 0);
            // The count is always shown at 8sp, in both wide and narrow rows.
            type(count, 8, 0xffbcb5c5, false);
            LinearLayout.LayoutParams countParams;
            if (wide) {
                view.addView(name, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                count.setPadding(0, 0, 0, 0);
                count.setGravity(Gravity.RIGHT);
                countParams = lp(px(context, 23), LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                // Narrow rows switch to vertical here, replacing the horizontal orientation set
                // above.
                view.setOrientation(LinearLayout.VERTICAL);
                view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                view.addView(name, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                count.setPadding(0, px(context, 4), 0, 0);
                count.setGravity(Gravity.LEFT);
                countParams = lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            view.addView(count, countParams);
        } catch (Exception error) {
            android.util.Log.w("RivalGuide", "Category layout unavailable", error);
        }
    }

    /**
     * Works out whether the row is selected from the ", selected" suffix on its content
     * description. It then sets the row background and the activated state, and gives the name and
     * count their selected or unselected colours. A missing name or count is skipped on its own,
     * and a row that is not a View ends in the logged ClassCastException.
     */
    public static void categoryState(Object row) {
        try {
            View view = (View) row;
            Context context = view.getContext();
            boolean selected = view.getContentDescription() != null
                    && view.getContentDescription().toString().endsWith(", selected");
            view.setBackground(rectangle(context, selected ? 0xff292d35 : 0x00000000, 0x00000000, 8));
            view.setActivated(selected);
            TextView name = (TextView) field(row, "name");
            TextView count = (TextView) field(row, "count");
            if (name != null) {
                name.setTextColor(selected ? 0xfff6f4fa : 0xffbcb5c5);
                name.setTypeface(Typeface.create(
                        selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            }
            if (count != null) count.setTextColor(selected ? ACCENT : 0xffbcb5c5);
        } catch (Exception error) {
            android.util.Log.w("RivalGuide", "Category state unavailable", error);
        }
    }

    /**
     * Requires all seven fields: logo, name, badge, now, time, next and progress. Wide rows form
     * three columns: a 120dp block with the logo and name, the current programme with weight 1,
     * and the next programme with weight .85 after a 1dp by 48dp divider. These widths and weights
     * are the same as the CHANNEL, ON NOW and UP NEXT headings that page adds.
     */
    public static void channel(Object row) {
        try {
            if (!(row instanceof LinearLayout)) return;
            LinearLayout view = (LinearLayout) row;
            // A row that was already rebuilt is left as it is.
            if (ROW.equals(view.getTag())) return;
            Context context = view.getContext();
            boolean wide = wide(context);
            View logo = (View) field(row, "logo");
            TextView name = (TextView) field(row, "name");
            TextView badge = (TextView) field(row, "badge");
            TextView now = (TextView) field(row, "now");
            TextView time = (TextView) field(row, "time");
            TextView next = (TextView) field(row, "next");
            ProgressBar progress = (ProgressBar) field(row, "progress");
            if (logo == null || name == null || badge == null || now == null
                    || time == null || next == null || progress == null) return;

            // Each reused view is made unfocusable so focus stays on the row, which also blocks
            // its descendants.
            View[] historicalViews = {logo, name, badge, now, time, next, progress};
            for (View historicalView : historicalViews) {
                detach(historicalView);
                historicalView.setFocusable(false);
            }
            view.removeAllViews();
            view.setTag(ROW);
            view.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            view.setPadding(px(context, 10), px(context, 8), px(context, 10), px(context, 8));
            view.setMinimumHeight(px(context, wide ? 92 : 124));
            view.setBackground(rectangle(context, 0xff1b1924, 0x00000000, 8));

            type(name, wide ? 15 : 17, 0xfff6f4fa, true);
            one(name, wide ? 1 : 2);
            name.setPadding(0, px(context, 4), 0, 0);
            type(badge, 9, 0xffbcb5c5, false);
            one(badge, 1);
            badge.setPadding(0, px(context, 2), 0, 0);
            type(now, 17, 0xfff6f4fa, true);
            one(now, 2);
            type(time, 12, 0xffbcb5c5, false);
            one(time, 1);
            time.setPadding(0, px(context, 5), 0, px(context, 5));
            type(next, wide ? 14 : 13, 0xffbcb5c5, false);
            one(next, 2);
            next.setPadding(wide ? px(context, 10) : 0,
                    wide ? 0 : px(context, 6), 0, 0);

            progress.setMinimumHeight(px(context, 3));
            if (progress.getProgressDrawable() != null) {
                // mutate() gives this bar its own copy of the drawable state, so the colour filter
                // does not reach other progress bars that share the same drawable.
                progress.getProgressDrawable().mutate().setColorFilter(ACCENT,
                        PorterDuff.Mode.SRC_IN);
            }

            if (wide) {
                // The column headings already say "On now" and "Up next", so the
                // repeated prefixes are stripped from the programme texts.
                cleanProgramme(now, true);
                // The watcher only reacts to later text changes. Text already shown when channel
                // runs is not stripped until the next setText.
                cleanProgramme(next, false);

                LinearLayout identity = box(context, true);
                identity.setGravity(Gravity.CENTER_VERTICAL);
                // A fixed 72 by 26dp logo box keeps the names in every row lined up.
                identity.addView(logo, lp(px(context, 72), px(context, 26)));
                identity.addView(name, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                view.addView(identity, lp(px(context, 120), ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout current = box(context, true);
                current.setPadding(px(context, 10), 0, px(context, 10), 0);
                current.addView(now, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                current.addView(time, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                current.addView(progress, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        px(context, 3)));
                view.addView(current, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                View divider = new View(context);
                divider.setBackgroundColor(0xff30343c);
                view.addView(divider, lp(px(context, 1), px(context, 48)));
                view.addView(next, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, .85f));
            } else {
                // Narrow layouts stack the logo row above the programme details.
                LinearLayout top = box(context, false);
                // Narrow rows use a 58 by 32dp logo with a 10dp gap before the name.
                LinearLayout.LayoutParams logoParams = lp(px(context, 58), px(context, 32));
                logoParams.rightMargin = px(context, 10);
                top.addView(logo, logoParams);
                LinearLayout identity = box(context, true);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                identity.addView(name, lp(-1, -2));
                // Zero width with weight 1 gives the identity block all the width left after the
                // logo.
                top.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
                view.addView(top, lp(-1, -2));

                LinearLayout details = box(context, true);
                details.setPadding(0, px(context, 10), 0, 0);
                details.addView(now, lp(-1, -2));
                details.addView(time, lp(-1, -2));
                details.addView(progress, lp(-1, px(context, 3)));
                details.addView(next, lp(-1, -2));
                view.addView(details, lp(-1, -2));
            }
        } catch (Exception error) {
            android.util.Log.w("RivalGuide", "Channel layout unavailable", error);
        }
    }

    /* Strips a leading "On now" or "Next" label whenever the text changes. */
    private static void cleanProgramme(TextView text, boolean current) {
        // Removes the label once per change. "On now · News" and "on now: News" both become
        // "News", and "Next Weather" becomes "Weather". "Next:Weather" stays as it is, because the
        // next pattern needs whitespace after the word.
        text.addTextChangedListener(new TextWatcher() {
            // setText inside afterTextChanged calls this same watcher again straight away. The
            // flag makes that inner call return, and finally clears it even if setText throws.
            boolean fixing;

            public void beforeTextChanged(CharSequence value, int start, int count,
                                          int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {}

            public void afterTextChanged(Editable value) {
                if (fixing) return;
                String clean = value.toString().replaceFirst(current
                                ? "(?i)^on now\\s*[·:]\\s*"
                                : "(?i)^next\\s+", "");
                if (!value.toString().equals(clean)) {
                    fixing = true;
                    try { text.setText(clean); }
                    finally { fixing = false; }
                }
            }
        });
    }

    /**
     * If the first visible child's top is above the list's top padding, the list scrolls by the
     * difference. For example, with top -40 and padding 5, it scrolls by -45, so that row starts
     * exactly at the padding. When nothing is cut off, it does nothing.
     */
    private static void alignFirstRow(ListView list) {
        if (list.getChildCount() == 0) return;
        int top = list.getChildAt(0).getTop();
        int target = list.getPaddingTop();
        if (top < target) list.smoothScrollBy(top - target, 0);
    }

    /**
     * The tag check means only one listener waits at a time, however often status or page call
     * this. The tag is cleared when the layout pass fires, and the alignment is posted so it runs
     * after that pass has finished placing the children. requestLayout makes sure such a pass
     * happens.
     */
    private static void alignAfterLayout(final ListView list) {
        if (Boolean.TRUE.equals(list.getTag(FIRST_ROW_SETTLED))) return;
        list.setTag(FIRST_ROW_SETTLED, Boolean.TRUE);
        // One-shot listener: it removes itself after the next layout pass.
        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (list.getViewTreeObserver().isAlive()) {
                    list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                list.setTag(FIRST_ROW_SETTLED, null);
                list.post(new Runnable() {
                    public void run() { alignFirstRow(list); }
                });
            }
        });
        list.requestLayout();
    }

    /**
     * Search copies the dialog text into the target, and Clear empties the target. Cancel changes
     * nothing, and closing the dialog in any way hides the keyboard and gives focus back to the
     * target.
     */
    private static void searchDialog(final EditText target) {
        final Context context = target.getContext();
        // Text is edited in the dialog's own field and copied to the target on search.
        final EditText input = new EditText(context);
        input.setTag(SEARCH_DIALOG, Boolean.TRUE);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Starts with the target's current query, fully selected, so new typing replaces it.
        input.setText(target.getText());
        input.selectAll();
        input.setHint("Channel name");
        type(input, 18, 0xfff6f4fa, false);
        input.setHintTextColor(0xffbcb5c5);
        input.setPadding(px(context, 16), px(context, 14), px(context, 16), px(context, 14));
        input.setBackground(rectangle(context, 0xff1d2026, 0xff30343c, 8));

        LinearLayout wrapper = box(context, true);
        wrapper.setPadding(px(context, 20), px(context, 10), px(context, 20), px(context, 10));
        wrapper.addView(input, lp(-1, px(context, 56)));
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Find a channel")
                .setView(wrapper)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface chosen, int which) {
                        target.setText(input.getText().toString());
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface chosen, int which) {
                        target.setText("");
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface chosen) {
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && input.getWindowToken() != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                target.requestFocus();
            }
        });
        // The dialog's buttons can only be looked up and restyled after show(), because
        // AlertDialog builds its views when it is shown.
        dialog.show();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            Button button = dialog.getButton(which);
            if (button != null) button(button);
        }
        // A second, later request for the keyboard, made only if the field is still on screen and
        // focused after 180ms, backing up the soft-input mode set above.
        input.postDelayed(new Runnable() {
            public void run() {
                if (input.isShown() && input.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 180);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                // The IME search or done actions, or Enter on key up, submit the text and close
                // the dialog. Returning true consumes the event; anything else is passed on.
                if (action == EditorInfo.IME_ACTION_SEARCH
                        || action == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    target.setText(input.getText().toString());
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads the library, categoryList, list, search and status fields, and returns if any is
     * missing or the root already has the PAGE tag. The parent casts below throw
     * ClassCastException if the tree has a different shape; the exception is caught and logged.
     */
    public static void page(Object owner) {
        try {
            LinearLayout root = (LinearLayout) field(owner, "library");
            ListView categories = (ListView) field(owner, "categoryList");
            ListView list = (ListView) field(owner, "list");
            EditText search = (EditText) field(owner, "search");
            TextView status = (TextView) field(owner, "status");
            if (root == null || categories == null || list == null || search == null || status == null) return;
            if (PAGE.equals(root.getTag())) return;

            Context context = root.getContext();
            boolean wide = wide(context);
            // Works up from known views to their containers: the search row, the rail's inner
            // column and the rail itself, the status row, and the browse row above it.
            LinearLayout searchRow = (LinearLayout) search.getParent();
            LinearLayout railParent = (LinearLayout) categories.getParent();
            View rail = (View) railParent.getParent();
            LinearLayout statusRow = (LinearLayout) status.getParent();
            LinearLayout browseRow = (LinearLayout) statusRow.getParent();
            View listParent = (View) list.getParent();
            if (listParent instanceof ViewGroup) {
                ((ViewGroup) listParent).setClipChildren(true);
            }
            browseRow.setClipChildren(true);
            Button filters = findButton(statusRow, "Filters");
            // Tries the full label first, then the short one.
            Button vpn = findButton(root, "Swiss VPN");
            if (vpn == null) vpn = findButton(root, "VPN");
            View providerTabsView = root.getChildCount() > 1
                    ? root.getChildAt(1) : null;
            // Needs a LinearLayout as the root's second child and the rail as a direct child of
            // the root. Otherwise it stops before the root is cleared.
            if (!(providerTabsView instanceof LinearLayout) || rail.getParent() != root) return;

            detach(providerTabsView); detach(searchRow); detach(rail);
            if (vpn != null) detach(vpn);
            if (filters != null) detach(filters);
            // The root is then rebuilt in order: the title area, the tabs (narrow only), the
            // search row or the combined header, and the rail.
            root.removeAllViews();
            root.setTag(PAGE);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xff0c0c12);
            root.setPadding(px(context, wide ? 20 : 10), px(context, 10),
                    px(context, wide ? 20 : 10), px(context, 8));

            LinearLayout hero = box(context, false);
            hero.setPadding(0, 0, 0, px(context, 10));
            LinearLayout title = box(context, true);
            TextView kicker = text(context, "LIVE TELEVISION", 10, ACCENT, true);
            kicker.setPadding(0, 0, 0, px(context, 5));
            if (!wide) title.addView(kicker, lp(-1, -2));
            TextView heading = text(context, "Live TV", wide ? 23 : 27, 0xfff6f4fa, true);
            one(heading, 1);
            title.addView(heading, lp(-1, -2));
            TextView region = text(context, "UK & Ireland · Now & next", wide ? 12 : 11, 0xffbcb5c5, false);
            one(region, 1);
            region.setPadding(0, px(context, 4), 0, 0);
            title.addView(region, lp(-1, -2));
            hero.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            if (wide) {
                LinearLayout clock = box(context, true);
                clock.setGravity(Gravity.RIGHT);
                DigitalClock digital = new DigitalClock(context);
                type(digital, 20, 0xfff6f4fa, false);
                clock.addView(digital, lp(-2, -2));
                // The date text is formatted once, when page runs, using UK day and month names.
                TextView date = text(context,
                        new SimpleDateFormat("EEE d MMM", Locale.UK).format(new Date()),
                        11, 0xffbcb5c5, false);
                clock.addView(date, lp(-2, -2));
                hero.addView(clock, lp(-2, -2));
            }
            if (vpn != null) {
                vpn.setText("VPN");
                vpn.setContentDescription("Open VPN settings");
                LinearLayout.LayoutParams vpnParams = lp(
                        px(context, wide ? 52 : 58), px(context, wide ? 30 : 34));
                vpnParams.leftMargin = px(context, 14);
                // The VPN shortcut sits beside the page title.
                hero.addView(vpn, vpnParams);
            }
            root.addView(hero, lp(-1, -2));

            LinearLayout tabs = (LinearLayout) providerTabsView;
            tabs.setPadding(0, 0, 0, px(context, 8));
            // The tabs share the row equally by weight, with an 8dp gap before every tab except
            // the first.
            for (int index = 0; index < tabs.getChildCount(); index++) {
                View tab = tabs.getChildAt(index);
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                        0, px(context, wide ? 32 : 36), 1);
                if (index > 0) tabParams.leftMargin = px(context, 8);
                tab.setLayoutParams(tabParams);
            }
            // Wide layouts place the tabs beside the search row further below.
            if (!wide) root.addView(tabs, lp(-1, -2));

            searchRow.setPadding(0, 0, 0, px(context, 10));
            search.setSingleLine(true);
            search.setTextColor(0xfff6f4fa); search.setHintTextColor(0xffbcb5c5);
            search.setHint("Search channels");
            type(search, wide ? 14 : 13, 0xfff6f4fa, false);
            search.setPadding(px(context, 14), 0, px(context, 12), 0);
            search.setBackground(states(context, 0xff1d2026, false));
            id(search);
            search.setLayoutParams(new LinearLayout.LayoutParams(
                    0, px(context, wide ? 44 : 48), 1));
            if (filters != null) {
                filters.setText("Filters");
                filters.setCompoundDrawables(null, null, null, null);
                filters.setContentDescription("Filter channels");
                searchRow.addView(filters, lp(px(context, wide ? 82 : 70),
                        px(context, wide ? 44 : 48)));
            }
            // Every non-search child gets a fixed size and an 8dp left margin. This replaces the
            // 82 or 70dp width given to filters when it was added, so filters ends up 68dp wide in
            // both layouts, and the other children get 62dp when wide or 56dp when narrow.
            for (int index = 0; index < searchRow.getChildCount(); index++) {
                View child = searchRow.getChildAt(index);
                if (child == search) continue;
                LinearLayout.LayoutParams small = lp(px(context, wide ? (child == filters ? 68 : 62)
                        : (child == filters ? 68 : 56)), px(context, wide ? 44 : 48));
                small.leftMargin = px(context, 8);
                child.setLayoutParams(small);
                if (child instanceof Button && ((Button) child).getText().toString().equals("TV guide")) {
                    ((Button) child).setText("Guide");
                }
            }
            if (wide) {
                LinearLayout header = box(context, false);
                header.setPadding(0, 0, 0, px(context, 8));
                tabs.setPadding(0, 0, px(context, 10), 0);
                searchRow.setPadding(0, 0, 0, 0);
                Button wideProvider = findButton(tabs, "Provider channels");
                if (wideProvider != null) {
                    wideProvider.setText("Provider");
                    wideProvider.setContentDescription("Provider channels");
                }
                // Tabs and search share one compact header row.
                header.addView(tabs, lp(px(context, 204), px(context, wide ? 44 : 48)));
                header.addView(searchRow, new LinearLayout.LayoutParams(
                        0, px(context, wide ? 44 : 48), 1));
                root.addView(header, lp(-1, -2));
            } else {
                root.addView(searchRow, lp(-1, -2));
            }

            // Zero height with weight 1 lets the rail fill all the height left below the header.
            root.addView(rail, new LinearLayout.LayoutParams(-1, 0, 1));
            railParent.setLayoutParams(lp(px(context, wide ? 151 : 112), -1));
            railParent.setPadding(0, 0, px(context, wide ? 14 : 8), 0);
            railParent.setBackgroundColor(0x00000000);
            // If the rail column starts with a TextView, that view is treated as its heading.
            if (railParent.getChildCount() > 0 && railParent.getChildAt(0) instanceof TextView) {
                TextView label = (TextView) railParent.getChildAt(0);
                label.setText("BROWSE");
                type(label, 10, 0xffbcb5c5, true);
                label.setPadding(px(context, 10), px(context, 4), 0, px(context, 12));
            }
            listStyle(categories); listStyle(list);
            type(status, 11, 0xffbcb5c5, false);
            status.setPadding(px(context, 2), 0, 0, 0);
            status.setLayoutParams(new LinearLayout.LayoutParams(
                    -1, px(context, wide ? 22 : 26)));
            statusRow.setPadding(0, 0, 0, 0);
            if (wide) {
                // Column headings above the channel list.
                LinearLayout legend = box(context, false);
                legend.setPadding(px(context, 14), 0, px(context, 14), px(context, 6));
                legend.addView(text(context, "CHANNEL", 10, 0xffbcb5c5, true),
                        lp(px(context, 120), -2));
                TextView nowLabel = text(context, "ON NOW", 10, ACCENT, true);
                nowLabel.setPadding(px(context, 12), 0, 0, 0);
                legend.addView(nowLabel, new LinearLayout.LayoutParams(0, -2, 1));
                TextView nextLabel = text(context, "UP NEXT", 10, 0xffbcb5c5, true);
                nextLabel.setPadding(px(context, 12), 0, 0, 0);
                legend.addView(nextLabel, new LinearLayout.LayoutParams(0, -2, .85f));
                // The headings are inserted just before the list's container. If that container is
                // not a child of browseRow, indexOfChild returns -1 and the headings go first.
                browseRow.addView(legend, Math.max(0, browseRow.indexOfChild(listParent)),
                        lp(-1, px(context, 23)));
            }

            // These ids exist because listStyle and id() gave ids to any view without one earlier
            // in this method.
            int railId = categories.getId();
            list.setNextFocusLeftId(railId);
            list.setNextFocusUpId(search.getId());
            categories.setNextFocusRightId(list.getId());
            categories.setNextFocusUpId(search.getId());
            search.setNextFocusDownId(list.getId());

            // On TV the search field opens a dialog instead of editing in place.
            if (tv(context)) {
                search.setTag(SEARCH_DIALOG, Boolean.TRUE);
                search.setCursorVisible(false);
                // TYPE_NULL keeps the field from opening an editor or keyboard itself, so text can
                // only be entered through the dialog.
                search.setInputType(InputType.TYPE_NULL);
                search.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View ignored) { searchDialog(search); }
                });
                search.setOnKeyListener(new View.OnKeyListener() {
                    // Both key down and key up of centre or Enter are consumed, but only key up
                    // opens the dialog, so one press opens it once.
                    public boolean onKey(View view, int code, KeyEvent event) {
                        if (code != KeyEvent.KEYCODE_DPAD_CENTER
                                && code != KeyEvent.KEYCODE_ENTER) return false;
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            searchDialog(search);
                        }
                        return true;
                    }
                });
            }
            // On TV the first visible row is aligned after layout and after scrolling stops.
            if (tv(context)) {
                alignAfterLayout(list);
                list.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(AbsListView view, int state) {
                        // State 0 is SCROLL_STATE_IDLE, so rows are aligned once a scroll comes to
                        // rest.
                        if (state == 0) alignFirstRow(list);
                    }
                    public void onScroll(AbsListView view, int first, int visible, int total) {}
                });
            }

            // Runs after the rebuild, so every Button in the final tree is restyled, including
            // ones moved into the title area and the header.
            controls(root);
            // Each search-row child moves focus down to the channel list and up to the first tab.
            // The first tab is given an id first so it can be used as a focus target.
            for (int index = 0; index < searchRow.getChildCount(); index++) {
                View child = searchRow.getChildAt(index);
                child.setNextFocusDownId(list.getId());
                id(tabs.getChildAt(0));
                child.setNextFocusUpId(tabs.getChildAt(0).getId());
            }
            status(owner);
        } catch (Exception error) {
            Log.e("RivalGuide", "Guide layout could not be applied", error);
        }
    }

    /**
     * Does nothing unless the owner's rows field is set. With selectedCategory null and 42 entries
     * in visible, the text reads "All channels  ·  42 channels". On a television it also schedules
     * first-row alignment, because the list contents may have changed.
     */
    public static void status(Object owner) {
        try {
            if (field(owner, "rows") == null) return;
            TextView status = (TextView) field(owner, "status");
            Object visible = field(owner, "visible");
            Object category = field(owner, "selectedCategory");
            if (status != null && visible instanceof List) {
                status.setText((category == null ? "All channels" : category.toString())
                        + "  ·  " + ((List<?>) visible).size() + " channels");
            }
            ListView list = (ListView) field(owner, "list");
            if (list != null && tv(list.getContext())) {
                alignAfterLayout(list);
            }
        } catch (Exception error) {
            android.util.Log.w("RivalGuide", "Status unavailable", error);
        }
    }
}
