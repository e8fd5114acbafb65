/*
 * On television-mode devices, pads a root view equally on all sides by a stored margin plus 12 dp;
 * on other devices it does nothing.
 */
package tv.ralnenix.client;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public final class TvScreenFit217 {
    private TvScreenFit217() {}

    public static void apply(View root) {
        if (root == null) return;
        Context context = root.getContext();
        UiModeManager modes = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (modes == null || modes.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) return;
        int margin = context.getSharedPreferences("tv_ui176", Context.MODE_PRIVATE).getInt("screen_margin", 0);
        // Only 8, 16 or 24 are honoured and any other stored value counts as 0, giving 12, 20, 28
        // or 36 dp.
        int inset = (margin == 8 || margin == 16 || margin == 24 ? margin : 0) + 12;
        // For example, margin 16 at density 2 gives round(28 × 2) = 56 px.
        int padding = Math.round(inset * context.getResources().getDisplayMetrics().density);
        // Padding is set only when it differs, so a repeat call on an already padded root changes
        // nothing.
        if (root.getPaddingLeft() != padding || root.getPaddingTop() != padding
                || root.getPaddingRight() != padding || root.getPaddingBottom() != padding) {
            root.setPadding(padding, padding, padding, padding);
        }
    }
}
