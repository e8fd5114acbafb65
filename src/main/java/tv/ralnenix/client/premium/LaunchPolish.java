/*
 * Replaces plain startup and loading screens with branded ones: a welcome card while Home's first
 * content is still loading, a full-screen staging frame around a given layout, and a compact style
 * for automatic library-refresh bars. Each entry point reads the activity's private fields by
 * reflection and catches exceptions. On failure, home returns false, stage falls back to
 * StartupUX.stage, and refreshCard stops restyling after StartupUX.refreshCard has run.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.ralnenix.client.R;

public final class LaunchPolish {
    private static final int TEXT = 0xfff5f5f5;
    private static final int MUTED = 0xffadadad;
    private static final int ACCENT = 0xffdce0e6;

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads a field declared on the owner's runtime class by reflection, including private ones;
     * fields inherited from a superclass are not found and throw.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static TextView label(Context context, String text, int size, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }

    /**
     * Starts a centred vertical panel holding the 224 by 126 dp banner; callers append their own
     * views below it.
     */
    private static LinearLayout branded(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 20));
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.rival_banner);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription("RivalTV");
        panel.addView(icon, new LinearLayout.LayoutParams(dp(context, 224), dp(context, 126)));
        return panel;
    }

    /**
     * Shows the welcome card with a spinner only while the activity's selectingHome is true and
     * neither homeMovies nor homeSeries is set. Returns true when the card was added, and false
     * otherwise or on any reflection error.
     */
    public static boolean home(Activity activity, LinearLayout root) {
        try {
            boolean selecting = Boolean.TRUE.equals(field(activity, "selectingHome"));
            if (!selecting || field(activity, "homeMovies") != null || field(activity, "homeSeries") != null) return false;
            LinearLayout panel = branded(activity);
            panel.addView(label(activity, "Welcome back", 24, TEXT));
            TextView message = label(activity, "Opening your library\u2026", 15, MUTED);
            LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageLayout.topMargin = dp(activity, 12);
            panel.addView(message, messageLayout);
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            // SRC_IN tints the spinner's drawable with the accent colour while keeping its shape.
            spinner.getIndeterminateDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
            LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28));
            spinnerLayout.topMargin = dp(activity, 24);
            panel.addView(spinner, spinnerLayout);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            panel.setMinimumHeight(dp(activity, 300));
            root.addView(panel, layout);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clears the activity's content view and shows root inside the branded panel, centred on a
     * near-black full-screen frame with 32 dp side margins; root's own background is made
     * transparent so the frame shows through. Returns a new Dialog for the activity; if anything
     * throws, StartupUX.stage builds the screen instead from the same arguments.
     */
    public static Dialog stage(Activity activity, LinearLayout root, Runnable action) {
        try {
            LinearLayout content = (LinearLayout) field(activity, "content");
            content.removeAllViews();
            FrameLayout screen = new FrameLayout(activity);
            screen.setBackgroundColor(0xff0b0b0b);
            LinearLayout panel = branded(activity);
            root.setBackgroundColor(0);
            panel.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            panelLayout.leftMargin = dp(activity, 32);
            panelLayout.rightMargin = dp(activity, 32);
            screen.addView(panel, panelLayout);
            content.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new Dialog(activity);
        } catch (Exception ignored) {
            return StartupUX.stage(activity, root, action);
        }
    }

    /**
     * Always applies StartupUX's card first. For automatic refreshes it then turns the bar into a
     * slim transparent strip with a 16 dp spinner, a short muted message and a flat
     * accent-coloured cancel button.
     */
    public static void refreshCard(LinearLayout bar, TextView message, Button cancel, boolean automatic) {
        StartupUX.refreshCard(bar, message, cancel, automatic);
        if (!automatic) return;
        try {
            Context context = bar.getContext();
            bar.setBackgroundColor(0);
            bar.setPadding(dp(context, 12), dp(context, 2), dp(context, 8), dp(context, 2));
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            spinner.getIndeterminateDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16));
            layout.rightMargin = dp(context, 10);
            // Index 0 puts the spinner ahead of every view already in the bar.
            bar.addView(spinner, 0, layout);
            message.setText("Updating your library\u2026");
            message.setTextSize(12);
            message.setTextColor(MUTED);
            cancel.setTextSize(12);
            cancel.setTextColor(ACCENT);
            cancel.setBackgroundColor(0);
        } catch (Exception ignored) {
        }
    }
}
