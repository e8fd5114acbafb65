/*
 * Restyles a details dialog once its view tree holds the expected heading, text and buttons. track
 * tags a dialog's decor view with its window, and apply later reads that tag, walks the tree to
 * gather text views and buttons, and picks the main, secondary and Back buttons by their text.
 * Only when all three are found does it rewrite fonts, colours, padding, button surfaces, TV focus
 * order and the window's size and dimming. A KEY + 1 tag on the target and a KEY tag on the
 * details column keep the styling from running twice on the same views.
 */
package tv.ralnenix.premium;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class DetailsPresentation {
    /**
     * Tag key used two ways: on the decor view it holds the window, and on the details column it
     * marks the column as already styled; KEY + 1 on the target marks a series pass that was
     * deferred once.
     */
    private static final int KEY = 2131721073;

    /**
     * Must run before apply for the same dialog, because apply returns at once unless the target
     * carries a Window under KEY. A null dialog or one without a window is ignored.
     */
    static void track(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag(KEY, dialog.getWindow());
        }
    }

    private static int dp(Context c, int value) {
        return StudioShell.d(c, value);
    }

    /**
     * Builds the rounded fill used for the window background and for image placeholders; the
     * result comes from StudioShell.box alone.
     */
    private static GradientDrawable panel(Context c, int fill, int radius, int stroke) {
        GradientDrawable drawable = StudioShell.box(c, fill, radius);
        if (stroke != 0) {
            dp(c, 1);
        }
        return drawable;
    }

    /**
     * apply passes true only for the first action button, so it alone gets the highlighted
     * ControlPalette surface.
     */
    private static Drawable button(Context c, boolean primary) {
        return ControlPalette.surface(c, primary);
    }

    /**
     * Depth-first walk in child order. A Button is checked first and not descended into, so it
     * never lands in texts even though Button extends TextView.
     */
    private static void collect(View view, List<TextView> texts, List<Button> buttons) {
        if (view instanceof Button) {
            buttons.add((Button) view);
            return;
        }
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, buttons);
        }
    }

    /**
     * The whole restyle sits in one try block, and any exception abandons it silently, possibly
     * after some views have already changed.
     */
    static void apply(final View target) {
        try {
            // Only a decor view tagged by track carries a Window here; any other view is left
            // untouched.
            Object window = target.getTag(KEY);
            if (!(window instanceof Window)) return;
            List<TextView> texts = new ArrayList<TextView>();
            List<Button> buttons = new ArrayList<Button>();
            collect(target, texts, buttons);
            // SERIES is also accepted because the series pass renames DETAILS to SERIES, so a
            // repeated call on a styled dialog still reaches the column tag check and stops there.
            boolean series = false;
            for (TextView label : texts) {
                if ("DETAILS".equals(label.getText().toString()) || "SERIES".equals(label.getText().toString())) series = true;
            }
            // Buttons are matched by exact English text, and a later match overwrites an earlier
            // one. Any season-related label makes that button the main one and marks the dialog as
            // a series.
            Button primary = null, download = null, close = null;
            boolean selectedSeason = false;
            for (Button b : buttons) {
                String text = b.getText().toString();
                if (text.equals("Watch now")) { primary = b; }
                else if (text.equals("Choose season") || text.equals("Loading seasons…")
                        || text.equals("No seasons listed") || text.equals("Retry seasons")
                        || text.equals("Retry series details")) { primary = b; selectedSeason = true; }
                else if (text.equals("Sources") || text.equals("Add to favourites")
                        || text.equals("Remove from favourites") || text.equals("In favourites")) download = b;
                else if (text.equals("Back")) close = b;
            }
            // All three roles must be present; a dialog with, say, no Back button is left as is.
            if (!series || primary == null || download == null || close == null) return;
            // For series, run the styling once more after already queued work on this view.
            if (selectedSeason && target.getTag(KEY + 1) == null) {
                // Setting the marker before posting makes the posted pass skip this branch and go
                // on to the styling.
                target.setTag(KEY + 1, Boolean.TRUE);
                target.post(new Runnable() {
                    public void run() {
                        // A dialog dismissed before the posted pass runs is skipped.
                        if (target.isAttachedToWindow()) apply(target);
                    }
                });
                return;
            }
            // Both parents must be LinearLayouts because they are cast below.
            if (!(primary.getParent() instanceof LinearLayout)
                    || !(download.getParent() instanceof LinearLayout)) return;
            LinearLayout action = (LinearLayout) download.getParent();
            // If the main button shares the action row, the details column is the row's parent;
            // otherwise the main button's own parent is taken as the column.
            LinearLayout details = primary.getParent() == action
                    ? (LinearLayout) action.getParent() : (LinearLayout) primary.getParent();
            // Marks the column so a later call on the same tree leaves it alone.
            if (details.getTag(KEY) != null) return;
            details.setTag(KEY, Boolean.TRUE);
            Context c = details.getContext();
            boolean tv = PageTheme.tv(c);

            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(dp(c, tv ? 28 : 22), dp(c, 24), dp(c, tv ? 28 : 22), dp(c, 20));
            details.setBackgroundColor(Color.TRANSPARENT);

            for (TextView label : texts) {
                String text = label.getText().toString();
                // Size in scaled pixels, read before any size is changed; e.g. 66 px at
                // scaledDensity 3 gives 22, which selects the title branch.
                float size = label.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity;
                label.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                label.setIncludeFontPadding(false);
                label.setTextColor(0xffc7c8ce);
                // Branches ending in continue keep their own padding; the rest fall through to a
                // bottom padding of spacing dp.
                int spacing = 10;
                if (text.equals("DETAILS")) {
                    // Renamed only on the series pass, so the SERIES heading afterwards marks an
                    // already styled dialog.
                    if (selectedSeason) label.setText("SERIES");
                    label.setTextSize(10);
                    label.setLetterSpacing(0.16f);
                    label.setTextColor(0xffaeb4be);
                } else if (text.equals("Overview")) {
                    label.setTextSize(12);
                    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    label.setTextColor(0xffa69aad);
                    label.setPadding(0, dp(c, 2), 0, dp(c, 8));
                    continue;
                } else if (size >= 22) {
                    // Labels of at least 22sp are treated as the title; on phones a series title
                    // gets 22sp and any other title 25sp.
                    label.setTextSize(tv ? 28 : (selectedSeason ? 22 : 25));
                    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    label.setTextColor(0xfff2edf5);
                    label.setMaxLines(3);
                    spacing = 10;
                } else if (selectedSeason && text.startsWith("Counts show episodes")) {
                    // Replaces the episode-count footnote with a shorter note.
                    label.setText("Episode availability may vary.");
                    label.setTextSize(11);
                    label.setTextColor(0xff867c90);
                    label.setPadding(0, dp(c, 8), 0, 0);
                    continue;
                } else if (selectedSeason && text.matches(".*seasons?.*episodes?.*")) {
                    label.setTextSize(13);
                    label.setTextColor(0xffb6a8c2);
                    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    label.setPadding(0, dp(c, 14), 0, dp(c, 4));
                    continue;
                } else if (text.length() <= 65) {
                    label.setTextSize(13);
                    label.setTextColor(0xffa79dae);
                    continue;
                } else {
                    label.setTextSize(tv ? 14 : 15);
                    label.setLineSpacing(dp(c, 5), 1.0f);
                    spacing = 4;
                }
                label.setPadding(0, 0, 0, dp(c, spacing));
            }
            // Both walks cover only the details column, not the whole dialog; seriesSurface runs
            // only for series dialogs.
            polishTree(details, c);
            if (selectedSeason) seriesSurface(details, c, tv);

            // On TV the primary button joins the action row as its first entry.
            if (tv && primary.getParent() != action) {
                ((ViewGroup) primary.getParent()).removeView(primary);
                // Weight 1.35 against the secondary button's 1.0 makes the main button wider; the
                // button loop below sets the same 46dp height again.
                action.addView(primary, 0, new LinearLayout.LayoutParams(0,
                        dp(c, 46), 1.35f));
            }

            action.setGravity(Gravity.CENTER_VERTICAL);
            action.setPadding(0, 0, 0, 0);
            action.setBackgroundColor(Color.TRANSPARENT);
            // The row fills the column width at 48dp, with 22dp above it on TV and 8dp otherwise.
            LinearLayout.LayoutParams actions = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 48));
            actions.topMargin = dp(c, tv ? 22 : 8);
            action.setLayoutParams(actions);

            // Index order matters: 0 is the main button, 1 the secondary, 2 Back, and the index
            // drives surface choice, TV weights and focus links.
            Button[] actions3 = new Button[]{primary, download, close};
            for (int i = 0; i < actions3.length; i++) {
                Button b = actions3[i];
                // Tint, press animation and foreground are cleared so only the ControlPalette
                // surface shows.
                b.setBackgroundTintList(null);
                b.setStateListAnimator(null);
                b.setForeground(null);
                b.setBackground(button(c, i == 0));
                // Disabled buttons get the dimmer first colour; the empty state set matches every
                // other state.
                b.setTextColor(new ColorStateList(
                        new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                        new int[]{0xff786e80, 0xffeee8f3}));
                b.setTextSize(14);
                b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                b.setAllCaps(false);
                b.setMinWidth(0); b.setMinimumWidth(0);
                b.setMinHeight(0); b.setMinimumHeight(0);
                b.setPadding(dp(c, 16), 0, dp(c, 16), 0);
                b.setFocusable(true);
                // Focus links below need real ids, so an id is generated only where none exists.
                if (b.getId() == View.NO_ID) {
                    b.setId(View.generateViewId());
                }
                if (tv) {
                    // On TV, main and secondary share the width by weight 1.35 to 1, Back is fixed
                    // at 84dp with weight 0, and each button after the first has a 10dp left gap.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            i == 2 ? dp(c, 84) : 0,
                            dp(c, 46), i == 0 ? 1.35f : (i == 1 ? 1.0f : 0.0f));
                    if (i > 0) p.leftMargin = dp(c, 10);
                    b.setLayoutParams(p);
                } else if (i == 0) {
                    // On phones only the main button is resized, to a full-width 48dp bar 20dp
                    // below what precedes it; the other two keep their existing layout params.
                    LinearLayout.LayoutParams direct = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 48));
                    direct.topMargin = dp(c, 20);
                    b.setLayoutParams(direct);
                }
            }
            if (tv) {
                for (int i = 0; i < actions3.length; i++) {
                    // Clamped indices make left from the first and right from the last point at
                    // themselves, so D-pad focus stops at the row ends.
                    actions3[i].setNextFocusLeftId(actions3[Math.max(0, i - 1)].getId());
                    actions3[i].setNextFocusRightId(actions3[Math.min(2, i + 1)].getId());
                }
            }

            Window modal = (Window) window;
            modal.setBackgroundDrawable(panel(c, 0xff15161a, 14, 0xff303137));
            // Dim the content behind the dialog.
            WindowManager.LayoutParams params = modal.getAttributes();
            params.dimAmount = .78f;
            modal.setAttributes(params);
            modal.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            android.util.DisplayMetrics m = c.getResources().getDisplayMetrics();
            // Width is 680dp on TV or 480dp otherwise, never more than the screen width minus
            // 32dp; e.g. a 360dp-wide phone gets 328dp. Height wraps the content.
            modal.setLayout(Math.min(m.widthPixels - dp(c, 32), dp(c, tv ? 680 : 480)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
    }

    // Clears backgrounds, resizes posters and restyles thin dividers in the series layout.
    private static void seriesSurface(View view, Context c, boolean tv) {
        if (view instanceof ScrollView) view.setBackgroundColor(Color.TRANSPARENT);
        // LinearLayouts with click listeners keep their background, so rows that respond to clicks
        // keep their look.
        if (view instanceof LinearLayout && !view.hasOnClickListeners()) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        if (view instanceof ImageView) {
            // Every image in the series column gets 2:3 poster proportions, 88 by 132dp on phones
            // and 96 by 144dp on TV.
            ViewGroup.LayoutParams p = view.getLayoutParams();
            p.width = dp(c, tv ? 96 : 88);
            p.height = dp(c, tv ? 144 : 132);
            view.setLayoutParams(p);
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // A plain view exactly 1dp tall counts as a divider: it is recoloured and, when its params
        // support margins, given 12dp above and below.
        if (!(view instanceof TextView) && !(view instanceof ImageView)
                && !(view instanceof ViewGroup) && p != null
                && p.height == dp(c, 1)) {
            view.setBackgroundColor(0xff1d2026);
            if (p instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) p).topMargin = dp(c, 12);
                ((ViewGroup.MarginLayoutParams) p).bottomMargin = dp(c, 12);
                view.setLayoutParams(p);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                seriesSurface(group.getChildAt(i), c, tv);
        }
    }

    /**
     * Gives every image a rounded placeholder background clipped to that outline, and recolours
     * empty text views 1 to 2dp tall that act as separators, recursing into all children.
     */
    private static void polishTree(View view, Context c) {
        if (view instanceof ImageView) {
            view.setBackground(panel(c, 0xff202126, 6, 0));
            view.setClipToOutline(true);
        }
        if (view instanceof TextView && !(view instanceof Button)
                && ((TextView) view).getText().length() == 0) {
            ViewGroup.LayoutParams p = view.getLayoutParams();
            // height > 0 excludes MATCH_PARENT and WRAP_CONTENT, which are negative constants.
            if (p != null && p.height > 0 && p.height <= dp(c, 2))
                view.setBackgroundColor(0xff1d2026);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                polishTree(group.getChildAt(i), c);
        }
    }
}
