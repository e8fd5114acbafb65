/*
 * Restyles a live channel's player controls on a television, reading the owner's private fields
 * (controls, liveChannel, status, programmeInfo, timeline) by reflection. apply changes nothing
 * unless the UI mode type is television and liveChannel is set. It then sets padding, scrim, text
 * styles, seek bar tint and height, and last walks the controls tree to give each Button a
 * state-dependent background and text colour and a fixed size. Any exception stops the remaining
 * steps silently, so changes made before it stay in place.
 */
package tv.ralnenix.client;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

/** Presentation-only styling of the player controls for live channels on TV. */
public final class PlayerMenuPolish {
    /**
     * Searches only the owner's runtime class, so a field declared in a superclass throws and ends
     * apply.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Rounds to the nearest pixel using the view's own display density.
     */
    private static int dp(View v, int value) {
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded 8 dp fill; the 1 dp width and the stroke colour are handed to ButtonBorder172.clear.
     */
    private static GradientDrawable solid(View v, int color, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(v, 8));
        ButtonBorder172.clear(d, dp(v, 1), stroke);
        return d;
    }

    /** TV live-channel transport styling; every button and listener is kept. */
    public static void apply(Object owner) {
        try {
            LinearLayout controls = (LinearLayout) field(owner, "controls");
            if (controls == null) return;
            int mode = controls.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_TYPE_MASK;
            // Returns early for non-television modes and for non-live playback, before any view is
            // touched.
            if (mode != Configuration.UI_MODE_TYPE_TELEVISION
                    || field(owner, "liveChannel") == null) return;
            controls.setPadding(dp(controls, 28), dp(controls, 18),
                    dp(controls, 28), dp(controls, 16));
            // Scrim fades from nearly transparent at the top to nearly opaque at the bottom.
            controls.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x10101217, 0xe6101217, 0xfa101217}));

            TextView status = (TextView) field(owner, "status");
            TextView programme = (TextView) field(owner, "programmeInfo");
            // Status and programme text sizes are in sp, 16 and 13.
            status.setTextSize(16f);
            status.setTextColor(0xfff4f5f7);
            status.setIncludeFontPadding(true);
            status.setMaxLines(2);
            status.setPadding(0, 0, 0, dp(controls, 4));
            programme.setTextSize(13f);
            programme.setTextColor(0xffb7bdc9);
            programme.setIncludeFontPadding(true);
            programme.setMaxLines(2);
            programme.setPadding(0, 0, 0, dp(controls, 8));

            SeekBar bar = (SeekBar) field(owner, "timeline");
            if (bar != null) {
                // mutate gives this bar its own drawable state, so the tint does not reach other
                // views sharing the same drawable resource.
                if (bar.getProgressDrawable() != null) {
                    // SRC_IN keeps the drawable's shape but paints its visible pixels in the given
                    // colour.
                    bar.getProgressDrawable().mutate().setColorFilter(0xffdce0e6,
                            PorterDuff.Mode.SRC_IN);
                }
                if (bar.getThumb() != null) {
                    bar.getThumb().mutate().setColorFilter(0xffffffff,
                            PorterDuff.Mode.SRC_IN);
                }
                // Height is only set when the bar already has layout params.
                ViewGroup.LayoutParams params = bar.getLayoutParams();
                if (params != null) {
                    params.height = dp(controls, 32);
                    bar.setLayoutParams(params);
                }
            }

            style(controls);
        } catch (Exception ignored) {
            // Styling failures are ignored.
        }
    }

    private static void style(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            // First match wins: disabled is checked first so a disabled button stays dim even when
            // focused, and focused and pressed share the bright outline.
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{-android.R.attr.state_enabled},
                    solid(view, 0x701d2027, 0x503a3f49));
            state.addState(new int[]{android.R.attr.state_pressed},
                    solid(view, 0xff292d35, 0xffdce0e6));
            state.addState(new int[]{android.R.attr.state_focused},
                    solid(view, 0xff292d35, 0xffdce0e6));
            // The empty state set is the fallback for enabled, unfocused, unpressed buttons.
            state.addState(new int[0], solid(view, 0xe61d2027, 0xff3a3f49));
            button.setBackground(state);
            // Text is grey while disabled and white in every other state.
            button.setTextColor(new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                    new int[]{0xff777e8a, 0xffffffff}));
            button.setTextSize(14f);
            button.setSingleLine(true);
            button.setMinimumHeight(dp(view, 48));
            button.setPadding(dp(view, 16), 0, dp(view, 16), 0);

            ViewGroup.LayoutParams params = button.getLayoutParams();
            // Fixed 104 by 48 dp, with weight 0, is applied only inside a LinearLayout; each
            // button gets an 8 dp gap on its right.
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
                lp.width = dp(view, 104);
                lp.height = dp(view, 48);
                lp.weight = 0f;
                lp.setMargins(0, dp(view, 4), dp(view, 8), dp(view, 4));
                button.setLayoutParams(lp);
            }
            // Buttons end the walk; their children are never visited.
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                style(group.getChildAt(i));
            }
        }
    }
}
