/*
 * Restyles an activity's login dialog in place by reading its private fields through reflection,
 * then recoloring, resizing and rewording the views it finds there. apply is the entry point: it
 * returns early when the dialog field is null, paints the shell and the card around the fields,
 * walks the shell's view tree through style, then restyles the connect button and, on television,
 * calls pin. Any exception in these steps is swallowed, so a missing field or an unexpected view
 * type leaves the screen partly styled instead of crashing.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class LoginPolish {
    private static final int BG = 0xFF0D0B14;
    private static final int CARD = 0xFF17131F;
    private static final int LINE = 0xFF292D35;
    private static final int TEXT = 0xFFF7F5FB;
    private static final int MUTED = 0xFFB0A8BF;
    private static final int ACCENT = 0xFFDCE0E6;

    /**
     * Looks only at fields declared on the object's own runtime class, not its superclasses, so a
     * missing name throws NoSuchFieldException, which apply's catch absorbs.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Converts dp to pixels by scaling with screen density and rounding, e.g. 12 at density 1.5
     * gives 18 and at 2.0 gives 24.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable panel(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 12));
        d.setStroke(dp(c, 1), stroke);
        return d;
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so focused wins over disabled,
     * and the empty set must come last as the fallback because it matches everything; filled picks
     * the accent fill used by the primary button.
     */
    private static StateListDrawable states(Context c, boolean filled) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[] { android.R.attr.state_focused }, panel(c, filled ? ACCENT : 0xFF1D2026, ACCENT));
        s.addState(new int[] { -android.R.attr.state_enabled }, panel(c, 0xFF1D2026, LINE));
        s.addState(new int[] {}, panel(c, filled ? ACCENT : 0xFF100D18, filled ? ACCENT : LINE));
        return s;
    }

    public static void apply(Activity a) {
        try {
            // A null dialog returns quietly; the other fields are cast without null checks, and
            // any failure ends in the catch below.
            Dialog d = (Dialog) field(a, "loginScreen");
            if (d == null) return;

            LinearLayout shell = (LinearLayout) field(a, "loginFormShell");
            shell.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] { 0xFF1C102D, 0xFF0B0B13 }));

            LinearLayout f = (LinearLayout) field(a, "loginFields");
            // The card is whatever directly contains the fields container; the cast fails, and
            // styling stops, if that parent is not a ViewGroup.
            ViewGroup card = (ViewGroup) f.getParent();
            card.setBackground(panel(a, CARD, LINE));
            card.setPadding(dp(a, 22), dp(a, 16), dp(a, 22), dp(a, 14));

            // The connect button is set up after this walk, so if it lies inside the shell its
            // settings below replace those of the generic Button branch.
            style(shell, a);

            Button connect = (Button) field(a, "loginConnect");
            connect.setText("Connect library");
            connect.setTextColor(0xFF140B24);
            connect.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            connect.setBackground(states(a, true));
            connect.setPadding(dp(a, 18), 0, dp(a, 18), 0);
            connect.setMinHeight(dp(a, 48));

            // Boolean.TRUE.equals treats a null or non-Boolean field as false, so pin runs only on
            // an explicit true.
            if (Boolean.TRUE.equals(field(a, "television"))) pin(f, connect, a);
        } catch (Exception ignored) {}
    }

    private static void style(View root, Context c) {
        // Branch order matters: CheckBox is a Button and EditText and Button are TextViews, so the
        // plain TextView branch only sees views none of the earlier branches matched.
        if (root instanceof EditText) {
            EditText e = (EditText) root;
            e.setTextColor(TEXT);
            e.setHintTextColor(0xFF81788E);
            e.setTextSize(16);
            e.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            e.setBackground(states(c, false));
            e.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        } else if (root instanceof CheckBox) {
            CheckBox b = (CheckBox) root;
            b.setTextColor(MUTED);
            b.setTextSize(13);
            b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            b.setBackground(states(c, false));
        } else if (root instanceof Button) {
            Button b = (Button) root;
            b.setTextSize(14);
            b.setTextColor(TEXT);
            b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            b.setBackground(states(c, false));
        } else if (root instanceof TextView) {
            TextView t = (TextView) root;
            // String.valueOf turns null text into "null", so the comparisons below never throw.
            String s = String.valueOf(t.getText());
            t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            t.setTextColor(MUTED);
            t.setTextSize(13);
            // Captions are matched by exact text or prefix and replaced; unmatched text views keep
            // the muted 13sp defaults set just above.
            if (s.equals("Connect your library")) {
                t.setText("Your viewing starts here");
                t.setTextSize(23);
                t.setTextColor(TEXT);
                t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else if (s.startsWith("Sign in with the account supplied")) {
                t.setText("Enter the server address and sign-in details supplied by your provider. A provider subscription is required.");
                t.setTextSize(12);
            } else if (s.equals("Live. Movies. Series.")) {
                t.setText("Everything you love to watch.");
                t.setTextSize(28);
                t.setTextColor(TEXT);
                t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else if (s.startsWith("Secure sign-in")) {
                t.setText("Your library. Your favourites.\nReady whenever you are.");
                t.setTextSize(14);
            } else if (s.startsWith("Encrypted on this device")) {
                t.setTextSize(11);
                t.setPadding(0, dp(c, 8), 0, dp(c, 8));
            } else if (s.equals("Server address") || s.equals("Username") || s.equals("Password")) {
                t.setTextSize(12);
                t.setPadding(0, dp(c, 5), 0, dp(c, 4));
            }
        }

        // Children are styled depth-first after their parent, so a nested view is always processed
        // after any container around it.
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) style(g.getChildAt(i), c);
        }
    }

    // Moves the connect button below the enclosing full-height ScrollView so it stays visible.
    private static void pin(View fields, Button connect, Context c) {
        try {
            View cur = fields;
            while (cur.getParent() instanceof View && !(cur instanceof ScrollView)) cur = (View) cur.getParent();
            if (!(cur instanceof ScrollView)) return;

            ScrollView sv = (ScrollView) cur;
            ViewGroup shell = (ViewGroup) sv.getParent();
            ViewGroup.LayoutParams originalParams = sv.getLayoutParams();
            // Only a scroll view filling its parent's height is rewrapped; its original params go
            // to the wrapper, which then fills the same slot.
            if (originalParams.height != ViewGroup.LayoutParams.MATCH_PARENT) return;
            // The index is read before removal so the wrapper is reinserted at the scroll view's
            // old position.
            int index = shell.indexOfChild(sv);

            ViewGroup oldButtonParent = (ViewGroup) connect.getParent();
            // Both views are detached first because a view that still has a parent cannot be added
            // to another one.
            oldButtonParent.removeView(connect);
            shell.removeView(sv);

            LinearLayout layout = new LinearLayout(c);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Zero height with weight 1 lets the scroll view take whatever space remains after the
            // 48dp button and its 12dp top margin.
            layout.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 48));
            buttonParams.topMargin = dp(c, 12);
            layout.addView(connect, buttonParams);
            shell.addView(layout, index, originalParams);
        } catch (Exception ignored) {}
    }
}
