/*
 * Tightens the F1 watch card's layout on phones. It finds the card by tag as a direct child of
 * content, sets the card's padding, then sizes and pads every button in its LinearLayout rows.
 * Because it repeats on each pass, every setter is guarded by a comparison, so an unchanged card
 * is not laid out again.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Phone pass for the F1 watch card; TV is left to F1TvLayout. It runs on every paint pass, so each
 * value is written only when it differs, and the sports styling that lands on the card in a later
 * pass is corrected again.
 */
final class F1Mobile {
    /**
     * dp to whole pixels with the display density, e.g. 48dp at 2.75 gives 132.
     */
    private static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

    /**
     * Below 400dp the three controls share about 300dp, so their padding shrinks and labels stay on
     * one line. Every control, and the options button, gets a 48dp touch target.
     */
    static void apply(View page, LinearLayout content) {
        Context c = page.getContext();
        Configuration config = c.getResources().getConfiguration();
        // Television UI mode returns at once.
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) return;
        try {
            View found = content.findViewWithTag("studio-sky-f1");
            // Only a LinearLayout tagged studio-sky-f1 whose parent is content itself is handled;
            // a match nested deeper is ignored.
            if (!(found instanceof LinearLayout) || found.getParent() != content) return;
            LinearLayout card = (LinearLayout) found;
            boolean narrow = config.screenWidthDp < 400;
            int side = dp(c, narrow ? 14 : 18), top = dp(c, narrow ? 12 : 16);
            // Only left and top are compared, since this pass always writes both sides and both
            // ends alike.
            if (card.getPaddingLeft() != side || card.getPaddingTop() != top) card.setPadding(side, top, side, top);
            for (int i = 0; i < card.getChildCount(); i++) {
                // Rows are searched one level deep; buttons nested further are left as they are.
                if (!(card.getChildAt(i) instanceof LinearLayout)) continue;
                LinearLayout row = (LinearLayout) card.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (!(row.getChildAt(j) instanceof Button)) continue;
                    Button b = (Button) row.getChildAt(j);
                    ViewGroup.LayoutParams lp = b.getLayoutParams();
                    // The options button (header row) is a square; the controls keep their weights.
                    if ("studio-f1-tools".equals(b.getTag())) {
                        if (lp.width != dp(c, 48) || lp.height != dp(c, 48)) { lp.width = dp(c, 48); lp.height = dp(c, 48); b.setLayoutParams(lp); }
                        continue;
                    }
                    if (lp.height != dp(c, 48)) { lp.height = dp(c, 48); b.setLayoutParams(lp); }
                    int pad = dp(c, narrow ? 4 : 10);
                    if (b.getPaddingLeft() != pad) b.setPadding(pad, 0, pad, 0);
                    // Both minimum widths are cleared, since measuring uses the larger of
                    // TextView's and View's.
                    if (b.getMinWidth() != 0) { b.setMinWidth(0); b.setMinimumWidth(0); }
                    // Any max line count other than 1 switches to single-line mode with an end
                    // ellipsis.
                    if (b.getMaxLines() != 1) { b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END); }
                    float size = narrow ? 13 : 14;
                    // getTextSize is in pixels, so it is divided by scaledDensity to compare in
                    // sp; 35.75 px at 2.75 is exactly 13, and the .01 margin absorbs float
                    // rounding.
                    if (Math.abs(b.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity - size) > .01f) b.setTextSize(size);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
