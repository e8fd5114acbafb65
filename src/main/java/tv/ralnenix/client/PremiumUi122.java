/*
 * Shared final styling for the premium look, applied after other helpers have set sizes and
 * backgrounds. Buttons lose shadow, tint and caps. Hero buttons and list rows get
 * StateListDrawables built from box, a rounded 10 dp GradientDrawable, with fades turned off so
 * D-pad focus shows at once. Labels, grids, the window, category rows, channel rows and poster
 * rows get the palette's colours and typefaces, and tv() picks the television-only sizes and focus
 * behaviour.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Last styling pass of the premium look: flat dark surfaces, a light focus ring and light-filled
 * hero actions. The other style helpers call it at the end, so it leaves their sizes alone.
 */
public final class PremiumUi122 {
    /**
     * Palette: BG for the window and system bars, TEXT and MUTED for bright and secondary text,
     * INK for text over the light focus and press fills, DIM for disabled text.
     */
    private static final int BG = 0xFF09090B, TEXT = 0xFFF5F5F7, MUTED = 0xFFB8BBC3;
    private static final int INK = 0xFF111318, DIM = 0xFF77757E;

    public static int dp(Context c, int dp) {
        // Rounds to the nearest pixel; for example 10 dp at density 2.625 gives 26.25, stored as
        // 26.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static boolean tv(Context c) {
        // Only the type bits are compared, so night-mode bits in uiMode do not matter.
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Several callers pass the view before their own null check, so null is ignored. */
    public static void noShadow(View v) {
        if (v == null) return;
        // Dropping the state list animator stops the platform from animating elevation on press,
        // and zeroing elevation and translation Z together leaves no shadow.
        v.setStateListAnimator(null);
        v.setElevation(0f);
        v.setTranslationZ(0f);
    }

    /**
     * Runs after the caller's background and colours, so it keeps them and only drops the shadow
     * and tint. Checkboxes and switches (CompoundButton) keep their own styling.
     */
    public static void button(Button b) {
        if (b == null || b instanceof CompoundButton) return;
        noShadow(b);
        // A background tint would recolour the caller's drawable, so it is removed.
        b.setBackgroundTintList(null);
        b.setAllCaps(false);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
    }

    /**
     * Focus and press fill the button light with dark text; otherwise it is a raised dark surface.
     * Sizes and padding stay the caller's. Disabled comes first, as the first matching state wins.
     */
    public static void heroButton(Button b) {
        if (b == null) return;
        button(b);
        Context c = b.getContext();
        StateListDrawable s = new StateListDrawable();
        // Pressed sits above focused, so a focused button being pressed shows the pressed fill;
        // the empty state set comes last and matches everything else.
        s.addState(new int[] { -android.R.attr.state_enabled }, box(c, 0xFF161619, 0xFF26262D));
        s.addState(new int[] { android.R.attr.state_pressed }, box(c, 0xFFDCE0E6, 0));
        s.addState(new int[] { android.R.attr.state_focused }, box(c, TEXT, 0));
        s.addState(new int[0], box(c, 0xFF2A2D35, 0xFF3A3E47));
        // No fade between states, so focus moves show at once.
        s.setEnterFadeDuration(0); s.setExitFadeDuration(0);
        b.setBackground(s);
        // Text colours follow the same order as the backgrounds: dim when disabled, dark INK on
        // the light pressed and focused fills, bright TEXT on the dark default.
        b.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused }, new int[0] },
                new int[] { DIM, INK, INK, TEXT }));
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Row wash for lists and grids (also their selector): focus draws a 2 dp light ring, selected
     * and activated rows a quiet fill. A selected row keeps that fill in its default state too;
     * any other row is transparent there.
     */
    public static Drawable row(Context c, boolean selected) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focused = box(c, 0xFF272A32, 0);
        // Focused and pressed rows both get a 2 dp TEXT border through ButtonBorder172.clear;
        // pressed differs only by its lighter fill.
        ButtonBorder172.clear(focused, dp(c, 2), TEXT);
        GradientDrawable pressed = box(c, 0xFF30333B, 0);
        ButtonBorder172.clear(pressed, dp(c, 2), TEXT);
        s.addState(new int[] { android.R.attr.state_pressed }, pressed);
        s.addState(new int[] { android.R.attr.state_focused }, focused);
        s.addState(new int[] { android.R.attr.state_selected }, box(c, 0xFF23262D, 0xFF777B86));
        s.addState(new int[] { android.R.attr.state_activated }, box(c, 0xFF23262D, 0xFF777B86));
        // Only the default state depends on the argument, so a list can mark its current row
        // without that row having focus; the selected and activated states give the same fill
        // either way.
        s.addState(new int[0], selected ? box(c, 0xFF23262D, 0xFF777B86)
                : new ColorDrawable(Color.TRANSPARENT));
        s.setEnterFadeDuration(0); s.setExitFadeDuration(0);
        return s;
    }

    /** Bright medium type for strong labels, muted regular type for the rest. */
    public static void label(TextView label, int sp, boolean strong) {
        label.setTextSize(sp);
        label.setTextColor(strong ? TEXT : MUTED);
        label.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        label.setIncludeFontPadding(false);
        // Strong labels are drawn slightly tighter, by 0.01 em.
        label.setLetterSpacing(strong ? -0.01f : 0f);
    }

    /** Spacing and selector come from the caller; this keeps the grid flat and quiet. */
    public static void grid(GridView grid) {
        noShadow(grid);
        // A transparent cache colour hint keeps the list from painting an opaque colour behind
        // rows while scrolling.
        grid.setCacheColorHint(Color.TRANSPARENT);
        grid.setVerticalScrollBarEnabled(false);
        grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // On television the grid itself takes D-pad focus.
        if (tv(grid.getContext())) grid.setFocusable(true);
    }

    /** Dark window and system bars behind the page. */
    public static void page(Activity activity) {
        Window w = activity.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(BG));
        w.setStatusBarColor(BG);
        w.setNavigationBarColor(BG);
    }

    /**
     * TvComfort117.category already skins rows on television; elsewhere the row gets the row
     * wash and a 48 dp touch height.
     */
    public static void category(LinearLayout row) {
        noShadow(row);
        // On television the row keeps what TvComfort117.category set; only the shadow is cleared
        // first.
        if (tv(row.getContext())) return;
        row.setMinimumHeight(dp(row.getContext(), 48));
        row.setBackground(row(row.getContext(), false));
    }

    /** Number muted, name bright on one line, logo fitted whole. */
    public static void channel(LinearLayout row, TextView number, TextView name, ImageView logo) {
        Context c = row.getContext();
        noShadow(row);
        // Television rows are taller, 56 dp against 48, and channel names larger, 16 sp against
        // 15; long names end in an ellipsis.
        row.setMinimumHeight(dp(c, tv(c) ? 56 : 48));
        label(number, 13, false);
        label(name, tv(c) ? 16 : 15, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Title bright, meta muted on one line; the caller keeps sizes and line counts. */
    public static void poster(LinearLayout row, TextView title, TextView meta) {
        noShadow(row);
        title.setTextColor(TEXT);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        meta.setTextColor(MUTED);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** 10 dp corners; a stroke colour of 0 means no border. */
    private static GradientDrawable box(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 10));
        // The border is 1 dp; for example box(c, 0xFF2A2D35, 0xFF3A3E47) gives the hero button's
        // default surface with a 1 dp edge.
        if (stroke != 0) ButtonBorder172.clear(d, dp(c, 1), stroke);
        return d;
    }
}
