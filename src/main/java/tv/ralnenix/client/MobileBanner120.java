/*
 * Rebuilds a hero banner (a FrameLayout holding an ImageView, a vertical text LinearLayout and a
 * horizontal button LinearLayout) as a hand-measured mobile layout, and skips television devices
 * entirely. install finds the two LinearLayouts and gives all four views to a new instance, which
 * registers as the hero's attach listener and pre-draw listener. On each pre-draw it fingerprints
 * the width, font scale, drawable and text. When any of these changed, it sizes and places every
 * child itself, pins the hero and up to two ancestors to the total height, and cancels that frame.
 */
package tv.ralnenix.client;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MobileBanner120 implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    private final FrameLayout hero;
    private final ImageView art;
    private final LinearLayout copy;
    private final LinearLayout actions;
    /**
     * Stops the pre-draw listener from being registered twice; listen sets it and detach clears
     * it, so a later attach can register again.
     */
    private boolean listening;
    /**
     * The last* fields hold the inputs of the previous layout pass; the -1 sentinels never match a
     * real width or font scale, so the first pre-draw always lays out.
     */
    private int lastWidth = -1;
    private float lastFont = -1f;
    private Drawable lastDrawable;
    private int lastText = 0;
    private MobileBanner120(FrameLayout hero, ImageView art, LinearLayout copy, LinearLayout actions) {
        this.hero = hero;
        this.art = art;
        this.copy = copy;
        this.actions = actions;
    }
    /**
     * Does nothing for null views, for television devices (checked through both the UI mode
     * service and the configuration), or for a hero that lacks either a vertical or a non-vertical
     * LinearLayout child.
     */
    public static void install(FrameLayout hero, ImageView art) {
        if (hero == null || art == null) return;
        Context context = hero.getContext();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if ((uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return;
        }
        LinearLayout copy = null;
        LinearLayout actions = null;
        // If several LinearLayouts share an orientation, the last one found wins.
        for (int i = 0; i < hero.getChildCount(); i++) {
            View view = hero.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) view;
                if (layout.getOrientation() == LinearLayout.VERTICAL) copy = layout;
                else actions = layout;
            }
        }
        if (copy == null || actions == null) return;
        new MobileBanner120(hero, art, copy, actions).start();
    }
    /**
     * Converts dp to rounded pixels; e.g. 16 at density 2.625 gives 42.
     */
    private int dp(int value) {
        return Math.round(value * hero.getResources().getDisplayMetrics().density);
    }
    private void start() {
        hero.addOnAttachStateChangeListener(this);
        listen();
        // Requesting layout makes a traversal, and so a pre-draw pass, happen even if the hero is
        // already laid out.
        hero.requestLayout();
    }
    private void listen() {
        // Registering on a dead observer would throw IllegalStateException, so registration waits
        // for the next attach instead.
        if (listening || !hero.getViewTreeObserver().isAlive()) return;
        hero.getViewTreeObserver().addOnPreDrawListener(this);
        listening = true;
    }
    @Override
    public void onViewAttachedToWindow(View view) {
        // Clearing the cached width forces a full relayout on the first pre-draw after
        // reattaching.
        lastWidth = -1;
        listen();
    }
    @Override
    public void onViewDetachedFromWindow(View view) {
        if (hero.getViewTreeObserver().isAlive()) hero.getViewTreeObserver().removeOnPreDrawListener(this);
        listening = false;
    }
    @Override
    public boolean onPreDraw() {
        int width = hero.getWidth();
        // Until the hero has a width there is nothing to size, so the frame draws unchanged.
        if (width <= 0) return true;
        Drawable drawable = art.getDrawable();
        float font = hero.getResources().getConfiguration().fontScale;
        // Folds each TextView's text hash into one fingerprint (31 * h + hash), so any text change
        // triggers relayout; children that are not TextViews don't count.
        int text = 1;
        for (int i = 0; i < copy.getChildCount(); i++) {
            if (copy.getChildAt(i) instanceof TextView) text = 31 * text + String.valueOf(((TextView) copy.getChildAt(i)).getText()).hashCode();
        }
        // A scale type changed by other code also forces a pass, which restores FIT_CENTER.
        boolean broken = art.getScaleType() != ImageView.ScaleType.FIT_CENTER;
        // Returning true lets the frame draw, which is the steady state once layout has settled.
        if (width == lastWidth && font == lastFont && drawable == lastDrawable && text == lastText && !broken) return true;
        lastWidth = width;
        lastFont = font;
        lastDrawable = drawable;
        lastText = text;
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Wide artwork or portrait screens put the image above the text instead of beside it.
        boolean wide = drawable != null && drawable.getIntrinsicHeight() > 0
                && drawable.getIntrinsicWidth() >= drawable.getIntrinsicHeight() * 1.2f;
        // e.g. 1920x1080 art is wide (1920 >= 1080 * 1.2 = 1296) and stacks in any orientation,
        // while a 2:3 poster stacks only in portrait.
        boolean stacked = wide || hero.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        hero.setBackgroundColor(0xFF09090B);
        art.setBackgroundColor(0xFF09090B);
        for (int i = 0; i < hero.getChildCount(); i++) {
            View child = hero.getChildAt(i);
            // Only children whose class is exactly View, not a subclass, are hidden.
            if (child.getClass() == View.class) child.setVisibility(View.GONE);
        }
        int margin = dp(16);
        int gap = dp(16);
        int pad = dp(12);
        // Side-by-side art is the smaller of 104dp and 28% of the width, at a 2:3 shape; e.g.
        // 1080px at density 2.625 gives min(273, 302) = 273 wide, 410 tall, and text starting at
        // 42 + 273 + 37 = 352.
        int artWidth = Math.min(dp(104), Math.round(width * 0.28f));
        int artHeight = Math.round(artWidth * 1.5f);
        int x = stacked ? 0 : margin + artWidth + dp(14);
        int textWidth = width - x;
        copy.setPadding(stacked ? margin : 0, pad, gap, dp(4));
        copy.setBackgroundColor(0xFF09090B);
        int index = 0;
        // Children are styled by their position among the TextViews only: the first is recolored,
        // the second becomes the 21sp title and the rest become 14sp body text; min and max lines
        // are equal, so each keeps a fixed height whatever its length.
        for (int i = 0; i < copy.getChildCount(); i++) {
            View child = copy.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView view = (TextView) child;
            if (index == 0) view.setTextColor(0xFFB6B4BD);
            if (index == 1) {
                view.setTextSize(21f);
                // A font scale above 1.2 gets two title lines instead of one.
                int lines = font > 1.2f ? 2 : 1;
                view.setMaxLines(lines);
                view.setMinLines(lines);
                view.setTextColor(0xFFF5F5F7);
            }
            if (index >= 2) {
                view.setTextSize(14f);
                view.setMaxLines(3);
                view.setMinLines(3);
            }
            index++;
        }
        boolean narrow = width / hero.getResources().getDisplayMetrics().density < 360f || font > 1.2f;
        boolean verticalButtons = false;
        actions.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (!(actions.getChildAt(i) instanceof Button)) continue;
            Button button = (Button) actions.getChildAt(i);
            PremiumUi122.heroButton(button);
            // With the flag false as set above, each button gets width 0 and weight 1 and so takes
            // an equal share of the row; the 8dp gap goes on every button after child index 0.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(verticalButtons ? -1 : 0, -2, verticalButtons ? 0 : 1);
            if (verticalButtons) layout.bottomMargin = dp(8);
            else if (i > 0) layout.leftMargin = dp(8);
            button.setLayoutParams(layout);
        }
        actions.setPadding(margin, dp(8), gap, dp(12));
        actions.setBackgroundColor(0xFF09090B);

        // Each block is measured at its exact width with unbounded height to learn the heights
        // that the manual placement below needs.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        copy.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY), spec);
        actions.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), spec);
        int copyHeight = copy.getMeasuredHeight();
        int actionsHeight = actions.getMeasuredHeight();
        // Stacked art spans the full width at 16:9; e.g. 1080 wide gives 608 tall (607.5 rounded).
        int imageHeight = stacked ? Math.round(width * 9f / 16f) : 0;
        // Side by side, the section takes the taller of the art plus top and bottom padding or the
        // text; e.g. 410 + 2 * 32 = 474.
        int sectionHeight = stacked ? imageHeight + copyHeight : Math.max(artHeight + pad * 2, copyHeight);
        FrameLayout.LayoutParams artLayout = new FrameLayout.LayoutParams(stacked ? -1 : artWidth, stacked ? imageHeight : artHeight, Gravity.TOP | Gravity.LEFT);
        artLayout.leftMargin = stacked ? 0 : margin;
        // Art and text are each centered vertically within the section, and the buttons sit
        // directly below it.
        artLayout.topMargin = stacked ? 0 : (sectionHeight - artHeight) / 2;
        art.setLayoutParams(artLayout);
        FrameLayout.LayoutParams copyLayout = new FrameLayout.LayoutParams(textWidth, copyHeight, Gravity.TOP | Gravity.LEFT);
        copyLayout.leftMargin = x;
        copyLayout.topMargin = stacked ? imageHeight : Math.max(0, (sectionHeight - copyHeight) / 2);
        copy.setLayoutParams(copyLayout);
        FrameLayout.LayoutParams actionsLayout = new FrameLayout.LayoutParams(-1, actionsHeight, Gravity.TOP);
        actionsLayout.topMargin = sectionHeight;
        actions.setLayoutParams(actionsLayout);
        // The hero and up to two ancestors get this exact height, each reassigned only when it
        // differs, so an unchanged height causes no extra layout request.
        int target = sectionHeight + actionsHeight;
        ViewGroup.LayoutParams box = hero.getLayoutParams();
        if (box != null && box.height != target) {
            box.height = target;
            hero.setLayoutParams(box);
        }
        if (hero.getParent() instanceof View) {
            View host = (View) hero.getParent();
            ViewGroup.LayoutParams parent = host.getLayoutParams();
            if (parent != null && parent.height != target) {
                parent.height = target;
                host.setLayoutParams(parent);
            }
            if (host.getParent() instanceof View) {
                View shell = (View) host.getParent();
                ViewGroup.LayoutParams shellLayout = shell.getLayoutParams();
                if (shellLayout != null && shellLayout.height != target) {
                    shellLayout.height = target;
                    shell.setLayoutParams(shellLayout);
                }
            }
        }
        // Cancelling this frame lets the new layout params take effect; the next pre-draw finds
        // matching cached values and draws.
        return false;
    }
}
