/*
 * Builds flat, rounded backgrounds from fixed ARGB colors and applies them to buttons with
 * matching text colors. surface builds a state list in which the first matching state wins:
 * disabled outranks pressed, pressed outranks focused, and so on down to the default box. style
 * removes tint, elevation and state animation through reflection, then sets the background, text
 * colors and font. auto and primary pick the primary look from the button's label.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/** Colors and state backgrounds for the app's buttons and surfaces. */
public final class CrispPalette121 {
    public static final int BG = 0xFF09090B;
    public static final int SURFACE = 0xFF14161A;
    public static final int PRIMARY = 0xFF42454E;
    public static final int PRIMARY_FOCUS = 0xFF565B67;
    public static final int TEXT = 0xFFF5F5F7;
    public static final int MUTED = 0xFFB8BBC3;
    public static final int BORDER = 0xFF363941;
    public static final int FOCUS = 0xFFF5F5F7;

    /**
     * The radius is 8dp. The stroke is width dp, rounded and at least 1 px, and width 0 gives no
     * stroke; at density 1.5, width 2 becomes 3 px.
     */
    private static GradientDrawable box(Context c, int color, int stroke, int width) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(Math.round(8 * c.getResources().getDisplayMetrics().density));
        if (width > 0)
            g.setStroke(Math.max(1, Math.round(width * c.getResources().getDisplayMetrics().density)), stroke);
        return g;
    }

    public static StateListDrawable surface(Context c, boolean strong) {
        return surface(c, false, strong);
    }

    public static StateListDrawable surface(Context c, boolean clear, boolean strong) {
        StateListDrawable s = new StateListDrawable();
        // Order matters because the first matching entry is used, so a focused but disabled button
        // shows the disabled box.
        s.addState(new int[] { -android.R.attr.state_enabled }, box(c, 0xFF161619, 0xFF26262D, 1));
        s.addState(new int[] { android.R.attr.state_pressed }, box(c, strong ? 0xFF343740 : 0xFF30333B, FOCUS, 2));
        s.addState(new int[] { android.R.attr.state_focused }, box(c, strong ? PRIMARY_FOCUS : 0xFF272A32, FOCUS, 2));
        s.addState(new int[] { android.R.attr.state_selected }, box(c, 0xFF23262D, 0xFF777B86, 1));
        s.addState(new int[] { android.R.attr.state_checked }, box(c, 0xFF23262D, 0xFF777B86, 1));
        // With clear, the default box is fully transparent with no stroke, while pressed, focused
        // and the other states keep their fills.
        s.addState(new int[0], box(c, clear ? 0 : (strong ? PRIMARY : SURFACE), strong ? PRIMARY : BORDER, clear ? 0 : 1));
        s.setEnterFadeDuration(0); s.setExitFadeDuration(0); return s;
    }

    public static void style(Button b, boolean primary) {
        PremiumUi122.noShadow(b);
        if (b == null) return;
        // Each reflective call has its own try, so if the platform lacks one method only that step
        // is skipped.
        try { b.getClass().getMethod("setBackgroundTintList", ColorStateList.class).invoke(b, (Object)null); } catch (Exception ignored) { }
        try { b.getClass().getMethod("setStateListAnimator", Class.forName("android.animation.StateListAnimator"))
                .invoke(b, (Object)null); } catch (Exception ignored) { }
        for (String m : new String[] { "setElevation", "setTranslationZ" }) {
            try { b.getClass().getMethod(m, float.class).invoke(b, 0f); } catch (Exception ignored) { }
        }
        b.setBackground(surface(b.getContext(), primary));
        // Disabled buttons get grey text; every other state gets TEXT.
        b.setTextColor(new ColorStateList(
            new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
            new int[] { 0xFF77757E, TEXT }));
        PremiumUi122.button(b);
        b.setAllCaps(false); b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * The labels Watch, Watch now, Resume, Play and Connect library, in any letter case, get the
     * primary look; every other button is restyled as a plain surface.
     */
    public static void auto(Button b) {
        if (b == null) return;
        String text = String.valueOf(b.getText());
        style(b, text.equalsIgnoreCase("Watch") || text.equalsIgnoreCase("Watch now") ||
            text.equalsIgnoreCase("Resume") || text.equalsIgnoreCase("Play") ||
            text.equalsIgnoreCase("Connect library"));
    }

    /**
     * Unlike auto, this leaves buttons with any other label unchanged.
     */
    public static void primary(Button b) {
        if (b == null) return;
        String text = String.valueOf(b.getText());
        if (text.equalsIgnoreCase("Watch") || text.equalsIgnoreCase("Watch now") ||
            text.equalsIgnoreCase("Resume") || text.equalsIgnoreCase("Play") ||
            text.equalsIgnoreCase("Connect library"))
            style(b, true);
    }
}
