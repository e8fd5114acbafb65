/*
 * Restyles an already built title page in place. apply finds the view tagged "detail-hero" and
 * checks that it holds a body with exactly two children: a poster FrameLayout and a details
 * LinearLayout. If that shape is missing, it returns without touching anything. On a portrait
 * device that is not a television, it stacks the poster above the details. It then sizes the first
 * details TextView, widens line spacing on the page's direct non-button text children, and passes
 * the whole page to a recursive pass that restyles each Button it reaches. Television mode comes
 * from the configuration's UI mode type and picks the larger text sizes.
 */
package tv.ralnenix.client;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Presentation pass for the title page.
 *
 * Works only on the existing view hierarchy and changes layout, spacing and
 * typography.
 */
public final class DetailPolish {
    /**
     * Converts density-independent units to pixels for this view's display, rounding to the
     * nearest pixel; at density 2.0, a value of 16 becomes 32.
     */
    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    public static void apply(LinearLayout page) {
        if (page == null) return;
        View heroView = page.findViewWithTag("detail-hero");
        if (!(heroView instanceof FrameLayout)) return;
        FrameLayout hero = (FrameLayout) heroView;
        LinearLayout body = null;
        for (int i = 0; i < hero.getChildCount(); i++) {
            // The loop does not stop at the first match, so when the hero holds several
            // LinearLayouts the last one is used as the body.
            if (hero.getChildAt(i) instanceof LinearLayout) body = (LinearLayout) hero.getChildAt(i);
        }
        if (body == null || body.getChildCount() != 2
                || !(body.getChildAt(0) instanceof FrameLayout)
                || !(body.getChildAt(1) instanceof LinearLayout)) return;
        boolean television = (page.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        // A portrait television does not count as a phone, so the stacked layout applies only to
        // portrait devices that are not televisions.
        boolean phone = !television
                && page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        View posterSlot = body.getChildAt(0);
        LinearLayout details = (LinearLayout) body.getChildAt(1);
        if (phone) {
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(page, 16), dp(page, 16), dp(page, 16), dp(page, 16));
            // The poster gets a fixed 112 by 168 dp frame, a 2:3 portrait shape, centred
            // horizontally with 16 dp below it.
            LinearLayout.LayoutParams poster = new LinearLayout.LayoutParams(dp(page, 112), dp(page, 168));
            poster.gravity = Gravity.CENTER_HORIZONTAL;
            poster.bottomMargin = dp(page, 16);
            posterSlot.setLayoutParams(poster);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the details span the full width
            // under the poster.
            details.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }
        if (details.getChildCount() > 0 && details.getChildAt(0) instanceof TextView) {
            TextView title = (TextView) details.getChildAt(0);
            title.setTextSize(television ? 26 : 22);
            title.setLineSpacing(dp(page, 2), 1f);
        }
        // Only direct children of the page are visited here, so TextViews nested deeper keep their
        // existing spacing.
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            // Button extends TextView, so the Button check keeps buttons out of this spacing pass.
            if (child instanceof TextView && !(child instanceof Button)) {
                ((TextView) child).setLineSpacing(dp(page, 3), 1.08f);
            }
        }
        buttons(page, television);
    }

    /**
     * Walks the subtree depth first; a Button's own children are never visited because the Button
     * branch does not descend.
     */
    private static void buttons(View view, boolean television) {
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setTextSize(television ? 16 : 15);
            button.setMinimumHeight(dp(button, 48));
            button.setPadding(dp(button, 16), dp(button, 10), dp(button, 16), dp(button, 10));
            ViewGroup.LayoutParams raw = button.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) raw;
                // Math.max only raises each vertical margin to at least 4 dp and leaves larger
                // margins as they are.
                margins.topMargin = Math.max(margins.topMargin, dp(button, 4));
                margins.bottomMargin = Math.max(margins.bottomMargin, dp(button, 4));
                // Setting the params again requests a new layout so the changed margins take
                // effect.
                button.setLayoutParams(margins);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) buttons(group.getChildAt(i), television);
        }
    }
}
