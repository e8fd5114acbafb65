/*
 * Turns an AlertDialog into an undimmed, rounded dark card in the bottom-right corner, offset 16
 * dp from both edges. It gives the positive and negative buttons the hero style with a 48 dp
 * minimum height and moves focus to the positive button. It returns at once if the dialog has no
 * window.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public final class UpNext145 {
    public static void style(Activity a, AlertDialog d) {
        Window w = d.getWindow();
        if (w == null) return;
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(0f);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xff1c1f26);
        bg.setCornerRadius(TvUi.dp(a, 12));
        w.setBackgroundDrawable(bg);
        w.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        // The width is the smaller of 360 dp and the screen width minus 32 dp, so on narrow
        // screens the margin stays.
        int width = Math.min(TvUi.dp(a, 360),
                a.getResources().getDisplayMetrics().widthPixels - TvUi.dp(a, 32));
        w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams p = w.getAttributes();
        p.x = TvUi.dp(a, 16);
        p.y = TvUi.dp(a, 16);
        w.setAttributes(p);
        // getButton returns null when the dialog has no such button, so each button is styled only
        // if it exists.
        Button play = d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (play != null) {
            PremiumUi122.heroButton(play);
            play.setMinimumHeight(TvUi.dp(a, 48));
            play.requestFocus();
        }
        Button keep = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (keep != null) {
            PremiumUi122.heroButton(keep);
            keep.setMinimumHeight(TvUi.dp(a, 48));
        }
    }
}
