/*
 * Restyles an existing LinearLayout, status TextView and reload Button into a rounded, dark,
 * horizontally centred card with 16 dp margins above and below. When `loading` is true, a spinner
 * and a title are inserted at positions 0 and 1 ahead of the root's existing children. The status
 * gets default text only if it is empty, and both status and reload receive fresh layout params.
 */
package tv.ralnenix.client.online;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.ralnenix.client.ButtonBorder172;

/** Styles the rounded, centred library refresh card. */
public final class RefreshCard {
    /**
     * Converts dp to pixels with rounding against the display density.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    public static void style(LinearLayout root, TextView status, Button reload, boolean loading) {
        Context c = root.getContext();
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(c, 20);
        root.setPadding(pad, pad, pad, pad);

        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.rgb(24, 25, 30));
        card.setCornerRadius(dp(c, 16));
        ButtonBorder172.clear(card, dp(c, 1), Color.rgb(46, 43, 56));
        root.setBackground(card);
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(
                -1, -2);
        rootLp.topMargin = dp(c, 16);
        rootLp.bottomMargin = dp(c, 16);
        root.setLayoutParams(rootLp);

        if (loading) {
            ProgressBar spinner = new ProgressBar(c);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(186, 156, 233)));
            spinner.setFocusable(false);
            // Index 0 places the spinner before all existing children, and the title at index 1
            // lands directly after it.
            root.addView(spinner, 0, new LinearLayout.LayoutParams(
                    dp(c, 32), dp(c, 32)));

            TextView title = new TextView(c);
            title.setText("Updating your library");
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
            titleLp.topMargin = dp(c, 12);
            root.addView(title, 1, titleLp);
        }

        status.setTextColor(Color.rgb(195, 191, 204));
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        // Polite live region: accessibility services announce changes to the status text without
        // interrupting current speech.
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Text already set by the caller is kept; only null or empty text is replaced, with the
        // wording chosen by `loading`.
        if (status.getText() == null || status.getText().length() == 0) {
            status.setText(loading ? "Loading Live, Movies and Series…"
                    : "Your saved library is available.");
        }
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-1, -2);
        statusLp.topMargin = dp(c, 10);
        statusLp.bottomMargin = dp(c, 14);
        status.setLayoutParams(statusLp);

        // Full width with a fixed 48 dp height.
        reload.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(c, 48)));
    }
}
