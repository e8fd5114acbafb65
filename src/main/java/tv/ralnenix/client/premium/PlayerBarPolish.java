/*
 * Restyles a player activity's control bar. It reads the activity's private fields reflectively
 * through get, then sets padding, a gradient background, the title and status text, and the
 * timeline colours. controls then walks the controls tree, recursing through ViewGroups and
 * styling each Button by its label: Details is hidden, the seek labels are shortened, and each
 * button gets a fixed size. The backgrounds come from button, which chooses colours by enabled,
 * focused and pressed state.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class PlayerBarPolish {
    private static final int TEXT = 0xfff2f3f7;
    private static final int MUTED = 0xffb5b8c3;
    private static final int PURPLE = 0xff30343c;

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones. A
     * missing name throws NoSuchFieldException, which apply catches, ending the styling.
     */
    private static Object get(Object o, String n) throws Exception {
        Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Converts dp to pixels with rounding. For example, 22 dp at density 2.75 is 60.5, which
     * rounds to 61 px.
     */
    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable surface(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 10));
        d.setStroke(dp(c, 1), stroke);
        return d;
    }

    private static StateListDrawable button(Context c) {
        StateListDrawable s = new StateListDrawable();
        // The disabled entry comes first, so a disabled button keeps the dim look even when it is
        // focused. The empty set at the end is the fallback.
        s.addState(new int[]{-android.R.attr.state_enabled},
                surface(c, 0x44252a34, 0x333b414e));
        s.addState(new int[]{android.R.attr.state_focused},
                surface(c, PURPLE, 0xffe2d9ee));
        s.addState(new int[]{android.R.attr.state_pressed},
                surface(c, PURPLE, 0xffaeb4be));
        s.addState(new int[0],
                surface(c, 0xb51c2029, 0x663a414f));
        return s;
    }

    public static void apply(Activity a) {
        try {
            LinearLayout c = (LinearLayout) get(a, "controls");
            if (c == null) return;
            c.setPadding(dp(a, 22), dp(a, 18), dp(a, 22), dp(a, 16));
            // The vertical gradient runs from partly transparent at the top to nearly opaque at
            // the bottom.
            c.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x88080b12, 0xf5080b12}));
            TextView t = (TextView) get(a, "identity");
            // Strips a leading region tag such as "EN - " from the title
            String prefix = "^(?:EN|ENG|UK|US|GB)\\s*[-|:]\\s*";
            String name = String.valueOf(get(a, "title"));
            // A null title becomes the text "null". The match is case-sensitive and only at the
            // start, so "UK | News" becomes "News" but "uk - News" stays unchanged.
            t.setText(name.replaceFirst(prefix, ""));
            t.setTextColor(TEXT);
            t.setTextSize(20);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            t.setMaxLines(1);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setIncludeFontPadding(false);

            TextView status = (TextView) get(a, "status");
            status.setTextColor(MUTED);
            status.setTextSize(13);
            status.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            status.setIncludeFontPadding(false);
            status.setPadding(0, dp(a, 6), 0, dp(a, 2));
            SeekBar s = (SeekBar) get(a, "timeline");
            s.getProgressDrawable().setColorFilter(0xff464c56,
                    PorterDuff.Mode.SRC_IN);
            if (s.getThumb() != null) s.getThumb().setColorFilter(0xffaeb4be,
                    PorterDuff.Mode.SRC_IN);
            // The timeline is set to 36 dp tall only when it already has layout params.
            ViewGroup.LayoutParams sl = s.getLayoutParams();
            if (sl != null) {
                sl.height = dp(a, 36);
                s.setLayoutParams(sl);
            }
            controls(c, a);
        } catch (Exception ignored) {
        }
    }

    private static void controls(View v, Context c) {
        if (v instanceof Button) {
            Button b = (Button) v;
            String label = String.valueOf(b.getText());
            // The label is captured before any renaming, so the width choice below uses the
            // original text. Details is removed from layout and from focus order.
            if (label.equals("Details")) {
                b.setVisibility(View.GONE);
                b.setFocusable(false);
                return;
            }
            // Both the minus sign and the ASCII hyphen spellings are matched.
            if (label.equals("−10 sec") || label.equals("-10 sec")) {
                b.setText("−10s");
            }
            if (label.equals("+10 sec")) b.setText("+10s");
            b.setTextSize(14);
            b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            b.setTextColor(TEXT);
            b.setSingleLine(true);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
            b.setMinimumHeight(dp(c, 48));
            b.setBackground(button(c));
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            // Buttons outside a LinearLayout keep their own layout params but still receive the
            // styling above.
            if (!(lp instanceof LinearLayout.LayoutParams)) return;
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lp;
            p.height = dp(c, 48);
            // Labels starting with "Picture" get 116 dp, Play or Pause get 96 dp, and all others
            // get 84 dp; for example, "+10 sec" gets 84 dp. Weight 0 keeps these widths fixed.
            p.width = dp(c, label.startsWith("Picture") ? 116
                    : label.equals("Play") || label.equals("Pause") ? 96 : 84);
            p.weight = 0;
            p.leftMargin = dp(c, 4);
            p.rightMargin = dp(c, 4);
            p.topMargin = dp(c, 4);
            p.bottomMargin = 0;
            b.setLayoutParams(p);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                controls(g.getChildAt(i), c);
        }
    }
}
