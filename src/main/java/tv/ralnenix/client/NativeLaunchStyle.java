/*
 * Builds the launch screen inside a caller-supplied body layout. stage clears the body and fills
 * it with a near-black FrameLayout. That frame centres a vertical box holding the banner logo
 * above the caller's status view, with 32dp side margins. A LoadingPanel status is compacted by
 * NativeConnectionStyle before it is added. stage then returns a fresh Dialog bound to the
 * activity.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NativeLaunchStyle {
    private static final int ACCENT = 0xffdce0e6;
    private static final int TEXT = 0xfff5f5f5;
    private static final int MUTED = 0xffadadad;

    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Context c, String text, int sp, int color) {
        TextView view = new TextView(c); view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.CENTER); view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }

    /**
     * Vertical box centred on its content. The logo is fixed at 224 by 126 dp and scaled to fit,
     * with a content description for screen readers.
     */
    private static LinearLayout branded(Context c) {
        LinearLayout box = new LinearLayout(c); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER); box.setPadding(dp(c, 24), dp(c, 20), dp(c, 24), dp(c, 20));
        ImageView logo = new ImageView(c); logo.setImageResource(tv.ralnenix.client.R.drawable.rival_banner);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("RivalTV");
        box.addView(logo, new LinearLayout.LayoutParams(dp(c, 224), dp(c, 126)));
        return box;
    }

    public static Dialog stage(Activity activity, LinearLayout body, LinearLayout status, Runnable cancel) {
        // The body is emptied first, so the stage frame becomes its only child and fills it.
        body.removeAllViews();
        FrameLayout stage = new FrameLayout(activity); stage.setBackgroundColor(0xff0b0b0b);
        LinearLayout box = branded(activity);
        // Compacted before insertion, so the status is measured in its compact form inside the
        // box.
        if (status instanceof LoadingPanel) NativeConnectionStyle.compact((LoadingPanel) status);
        box.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Full width and content height, centred in the frame, so the logo and status sit in the
        // middle of the screen.
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        boxParams.leftMargin = dp(activity, 32); boxParams.rightMargin = dp(activity, 32);
        stage.addView(box, boxParams);
        body.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new Dialog(activity);
    }
}
