/*
 * Drives the look of a library-refresh progress strip and two related notices. phase turns a raw
 * status message into a short "Refreshing library · …" label. strip rebuilds a given strip as
 * spinner, status text and Cancel button. It also schedules a 20 second "Still working" suffix and
 * keeps the strip no wider than its parent. complete shows a toast and reconnecting disables
 * Reconnect buttons anywhere under a view.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class NativeRefreshStyle {
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Matches on the lowercased text in Locale.ROOT, so the result does not depend on the device
     * language; null or unmatched text gives "Connecting".
     */
    public static String phase(String raw) {
        String lower = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        String value = "Connecting";
        // Branch order matters: "movies and series" is tested before "movie" because "movie" would
        // also match it. So "Loading movies and series" gives "Refreshing library · Movies &
        // series".
        if (lower.contains("finishing") || lower.contains("saving")) value = "Finishing";
        else if (lower.contains("movies and series")) value = "Movies & series";
        else if (lower.contains("movie")) value = "Movies";
        else if (lower.contains("series")) value = "Series";
        else if (lower.contains("live") || lower.contains("channel")) value = "Live TV";
        return "Refreshing library · " + value;
    }

    public static void strip(LinearLayout strip, TextView status, Button cancel, boolean android) {
        // With the flag false the strip and its views are left as they are.
        if (!android) return;
        Context context = strip.getContext();
        // Captured before the views are moved, and fed through phase below so the new label is
        // derived from whatever the status showed before.
        String previous = String.valueOf(status.getText());
        // The status and cancel views are detached from any parent first, which may be the strip
        // itself. Re-adding a view that still has a parent would throw.
        if (status.getParent() instanceof ViewGroup) ((ViewGroup) status.getParent()).removeView(status);
        if (cancel.getParent() instanceof ViewGroup) ((ViewGroup) cancel.getParent()).removeView(cancel);
        strip.removeAllViews();
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setPadding(dp(context, 12), dp(context, 4), dp(context, 8), dp(context, 4));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFF202229);
        panel.setCornerRadius(dp(context, 10));
        strip.setBackground(panel);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFAEB4BE, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16));
        spinnerParams.rightMargin = dp(context, 10);
        strip.addView(spinner, spinnerParams);
        status.setText(phase(previous));
        status.setTextSize(12);
        status.setTextColor(0xFFC8CAD2);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setMaxLines(2);
        status.setPadding(0, 0, dp(context, 8), 0);
        // Zero width with weight 1 makes the status take all space left between the spinner and
        // the 72 dp Cancel button.
        strip.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        cancel.setText("Cancel");
        cancel.setTextSize(12);
        cancel.setTextColor(0xFFDCE0E6);
        cancel.setBackgroundColor(Color.TRANSPARENT);
        cancel.setMinHeight(0);
        cancel.setMinimumHeight(0);
        cancel.setPadding(dp(context, 4), 0, dp(context, 4), 0);
        strip.addView(cancel, new LinearLayout.LayoutParams(dp(context, 72), dp(context, 40)));

        int maxWidth = dp(context, 440);
        int minimumWidth = dp(context, 160);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen width minus 40 dp, clamped to 160–440 dp. At density 1 a 1280 px screen gives
        // min(440, 1240) = 440, and a 180 px screen gives max(160, 140) = 160.
        int width = Math.min(maxWidth, Math.max(minimumWidth, metrics.widthPixels - dp(context, 40)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(context, 48));
        params.bottomMargin = dp(context, 8);
        strip.setLayoutParams(params);

        // Fires once, 20 seconds later, and appends the suffix only if the strip is still attached
        // to a window (non-null token).
        strip.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (strip.getWindowToken() != null) {
                    status.setMaxLines(2);
                    status.setText(status.getText() + " · Still working");
                }
            }
        }, 20000L);

        // Runs on every layout pass and resets the width to the smaller of 440 dp and the parent's
        // width. That can be below the 160 dp floor used above. The inequality check stops the
        // setLayoutParams call from retriggering itself once the width matches.
        strip.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!(strip.getParent() instanceof View)) return;
                final int available = ((View) strip.getParent()).getWidth();
                ViewGroup.LayoutParams current = strip.getLayoutParams();
                int constrainedWidth = Math.min(dp(strip.getContext(), 440), available);
                // A parent that has not been measured yet reports zero width, which is skipped so
                // the strip is not collapsed.
                if (constrainedWidth > 0 && current.width != constrainedWidth) {
                    current.width = constrainedWidth;
                    strip.setLayoutParams(current);
                }
            }
        });
    }

    public static void complete(Activity activity) {
        Toast.makeText(activity, "Library updated", Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks the whole tree and changes only Buttons whose text equals "Reconnect" exactly.
     * contentEquals compares characters, so styled text with the same letters still matches.
     */
    public static void reconnecting(View root) {
        if (root instanceof Button && "Reconnect".contentEquals(((Button) root).getText())) {
            ((Button) root).setText("Reconnecting…");
            ((Button) root).setEnabled(false);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) reconnecting(group.getChildAt(index));
        }
    }
}
