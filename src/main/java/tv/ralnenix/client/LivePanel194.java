/*
 * Forwards apply, info and row to LivePanel232, passing the same argument and adding nothing of
 * its own. The class also holds private styling helpers. These build dp-scaled rounded backgrounds
 * with pressed, focused and selected states, set text size, color and typeface, and reset vertical
 * margins, using a shared button style built from them.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry points that delegate to LivePanel232.
 */
public final class LivePanel194 {
    /**
     * Colors are ARGB ints with full alpha.
     */
    private static final int ACCENT = 0xffdce0e6,
        MUTED = 0xffa9aab5, TEXT = 0xfff2f2f6;
    /**
     * WeakHashMap keys do not keep views alive, so an entry disappears once its row view is no
     * longer referenced elsewhere.
     */
    private static final Map<View, Boolean> styledRows = new WeakHashMap<View, Boolean>();

    /**
     * Like the other reflection helpers, this looks only at fields declared on the activity's own
     * runtime class.
     */
    private static Object field(Activity x, String n) throws Exception {
        Field f = x.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(x);
    }
    /**
     * For example, a 10 dp radius at density 3.0 becomes 30 px.
     */
    private static int dp(Context c, int d) {
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }
    private static GradientDrawable surface(Context c, int fill, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radius));
        return d;
    }
    /**
     * Pressed and focused share a fixed fill, selected uses the given color, and the empty state
     * set is listed last because the first matching entry wins.
     */
    private static StateListDrawable background(Context c, int fill, int selected) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, surface(c, 0xFF30343C, 10));
        d.addState(new int[]{android.R.attr.state_focused}, surface(c, 0xFF30343C, 10));
        d.addState(new int[]{android.R.attr.state_selected}, surface(c, selected, 10));
        d.addState(new int[]{}, surface(c, fill, 10));
        return d;
    }
    private static void type(TextView t, float sp, int color, boolean medium) {
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        t.setIncludeFontPadding(false);
    }
    /**
     * Sets the top margin to zero and the bottom margin to the given dp. When the layout params
     * are not margin params, including when they are null, nothing changes.
     */
    private static void spacing(View v, int bottom) {
        ViewGroup.LayoutParams l = v.getLayoutParams();
        if (l instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) l;
            m.topMargin = 0; m.bottomMargin = dp(v.getContext(), bottom);
            v.setLayoutParams(m);
        }
    }
    /**
     * Clearing the minimum sizes lets padding and text decide the button's size; a selected button
     * starts from the lighter fill.
     */
    private static void button(Button b, boolean selected) {
        Context c = b.getContext();
        type(b, 13, 0xfff2f2f6, true);
        b.setAllCaps(false);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setGravity(Gravity.CENTER);
        b.setCompoundDrawables(null, null, null, null);
        b.setBackground(background(c, selected ? 0xFF30343C : 0xFF202127, 0xFF292D35));
    }
    /**
     * Delegates to LivePanel232.apply with the same activity.
     */
    public static void apply(Activity x) {
        LivePanel232.apply(x);
    }

    /**
     * Delegates to LivePanel232.info with the same activity.
     */
    public static void info(Activity x) {
        LivePanel232.info(x);
    }

    /**
     * Delegates to LivePanel232.row with the same layout.
     */
    public static void row(LinearLayout layout) {
        LivePanel232.row(layout);
    }
}
