/*
 * Restyles a player activity's existing control views and its list dialogs without replacing them,
 * reaching the activity's private fields (controls, liveChannel, seekBack, status, programmeInfo,
 * timeline) by reflection. apply may first merge a live channel's horizontal button rows into one
 * horizontal scroll row on wide screens. It records each merged container in a weak map so this
 * happens once per container, then sets padding, scrim, button, text and timeline sizing. menu
 * shortens a few labels, and dialog styles an AlertDialog's rows, window, title and negative
 * button. Any exception in apply or dialog silently abandons the rest of that styling.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/** Restyles the player controls and the player's picker dialogs. */
public final class PlayerControls195 {
    private static final int TEXT = 0xfff2f2f6;
    private static final int MUTED = 0xffb0afbb;

    /**
     * Keyed weakly by the controls container so a finished activity's views can still be
     * collected; a present key means that container's rows were already merged.
     */
    private static final Map<View, Boolean> arranged = new WeakHashMap<>();

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException, which the callers' catch then swallows.
     */
    private static Object field(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /**
     * Rounds to the nearest pixel; e.g. 48 dp at density 2.75 gives 132 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable surface(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, 10));
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry that matches, so focused is checked before pressed
     * and the empty state set must come last as the fallback.
     */
    private static StateListDrawable states(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                surface(context, 0xff30343c));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                surface(context, 0xff30343c));
        // Resting fill is a slightly translucent dark grey; focused and pressed share the lighter
        // opaque fill.
        drawable.addState(new int[0], surface(context, 0xe6202129));
        return drawable;
    }

    /**
     * The int size is taken in sp; bold is chosen through the medium font family rather than a
     * bold style.
     */
    private static void text(TextView view, int size, int color, boolean bold) {
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(
                bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        view.setIncludeFontPadding(false);
    }

    /** Styles every button below view; stretched spreads the buttons evenly over the row. */
    private static void buttons(View view, final boolean stretched) {
        // A Button is styled and its children are not visited; any other ViewGroup is searched
        // recursively, and other views are ignored.
        if (view instanceof Button) {
            Button button = (Button) view;
            Context context = button.getContext();
            text(button, 14, TEXT, true);
            button.setAllCaps(false);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Removes any icons set on the button, leaving a text-only button.
            button.setCompoundDrawables(null, null, null, null);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(dp(context, 8), 0, dp(context, 8), 0);
            button.setBackground(states(context));

            // Sizing is applied only when the parent is a LinearLayout; buttons under other
            // parents keep their size and margins.
            ViewGroup.LayoutParams source = button.getLayoutParams();
            if (source instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) source;
                params.height = dp(context, 48);
                params.topMargin = dp(context, 3);
                params.bottomMargin = dp(context, 3);
                params.leftMargin = 0;
                params.rightMargin = dp(context, 6);
                if (stretched) {
                    // Zero width with weight 1 makes the row divide its free width equally among
                    // the buttons.
                    params.width = 0;
                    params.weight = 1f;
                } else {
                    // Width fits the measured label plus 24 dp but never less than 78 dp; e.g. at
                    // density 2 a 100 px label gives max(156, 148) = 156 px.
                    int text = (int) Math.ceil(button.getPaint()
                            .measureText(button.getText().toString()));
                    params.width = Math.max(dp(context, 78),
                            text + dp(context, 24));
                    params.weight = 0f;
                }
                button.setLayoutParams(params);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                buttons(group.getChildAt(i), stretched);
        }
    }

    /** Arrange the actual player buttons without replacing or hiding them. */
    public static void apply(Activity activity) {
        try {
            final LinearLayout controls =
                    (LinearLayout) field(activity, "controls");
            if (controls == null) return;

            // A set liveChannel field is what marks the current playback as live here.
            boolean live = field(activity, "liveChannel") != null;
            // Masking keeps only the UI mode type bits, dropping the night-mode bits.
            int uiMode = activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_TYPE_MASK;
            boolean television =
                    uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
            DisplayMetrics metrics =
                    activity.getResources().getDisplayMetrics();
            // Roomy means at least 600 dp wide and font scale at most 1.3; e.g. 1920 px at density
            // 2 is 960 dp, so roomy at normal font scale.
            boolean roomy = metrics.widthPixels / metrics.density >= 600f
                    && activity.getResources().getConfiguration()
                            .fontScale <= 1.3f;

            // Merging runs only for live channels on roomy screens, and the map check keeps repeat
            // apply calls from merging the same container again.
            if (live && roomy && !arranged.containsKey(controls)) {
                // The parent of the seekBack button marks the transport row; without it among the
                // direct horizontal rows nothing is merged.
                ViewGroup swipeRow =
                        (ViewGroup) ((Button) field(activity, "seekBack")).getParent();
                ArrayList<View> actionRows = new ArrayList<>();
                // Only direct horizontal LinearLayout children count; nested rows and vertical
                // groups stay where they are.
                for (int i = 0; i < controls.getChildCount(); i++) {
                    View child = controls.getChildAt(i);
                    if (child instanceof LinearLayout
                            && ((LinearLayout) child).getOrientation()
                                    == LinearLayout.HORIZONTAL) {
                        actionRows.add(child);
                    }
                }
                if (actionRows.size() >= 2 && actionRows.contains(swipeRow)) {
                    // Merge all horizontal button rows into one scrollable row.
                    int insertAt = controls.indexOfChild(actionRows.get(0));
                    HorizontalScrollView scroller =
                            new HorizontalScrollView(activity);
                    scroller.setHorizontalScrollBarEnabled(false);
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    // Rows move in their original order and get new wrap-content params in place
                    // of their old ones.
                    for (View original : actionRows) {
                        controls.removeView(original);
                        row.addView(original,
                                new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    scroller.addView(row, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    controls.addView(scroller, insertAt, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    arranged.put(controls, true);
                }
            }

            // On a television the existing padding of controls is left unchanged.
            if (!television) {
                controls.setPadding(dp(activity, 18), dp(activity, 12),
                        dp(activity, 18), dp(activity, 12));
            }
            controls.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00101116, 0xc9111218, 0xf5111218}));
            // Buttons stretch evenly only for live channels on narrow screens; otherwise each is
            // sized to its label, which suits the scrolling row.
            buttons(controls, live && !roomy);

            TextView status = (TextView) field(activity, "status");
            // Live playback gets a 15 sp status line, everything else 14 sp.
            text(status, live ? 15 : 14, TEXT, true);
            status.setMaxLines(2);
            status.setEllipsize(TextUtils.TruncateAt.END);

            TextView epg = (TextView) field(activity, "programmeInfo");
            text(epg, 12, MUTED, false);
            epg.setMaxLines(2);
            epg.setPadding(0, dp(activity, 4), 0, dp(activity, 2));

            SeekBar timeline = (SeekBar) field(activity, "timeline");
            ViewGroup.LayoutParams layout = timeline.getLayoutParams();
            layout.height = dp(activity, 48);
            timeline.setLayoutParams(layout);
        } catch (Exception ignored) {
        }
    }

    /** Returns a copy of the player menu labels with shorter user-facing names. */
    public static CharSequence[] menu(CharSequence[] source, Context context) {
        // Returns a new array of Strings; only exact, case-sensitive matches are renamed, others
        // are copied as they are, and entries must not be null.
        CharSequence[] styled = new CharSequence[source.length];
        for (int i = 0; i < source.length; i++) {
            String label = source[i].toString();
            if (label.equals("Audio language")) label = "Audio";
            else if (label.equals("Stop & exit to library")) label = "Stop playback";
            else if (label.equals("Switch live output (HLS / TS)"))
                label = "Stream format · HLS / TS";
            else if (label.equals("TV screen fit")) label = "Screen size";
            styled[i] = label;
        }
        return styled;
    }

    private static void menuRow(View row) {
        // Rows that are not TextViews are left untouched.
        if (!(row instanceof TextView)) return;
        TextView text = (TextView) row;
        text(text, 15, TEXT, false);
        text.setMinHeight(dp(text.getContext(), 48));
        text.setPadding(dp(text.getContext(), 20), dp(text.getContext(), 10),
                dp(text.getContext(), 20), dp(text.getContext(), 10));
    }

    /**
     * Style a built-in list AlertDialog: its rows, window, title and negative button.
     * No content or callbacks change.
     */
    public static void dialog(final Activity activity, final AlertDialog dialog) {
        try {
            final ListView list = dialog.getListView();
            if (list == null) return;
            Runnable rows = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < list.getChildCount(); i++)
                        menuRow(list.getChildAt(i));
                }
            };
            // Rows are styled now, again after the next queued pass through post, and as each
            // later row is added through the hierarchy listener, because the list creates its rows
            // only as it lays them out.
            rows.run();
            list.post(rows);
            // Setting this listener replaces any hierarchy listener already on the list.
            list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View added) {
                    menuRow(added);
                }
                @Override public void onChildViewRemoved(View parent, View removed) {
                }
            });
            // A transparent, zero-height divider removes the lines between rows.
            list.setDivider(new ColorDrawable(0x00000000));
            list.setDividerHeight(0);
            list.setSelector(surface(activity, 0x665e497a));
            Focus135.behind(list);
            list.setPadding(0, 0, 0, 0);

            Window window = dialog.getWindow();
            if (window != null) {
                GradientDrawable shell = surface(activity, 0xff151619);
                shell.setCornerRadius(dp(activity, 16));
                window.setBackgroundDrawable(shell);
                DisplayMetrics metrics =
                        activity.getResources().getDisplayMetrics();
                // Width is the smaller of 420 dp and screen width minus 40 dp, then raised to at
                // least 240 dp; e.g. 720 px at density 2 gives min(840, 640) = 640 px.
                int maxWidth = dp(activity, 420);
                int width = Math.min(maxWidth,
                        metrics.widthPixels - dp(activity, 40));
                int maxHeight = metrics.heightPixels - dp(activity, 64);
                // Height allows 120 dp plus 48 dp per adapter item, capped at screen height minus
                // 64 dp; e.g. 5 items ask for 360 dp.
                int desired = dp(activity, 120 + list.getAdapter().getCount() * 48);
                int height = Math.min(maxHeight, desired);
                window.setLayout(Math.max(dp(activity, 240), width), height);
                WindowManager.LayoutParams params = window.getAttributes();
                // Dims the activity behind the dialog to 30 percent.
                params.dimAmount = 0.30f;
                window.setAttributes(params);
            }

            // Looks up the platform's alertTitle id by name; when no TextView is found under it,
            // the title keeps its own styling.
            int titleId = activity.getResources().getIdentifier(
                    "alertTitle", "id", "android");
            View title = dialog.findViewById(titleId);
            if (title instanceof TextView)
                text((TextView) title, 18, TEXT, true);

            Button done = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (done != null) {
                // The negative button is relabelled Done whatever its original text.
                done.setText("Done");
                text(done, 14, 0xffdce0e6, true);
                done.setBackground(states(activity));
                done.setPadding(dp(activity, 16), 0,
                        dp(activity, 16), 0);
            }
        } catch (Exception ignored) {
        }
    }
}
