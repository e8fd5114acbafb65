/*
 * Restyles MainActivity's view tree in a dark theme. apply walks down from a root and skips
 * navigation, web and surface views and views that other classes own; buttons go to button, poster
 * cards go to poster, and text under a "studio-feature-copy" tag is rewritten with
 * FinishPolicy215.heading. Weak maps remember which buttons and cards were already handled, so a
 * repeated walk skips redundant work without keeping views alive. poster registers one layout
 * listener per card, so fitPoster recomputes the media height whenever the card is laid out again.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class NativeFinish215 {
    /**
     * ARGB colours. TEXT serves as the primary button's idle fill and as the focus outline, and
     * INK is the text drawn on that light fill.
     */
    private static final int INK = 0xff0b0c0f;
    private static final int PRIMARY = 0xffdedfe3;
    private static final int PANEL = 0xff23252b;
    private static final int TEXT = 0xfff5f5f7;
    private static final int MUTED = 0xffb7bbc5;
    /**
     * Weak keys let views be collected once the activity drops them. posters marks cards that got
     * one-time setup, observed marks cards carrying a layout listener, and buttons holds the style
     * last applied to each button.
     */
    private static final WeakHashMap<View, Boolean> posters = new WeakHashMap<View, Boolean>();
    private static final WeakHashMap<View, Boolean> observed = new WeakHashMap<View, Boolean>();
    private static final WeakHashMap<Button, ButtonStyle> buttons = new WeakHashMap<Button, ButtonStyle>();
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Order is disabled, pressed, focused, then default. StateListDrawable and ColorStateList take
     * the first matching entry, so a pressed and focused button shows the pressed look, and the
     * empty catch-all must stay last.
     */
    private static final int[][] STATES = new int[][] {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed},
            {android.R.attr.state_focused}, new int[0]};

    /**
     * Converts dp to pixels with the screen density, rounded; for example, 48 at density 2.0 gives
     * 96.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static boolean tv(Context c) { return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION; }
    /**
     * Calls a one-argument setter by reflection and swallows any failure, such as the method not
     * existing on an older API. Callers can then use newer setters without version checks;
     * primitive parameters are passed as int.class or float.class and the boxed value is unboxed
     * by invoke.
     */
    static void optional(Object o, String n, Class<?> t, Object v) {
        try { o.getClass().getMethod(n, t).invoke(o, v); } catch (Exception ignored) {}
    }
    /**
     * A view counts as owned if PremiumTv219, the poster registry or HomeFlow215 claims it.
     */
    public static boolean owns(View v) { return v != null && (PremiumTv219.owns(v) || posters.containsKey(v) || HomeFlow215.owns(v)); }
    /**
     * A stroke of 0 means no border; otherwise the border is always 2dp wide.
     */
    static GradientDrawable box(Context c, int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(c, radius));
        if (stroke != 0) d.setStroke(dp(c, 2), stroke); return d;
    }
    /**
     * p marks a primary button, which gets a light TEXT fill at rest and PRIMARY when pressed;
     * other buttons use PANEL and a mid grey. Focus looks the same for both kinds: a darker grey
     * fill with a TEXT outline.
     */
    public static StateListDrawable surface(Context c, boolean p) {
        StateListDrawable s = new StateListDrawable();
        s.addState(STATES[0], box(c, PANEL, 0, 8)); s.addState(STATES[1], box(c, p ? PRIMARY : 0xff353941, 0, 8));
        s.addState(STATES[2], box(c, 0xff414650, TEXT, 8));
        s.addState(STATES[3], box(c, p ? TEXT : PANEL, 0, 8)); return s;
    }
    /**
     * Transparent except for a faint tint when pressed and a TEXT outline when pressed or focused,
     * so a focused poster card shows a ring around its image.
     */
    static StateListDrawable focus(Context c) {
        StateListDrawable s = new StateListDrawable();
        s.addState(STATES[0], box(c, 0, 0, 9)); s.addState(STATES[1], box(c, 0x182d3546, TEXT, 9));
        s.addState(STATES[2], box(c, 0, TEXT, 9)); s.addState(STATES[3], box(c, 0, 0, 9)); return s;
    }

    /**
     * Snapshot of the drawable instance that button() set and the primary verdict it was set for.
     */
    private static final class ButtonStyle { Drawable background; boolean primary; }

    public static void button(Button b) {
        Context c = b.getContext(); boolean p = FinishPolicy215.primary(String.valueOf(b.getText()));
        ButtonStyle last = buttons.get(b);
        // Skips the work when the background is still the very drawable set last time and the
        // label's primary verdict is unchanged. If other code swapped the background or the label
        // changed class, the button is restyled.
        if (last != null && last.background == b.getBackground() && last.primary == p) return;
        // The tint list is cleared first so a leftover tint cannot recolour the new surface.
        optional(b, "setBackgroundTintList", ColorStateList.class, null); b.setBackground(surface(c, p));
        // Colours run parallel to STATES. Focused text is TEXT because the focused fill is dark
        // for both kinds, while pressed and idle primary buttons need INK on their light fill.
        b.setTextColor(new ColorStateList(STATES, new int[] {0xff8f949e, p ? INK : TEXT, TEXT, p ? INK : TEXT}));
        b.setTypeface(MEDIUM); b.setAllCaps(false); b.setIncludeFontPadding(false);
        b.setTextSize(tv(c) ? 16 : 14); optional(b, "setLetterSpacing", float.class, 0.01f);
        b.setMinHeight(dp(c, 48)); b.setMinimumHeight(dp(c, 48)); b.setPadding(dp(c, 16), dp(c,10), dp(c,16), dp(c,10));
        // The background is read back after setting it, so the identity check above compares
        // against exactly what was applied.
        ButtonStyle next = new ButtonStyle(); next.background = b.getBackground(); next.primary = p; buttons.put(b, next);
    }

    /** True once button() has styled b; FireTvPolish then leaves it, so the two don't restyle it in turn every frame. */
    public static boolean styled(Button b) { return buttons.containsKey(b); }

    public static void poster(final LinearLayout card) {
        // Only a card with a FrameLayout first and a TextView second is treated as a poster;
        // anything else is left untouched.
        if (card.getChildCount() < 2 || !(card.getChildAt(0) instanceof FrameLayout)
                || !(card.getChildAt(1) instanceof TextView)) return;
        final Context c = card.getContext();
        // One-time setup, guarded by posters so later walks do not recreate drawables.
        if (!posters.containsKey(card)) {
            posters.put(card, Boolean.TRUE);
            card.setBackground(focus(c));
            if (Build.VERSION.SDK_INT >= 23) optional(card, "setForeground", Drawable.class, null);
            card.setPadding(dp(c,4), dp(c,4), dp(c,4), dp(c,6));
            FrameLayout media = (FrameLayout) card.getChildAt(0);
            media.setBackground(box(c, 0xff191b20, 0, 6)); optional(media, "setClipToOutline", boolean.class, true);
            View image = media.findViewWithTag("poster-image");
            if (image instanceof ImageView) {
                ((ImageView) image).setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
        // setText is called only when FinishPolicy215.title changed the text, to avoid a needless
        // relayout.
        TextView title = (TextView) card.getChildAt(1); String raw = String.valueOf(title.getText());
        String clean = FinishPolicy215.title(raw); if (!clean.equals(raw)) title.setText(clean);
        title.setTypeface(MEDIUM); title.setTextColor(TEXT); title.setTextSize(tv(c) ? 16 : 14);
        // setLines and the break and hyphenation setters request a layout even for the same value, so each
        // is written only when it differs (a phone repaints on every layout).
        title.setIncludeFontPadding(false); if (title.getMinLines() != 2 || title.getMaxLines() != 2) title.setLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(c,8), 0, 0); title.setLineSpacing(0, 1.08f);
        if (Build.VERSION.SDK_INT >= 23 && (title.getBreakStrategy() != 0 || title.getHyphenationFrequency() != 0)) {
            optional(title, "setBreakStrategy", int.class, 0); optional(title, "setHyphenationFrequency", int.class, 0);
        }
        // Any TextView after the title is treated as secondary metadata and is drawn smaller in
        // MUTED.
        for (int i = 2; i < card.getChildCount(); i++) if (card.getChildAt(i) instanceof TextView) {
            TextView quality = (TextView) card.getChildAt(i); quality.setTextColor(MUTED);
            quality.setTextSize(tv(c) ? 12 : 11); quality.setIncludeFontPadding(false);
        }
        // The listener is added once per card, since every walk reaches here and would otherwise
        // stack duplicate listeners.
        if (!observed.containsKey(card)) { observed.put(card, Boolean.TRUE);
            card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { fitPoster(card); }
            });
        }
        // Also fits right away, in case the card already has a width.
        fitPoster(card);
    }
    static void fitPoster(LinearLayout card) {
        // Before the first layout the width is 0, so this returns, and the layout listener calls
        // it again once a width exists.
        int width = card.getWidth(); if (width <= 0) return; View media = card.getChildAt(0);
        ViewGroup.LayoutParams params = media.getLayoutParams(); if (params == null) return;
        int padding = card.getPaddingLeft() + card.getPaddingRight();
        int height = FinishPolicy215.posterHeight(width, padding);
        // Layout params are written only when they differ. This runs inside onLayoutChange, and an
        // unconditional setLayoutParams would request layout again on every pass.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT || params.height != height) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT; params.height = height; media.setLayoutParams(params);
        }
    }

    /**
     * A null tag becomes the string "null", which matches none of the tests, so untagged views are
     * excluded only when they are WebView or SurfaceView.
     */
    static boolean excluded(View v) { String t = String.valueOf(v.getTag());
        return t.contains("sidebar") || t.contains("bottom-nav") || t.contains("navigation")
                || t.startsWith("studio-signin") || v instanceof WebView || v instanceof SurfaceView; }
    static void walk(View v, boolean copy) {
        if (v == null || PremiumTv219.owns(v) || v.getVisibility() == View.GONE || excluded(v)) return;
        // Once a "studio-feature-copy" tag is seen, the copy flag stays on for that whole subtree.
        String tag = String.valueOf(v.getTag()); copy = copy || "studio-feature-copy".equals(tag);
        // Checkboxes and switches are Buttons too, so this return keeps them out of the button
        // branch.
        if (v instanceof CompoundButton) return;
        // Poster cards are recognised by their tag's class name. Neither cards nor buttons are
        // descended into; only the final branch recurses.
        if (v instanceof LinearLayout && v.getTag() != null
                && v.getTag().getClass().getName().endsWith("MainActivity$PosterCard")) poster((LinearLayout) v);
        else if (v instanceof Button) {
            String label = String.valueOf(((Button) v).getText());
            // Single-character and navigation labels keep their own look, as do the TV rail's
            // buttons that PremiumTv219 styles and the panel rows TvComfort117 styles (restyling those
            // too would fight them every frame).
            if (label.length() > 1 && !PremiumTv219.owns(v) && !tv.ralnenix.premium.TvComfort117.owns(v) && !tv.ralnenix.premium.VisibilityPolish.owns(v) && !"Home".equals(label) && !"Live TV".equals(label) && !"Movies".equals(label)
                    && !"Series".equals(label) && !"More".equals(label) && !"Browse".equals(label)
                    && !"View all".equals(label)) {
                button((Button) v);
            }
        } else {
            // Text under a copy subtree is recoloured only when heading() actually changed it.
            if (copy && v instanceof TextView) { TextView t = (TextView) v; String s = String.valueOf(t.getText());
                String clean = FinishPolicy215.heading(s); if (!s.equals(clean)) { t.setText(clean); t.setTextColor(MUTED); } }
            if (v instanceof ViewGroup) { ViewGroup p = (ViewGroup) v;
                for (int i = 0; i < p.getChildCount(); i++) walk(p.getChildAt(i), copy); }
        }
    }
    public static void apply(View root, Activity a) {
        // Walks only for the activity whose class name matches MainActivity; for any other
        // activity, or null, it does nothing.
        if (a != null && a.getClass().getName().equals("tv.ralnenix.client.MainActivity")) walk(root, false);
    }
}
