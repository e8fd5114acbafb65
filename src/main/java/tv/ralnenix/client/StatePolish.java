/*
 * Restyles a view tree. walk recurses through groups, giving every button a state-dependent
 * rounded background, text colours, size, minimum height and padding, and giving other text views
 * extra line spacing. apply is the entry point and ignores null.
 */
package tv.ralnenix.client;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dark-theme styling for pressed, focused and disabled button states, plus text line spacing. */
public final class StatePolish {
    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel.
     */
    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable surface(View view, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(view, 10));
        ButtonBorder172.clear(drawable, dp(view, 1), stroke);
        return drawable;
    }

    /** Apply the shared interactive button style to the supplied content tree. */
    public static void apply(LinearLayout root) {
        if (root != null) walk(root);
    }

    private static void walk(View view) {
        // Button is tested before TextView because Button extends TextView; otherwise buttons
        // would get only line spacing.
        if (view instanceof Button) {
            Button button = (Button) view;
            StateListDrawable state = new StateListDrawable();
            int disabled = -0xCFCCC5;
            int disabledFill = -0xE6E4E0;
            int focusStroke = -0x231F1A;
            int pressed = -0xD6D2CB;
            int normal = -0xE2DFDA;
            // StateListDrawable picks the first matching entry, so disabled precedes pressed and
            // focused, and the empty state set, added last, is the default.
            state.addState(new int[] { -android.R.attr.state_enabled }, surface(view, disabledFill, disabled));
            state.addState(new int[] { android.R.attr.state_pressed }, surface(view, pressed, focusStroke));
            state.addState(new int[] { android.R.attr.state_focused }, surface(view, pressed, focusStroke));
            state.addState(new int[0], surface(view, normal, -0xC5C2BA));
            button.setBackgroundDrawable(state);
            // The first colour applies when disabled; the empty set covers every other state.
            int[][] states = new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] };
            int neutral = -0x7A776E;
            int text = -1;
            button.setTextColor(new ColorStateList(states, new int[] { neutral, text }));
            button.setTextSize(15);
            button.setMinimumHeight(dp(view, 48));
            button.setPadding(dp(view, 16), dp(view, 8), dp(view, 16), dp(view, 8));
        } else if (view instanceof TextView) {
            ((TextView) view).setLineSpacing(dp(view, 2), 1.05f);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only groups are descended into, so a view's children are styled only when it is not
            // a TextView.
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }
}
