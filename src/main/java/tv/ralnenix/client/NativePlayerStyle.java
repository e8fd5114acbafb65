/*
 * Restyles an existing player overlay, its title, status text, seek bar and every button found
 * under it, in place. The only entry point is apply, which styles the fixed views and then walks
 * the overlay tree through controls. Button backgrounds come from button, a state list of surface
 * shapes built from surface. Sizes pass through dp so they scale with screen density.
 */
package tv.ralnenix.client;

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

public final class NativePlayerStyle {
    private static final int PURPLE = 0xFF30343C;
    private static final int TEXT = 0xFFF2F3F7;
    private static final int MUTED = 0xFFB5B8C3;

    /**
     * Converts dp to pixels by rounding value times density; at density 1.5, 22 dp becomes 33 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one rounded shape of the given fill, with a 10 dp corner radius, and hands
     * ButtonBorder172.clear a 1 dp width and the stroke colour.
     */
    private static GradientDrawable surface(Context context, int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, 10));
        ButtonBorder172.clear(drawable, dp(context, 1), stroke);
        return drawable;
    }

    /**
     * A state list uses the first entry that matches, so order matters here: disabled wins over
     * everything, then focused, then pressed, then the empty default. A button that is both
     * focused and pressed shows the focused shape.
     */
    private static StateListDrawable button(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, surface(context, 0x44252A34, 0x333B414E));
        drawable.addState(new int[]{android.R.attr.state_focused}, surface(context, PURPLE, 0xFFE2D9EE));
        drawable.addState(new int[]{android.R.attr.state_pressed}, surface(context, PURPLE, 0xFFAEB4BE));
        drawable.addState(new int[]{}, surface(context, 0xB51C2029, 0x663A414F));
        return drawable;
    }

    /**
     * Returns without changing anything if any of the four views is null; channelTitle alone may
     * be null.
     */
    public static void apply(LinearLayout overlay, TextView title, TextView status, String channelTitle, SeekBar seekBar) {
        if (overlay == null || title == null || status == null || seekBar == null) return;
        Context context = overlay.getContext();
        String text = channelTitle == null ? "" : channelTitle;
        overlay.setPadding(dp(context, 22), dp(context, 18), dp(context, 22), dp(context, 16));
        overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88080B12, 0xF5080B12}));

        // Strips one leading region code and its separator, case-sensitively: "UK: Sport" becomes
        // "Sport" and "EN | News" becomes "News". "ENGLAND" is left alone because no separator
        // follows the code.
        title.setText(text.replaceFirst("^(?:EN|ENG|UK|US|GB)\\s*[-|:]\\s*", ""));
        title.setTextColor(TEXT);
        title.setTextSize(20);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);

        status.setTextColor(MUTED);
        status.setTextSize(13);
        status.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        status.setIncludeFontPadding(false);
        status.setPadding(0, dp(context, 6), 0, dp(context, 2));

        seekBar.getProgressDrawable().setColorFilter(0xFF464C56, PorterDuff.Mode.SRC_IN);
        // The thumb can be null, so it is tinted only when present; the progress drawable is
        // tinted without a check.
        if (seekBar.getThumb() != null) seekBar.getThumb().setColorFilter(0xFFAEB4BE, PorterDuff.Mode.SRC_IN);
        ViewGroup.LayoutParams seekParams = seekBar.getLayoutParams();
        if (seekParams != null) {
            seekParams.height = dp(context, 36);
            seekBar.setLayoutParams(seekParams);
        }
        // Runs after the direct views are styled, so every button under the overlay is reached,
        // including ones inside nested groups.
        controls(overlay, context);
    }

    /**
     * Walks the tree depth first. Buttons are styled and never descended into; any other ViewGroup
     * has each child visited; all other views are ignored.
     */
    private static void controls(View view, Context context) {
        if (view instanceof Button) {
            Button control = (Button) view;
            String label = String.valueOf(control.getText());
            // "Details" is hidden and also made unfocusable, so D-pad focus cannot land on it; it
            // returns before any other styling.
            if (label.equals("Details")) {
                control.setVisibility(View.GONE);
                control.setFocusable(false);
                return;
            }
            // Both the true minus sign and a plain hyphen are accepted. Both are shortened to a
            // label with the true minus sign.
            if (label.equals("−10 sec") || label.equals("-10 sec")) control.setText("−10s");
            if (label.equals("+10 sec")) control.setText("+10s");
            control.setTextSize(14);
            control.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            control.setTextColor(TEXT);
            control.setSingleLine(true);
            control.setEllipsize(TextUtils.TruncateAt.END);
            control.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            control.setMinimumHeight(dp(context, 48));
            control.setBackground(button(context));
            ViewGroup.LayoutParams params = control.getLayoutParams();
            // Size and margins are changed only when the button sits in a LinearLayout; otherwise
            // it keeps its layout and gets just the text and background styling above.
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) params;
                linear.height = dp(context, 48);
                // Uses the label read before any renaming. Labels starting with "Picture" get 116
                // dp, "Play" or "Pause" get 96 dp, and every other button gets 84 dp.
                linear.width = dp(context, label.startsWith("Picture") ? 116 : label.equals("Play") || label.equals("Pause") ? 96 : 84);
                // A zero weight keeps the fixed width from being stretched by spare space in the
                // row.
                linear.weight = 0f;
                linear.leftMargin = dp(context, 4);
                linear.rightMargin = dp(context, 4);
                linear.topMargin = dp(context, 4);
                linear.bottomMargin = 0;
                control.setLayoutParams(linear);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) controls(group.getChildAt(index), context);
        }
    }
}
