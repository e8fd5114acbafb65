/*
 * Static factory for the dark-themed Android views used by the live sports screens. Every size
 * passes through dp, so padding, margins, radii and minimum heights scale with screen density.
 * Cards built here are vertical containers that the heading, note and row helpers fill. The
 * buttons get a click action, a focus and touch size, and a selected state that stays readable by
 * screen readers.
 */
package tv.ralnenix.client.sports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.ralnenix.client.premium.SharpStyle;

final class F1Ui {
    /**
     * Colours are ARGB ints with full alpha; the row backgrounds in row use slightly lighter greys
     * than SURFACE.
     */
    static final int SURFACE = 0xFF181818, TEXT = 0xFFF5F5F5, MUTED = 0xFFADADAD, ACCENT = 0xFFB39AFF;
    /**
     * Rounds value times the display density, so at density 2.0 a value of 16 gives 32 pixels, and
     * at 1.5 a value of 5 gives 7.5, which rounds to 8.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String value, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextColor(color);
        t.setTextSize(sp);
        // Vertical padding of 5dp spaces out text views that are stacked in a card.
        t.setPadding(0, dp(c, 5), 0, dp(c, 5));
        return t;
    }

    // Uses the app's native button style when it is available, otherwise a plain button.
    static Button button(final Activity a, String value, final Runnable action) {
        Button b;
        try {
            Class<?> c = Class.forName("tv.ralnenix.client.NativeStyle");
            // Any failure falls back to a plain button: a missing class or method, an exception
            // thrown inside it, or a result that is not a Button.
            b = (Button) c.getMethod("button", Context.class, String.class).invoke(null, a, value);
        } catch (Exception missingStyle) {
            b = new Button(a);
            b.setText(value);
            b.setTextColor(TEXT);
        }
        // The shared settings below apply to both the reflective and the fallback button.
        b.setMinimumHeight(dp(a, 48));
        b.setFocusable(true);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action.run();
            }
        });
        SharpStyle.action(b);
        return b;
    }

    /**
     * Selection shows through the selected state, bold type and a spoken suffix. The description
     * is rebuilt from the button text each time, so repeated calls never stack the suffix.
     */
    static void selected(Button b, boolean on) {
        b.setSelected(on);
        b.setTextColor(TEXT);
        b.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        b.setContentDescription(b.getText() + (on ? ", selected" : ""));
    }

    static LinearLayout card(Context c) {
        LinearLayout z = new LinearLayout(c);
        z.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 16);
        z.setPadding(p, p, p, p);
        GradientDrawable g = new GradientDrawable();
        g.setColor(SURFACE);
        g.setCornerRadius(dp(c, 14));
        z.setBackground(g);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 12dp bottom margin separates stacked
        // cards when they are added to a LinearLayout.
        LinearLayout.LayoutParams x = new LinearLayout.LayoutParams(-1, -2);
        x.bottomMargin = dp(c, 12);
        z.setLayoutParams(x);
        return z;
    }

    static void heading(LinearLayout z, String value) {
        TextView t = text(z.getContext(), value, 20, TEXT);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        z.addView(t);
    }

    /**
     * Cells share the width by weight: the first 0.45, the second 2.8 and the rest 1 each. The
     * second cell is drawn in the accent colour. With four cells the total weight is 5.25, so the
     * second cell takes about 53 percent.
     */
    static LinearLayout row(Context c, String[] cells, boolean header, int accent) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(c, 8), dp(c, 6), dp(c, 8), dp(c, 6));
        r.setBackgroundColor(header ? 0xFF242424 : 0xFF202020);
        for (int i = 0; i < cells.length; i++) {
            TextView t = text(c, cells[i], header ? 13 : 14, i == 1 ? accent : TEXT);
            if (header) t.setTypeface(Typeface.DEFAULT_BOLD);
            // Long cell text wraps to at most two lines, so no row grows taller than that.
            t.setMaxLines(2);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, i == 0 ? 0.45f : (i == 1 ? 2.8f : 1f));
            r.addView(t, p);
        }
        return r;
    }

    /**
     * Notes are 13sp in the muted colour, smaller and dimmer than headings.
     */
    static void note(LinearLayout z, String value) {
        z.addView(text(z.getContext(), value, 13, MUTED));
    }
}
