/*
 * Sizes and colours views for a television-style screen: it detects a TV device, converts dp to
 * pixels, and builds rounded backgrounds whose look changes with view state. The private shape
 * helper makes every rounded rectangle, and the card and control state lists combine those shapes
 * so the framework swaps them as a view is pressed, selected, focused or disabled. compact walks a
 * view tree, applies the control background, sizing and text settings to buttons, text fields and
 * spinners, and tightens padding on other text. The public card call hands its layout to
 * PremiumCinema.
 */
package tv.ralnenix.client.online;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import tv.ralnenix.client.ButtonBorder172;
import tv.ralnenix.client.premium.PremiumCinema;

public final class CinemaTvVisual {

    private static final int BLACK = 0xFF0C0B10;
    private static final int CARD = 0xFF17151D;
    private static final int LIFTED = 0xFF292D35;
    private static final int PURPLE = 0xFFDCE0E6;
    private static final int WHITE = 0xFFF7F3FF;

    private CinemaTvVisual() {}

    /**
     * Returns true when the current UI mode is television, or when the device reports the leanback
     * feature even though the mode is something else. A null UiModeManager does not end the check;
     * it falls through to the feature test.
     */
    public static boolean television(Context context) {
        UiModeManager mode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }
        return false;
    }

    /**
     * Multiplies by display density and rounds to the nearest pixel: at density 2.0, 7 dp gives 14
     * px; at density 1.5, 3 dp gives 4.5, which rounds to 5.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Every shape gets the same 7 dp corner radius. strokePx is taken as a dp count and converted
     * before ButtonBorder172.clear receives it, so a value of 3 becomes 6 px at density 2. Zero or
     * a negative value skips that call and leaves the shape borderless.
     */
    private static GradientDrawable shape(
        Context context,
        int fill,
        int stroke,
        int strokePx
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 7));
        if (strokePx > 0) {
            ButtonBorder172.clear(drawable, dp(context, strokePx), stroke);
        }
        return drawable;
    }

    /**
     * Stacks two rounded shapes: a filled one with a 3 dp border, and a transparent one with a 1
     * dp border drawn on top.
     */
    private static Drawable brightCard(Context context) {
        GradientDrawable accent = shape(context, LIFTED, PURPLE, 3);
        GradientDrawable focus = shape(context, Color.TRANSPARENT, WHITE, 1);
        LayerDrawable layer = new LayerDrawable(new Drawable[] {accent, focus});
        int inset = dp(context, 3);
        // Layer 1 is the transparent shape; insetting it 3 dp on every side places its thin line
        // just inside the thick border below it.
        layer.setLayerInset(1, inset, inset, inset, inset);
        return layer;
    }

    /**
     * A StateListDrawable uses the first entry that matches, so the empty state set must come last
     * or it would hide the other entries. Each brightCard call builds its own drawable, so the
     * pressed and selected entries do not share one instance.
     */
    private static Drawable cardStates(Context context) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, brightCard(context));
        states.addState(new int[] {android.R.attr.state_selected}, brightCard(context));
        states.addState(new int[] {}, shape(context, CARD, LIFTED, 1));
        return states;
    }

    private static Drawable controlStates(Context context) {
        StateListDrawable states = new StateListDrawable();
        // Disabled comes first, so a disabled control shows the dim shape even while it is focused
        // or pressed. Pressed and focused share a white 2 dp border, and selected uses the PURPLE
        // border instead.
        states.addState(new int[] {-android.R.attr.state_enabled}, shape(context, 0xFF121017, 0xFF1D2026, 1));
        states.addState(new int[] {android.R.attr.state_pressed}, shape(context, LIFTED, WHITE, 2));
        states.addState(new int[] {android.R.attr.state_focused}, shape(context, LIFTED, WHITE, 2));
        states.addState(new int[] {android.R.attr.state_selected}, shape(context, LIFTED, PURPLE, 2));
        states.addState(new int[] {}, shape(context, CARD, LIFTED, 1));
        return states;
    }

    /**
     * A GridView returns at once, so neither it nor its cells are touched.
     */
    private static void compact(View view) {
        Context context = view.getContext();
        if (view instanceof GridView) {
            return;
        }
        // Buttons, text fields and spinners get the control background, zero minimum sizes, 10 dp
        // by 4 dp padding and a fixed 38 dp height.
        if (view instanceof Button || view instanceof EditText || view instanceof Spinner) {
            view.setBackground(controlStates(context));
            view.setMinimumHeight(0);
            view.setMinimumWidth(0);
            view.setPadding(
                dp(context, 10), dp(context, 4),
                dp(context, 10), dp(context, 4)
            );
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            // Layout params are null for a view that has not been added to a parent; such a view
            // keeps its current height.
            if (layout != null) {
                layout.height = dp(context, 38);
                view.setLayoutParams(layout);
            }
            // Button and EditText are TextViews, but Spinner is not, so spinners skip the text
            // settings below.
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // The single-argument setTextSize is in sp, so this size follows the user's font
                // scale.
                text.setTextSize(13);
                text.setTextColor(WHITE);
                text.setIncludeFontPadding(false);
                text.setMinHeight(0);
                // Long labels stay on one line and end with an ellipsis instead of growing the 38
                // dp control.
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setAllCaps(false);
                    button.setMinWidth(0);
                }
                if (view instanceof EditText) {
                    ((EditText) view).setHintTextColor(0xFFA99FB7);
                }
            }
        } else if (view instanceof TextView) {
            // Plain text views lose their horizontal padding and get 2 dp above and below.
            TextView text = (TextView) view;
            text.setIncludeFontPadding(false);
            view.setPadding(0, dp(context, 2), 0, dp(context, 2));
        }
        // Recursion runs after the view itself is styled. Because Spinner is a ViewGroup, its
        // child views are visited as well.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                compact(group.getChildAt(index));
            }
        }
    }

    public static void card(LinearLayout content) {
        PremiumCinema.card(content);
    }

    public static void style(LinearLayout content, GridView grid) {
    }
}
