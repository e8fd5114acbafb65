/*
 * Restyles buttons, but only when the device's UI mode type is television. finish and apply check
 * that mode and walk the view tree. The walk skips sidebar subtrees and buttons that other stylers
 * own, marks buttons as primary by their label, and stores a ButtonStyle under a view tag, so
 * later passes redo the styling only when the primary flag changed or the background was replaced.
 * hero and surface pass their work to TvHero122 and CrispPalette121. HeroLayout is a pre-draw
 * listener that sizes a hero image and its text columns and chains left and right focus across the
 * hero's buttons.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tv.ralnenix.client.CrispPalette121;
import tv.ralnenix.client.TvHero122;

/** TV-only button and hero styling. */
public final class FireTvPolish {
    /**
     * Tag key holding the ButtonStyle last applied to a button, which walk compares to decide
     * whether to restyle.
     */
    private static final int STYLE = 2131721809;
    private static final int WHITE = 0xfff7f5fa;
    private static final int HERO = 2131721810;

    /**
     * uiMode also carries night-mode bits, so only the type bits are masked out and compared.
     */
    private static boolean isTelevision(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Rounds to the nearest pixel; for example, 8dp at density 2.75 is 22px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable shape(Context context, int fill, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 8));
        if (strokeDp > 0) drawable.setStroke(dp(context, strokeDp), stroke);
        return drawable;
    }

    /** Clears the button's background tint and state list animator, looked up reflectively. */
    private static void clearNativeStyle(Button button) {
        // Reflection keeps missing methods from failing the pass; both calls share one try, so if
        // the tint call throws, the animator is not cleared.
        try {
            View.class.getMethod("setBackgroundTintList", android.content.res.ColorStateList.class)
                    .invoke(button, new Object[]{null});
            View.class.getMethod("setStateListAnimator",
                    Class.forName("android.animation.StateListAnimator")).invoke(button, new Object[]{null});
        } catch (Exception ignored) { }
    }

    /**
     * Falls back to NO_ID when generateViewId cannot be called, so such a button keeps no id for
     * focus chaining.
     */
    private static int newId() {
        try { return (Integer) View.class.getMethod("generateViewId").invoke(null); }
        catch (Exception e) { return View.NO_ID; }
    }

    /** Restyles the buttons under root when running on a TV. */
    public static void finish(View root) {
        if (root == null || !isTelevision(root.getContext())) return;
        walk(root, false);
    }

    /**
     * Same walk as finish, but the TV check uses the activity's configuration instead of the
     * root's context.
     */
    public static void apply(View root, Activity activity) {
        if (root == null || !isTelevision(activity)) return;
        walk(root, false);
    }

    private static void walk(View view, boolean inSidebar) {
        // Once a view is tagged as the sidebar, the flag passes down, so its whole subtree is
        // skipped.
        boolean sidebar = inSidebar || "studio-tv-sidebar".equals(view.getTag());
        // Buttons NativeFinish215 or TvComfort117 has styled keep that look (they paint after this on every pass).
        if (view instanceof Button && !sidebar && !tv.ralnenix.client.NativeFinish215.styled((Button) view) && !TvComfort117.owns(view) && !VisibilityPolish.owns(view)) {
            Button button = (Button) view;
            String text = String.valueOf(button.getText());
            // An exact, case-insensitive match on four labels; "Watch live" is therefore not
            // primary.
            boolean primary = text.equalsIgnoreCase("Watch") || text.equalsIgnoreCase("Watch now")
                    || text.equalsIgnoreCase("Resume") || text.equalsIgnoreCase("Play");
            Object tagged = button.getTag(STYLE);
            ButtonStyle style = tagged instanceof ButtonStyle ? (ButtonStyle) tagged : null;
            // The background is compared by identity with the cached drawable, so a background
            // swapped in by other code triggers a restyle, while unchanged buttons are left alone.
            if (style == null || style.primary != primary || button.getBackground() != style.background) {
                Context context = button.getContext();
                style = new ButtonStyle(context, primary);
                clearNativeStyle(button);
                button.setBackground(style.background);
                // The first matching state set wins: disabled buttons get grey text, and the empty
                // set matches every other state with WHITE.
                button.setTextColor(new android.content.res.ColorStateList(
                        new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                        new int[]{0xff8b8294, WHITE} ));
                button.setAllCaps(false);
                button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                button.setTag(STYLE, style);
            }
        }
        // Children are walked even when this view is a button or was skipped, so nested buttons
        // are still reached.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                walk(group.getChildAt(index), sidebar);
        }
    }

    /** Hands the hero layout to TvHero122. */
    public static void hero(FrameLayout hero, ImageView image, boolean movie) {
        TvHero122.install(hero, image);
    }

    public static Drawable surface(Context context, boolean media, boolean primary) {
        return CrispPalette121.surface(context, media, primary);
    }

    /**
     * Keeps the exact background drawable it installed, so walk can detect by identity whether it
     * was replaced.
     */
    private static final class ButtonStyle {
        final Drawable background; final boolean primary;
        ButtonStyle(Context context, boolean primary) {
            this.primary = primary;
            background = FireTvPolish.surface(context, false, primary);
        }
    }

    /**
     * Resizes the hero's image and text columns before each draw in which the hero's size or image
     * changed, and stays registered only while attached.
     */
    private static final class HeroLayout implements View.OnAttachStateChangeListener,
            android.view.ViewTreeObserver.OnPreDrawListener {
        final FrameLayout hero; final ImageView image; final boolean movie;
        boolean listening; Drawable last; int lastWidth = -1, lastHeight = -1;
        HeroLayout(FrameLayout hero, ImageView image, boolean movie) {
            this.hero = hero; this.image = image; this.movie = movie;
        }
        /**
         * Buttons are collected depth-first, given ids when missing, made at least 48dp tall with
         * 16dp side padding, and then chained for focus in collection order.
         */
        void install() {
            hero.addOnAttachStateChangeListener(this); listen();
            ArrayList<Button> buttons = new ArrayList<Button>(); collect(hero, buttons);
            for (int index = 0; index < buttons.size(); index++) {
                Button button = buttons.get(index);
                if (button.getId() == View.NO_ID) button.setId(newId());
                int height = dp(button.getContext(), 48f);
                button.setMinHeight(height); button.setMinimumHeight(height);
                button.setPadding(dp(button.getContext(), 16f), 0, dp(button.getContext(), 16f), 0);
                button.setGravity(Gravity.CENTER); button.setTextSize(16f);
                button.setSingleLine(true);
            }
            for (int index = 0; index < buttons.size(); index++) {
                // With buttons A, B and C: A goes right to B, B goes left to A and right to C, and
                // C goes left to B; the ends do not wrap.
                if (index > 0) buttons.get(index).setNextFocusLeftId(buttons.get(index - 1).getId());
                if (index + 1 < buttons.size()) buttons.get(index).setNextFocusRightId(buttons.get(index + 1).getId());
            }
            walk(hero, false);
        }
        static void collect(View view, ArrayList<Button> out) {
            if (view instanceof Button) out.add((Button) view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
            }
        }
        /**
         * The listening flag prevents registering the pre-draw listener twice when install and an
         * attach both call listen.
         */
        void listen() { if (!listening) { hero.getViewTreeObserver().addOnPreDrawListener(this); listening = true; } }
        public void onViewAttachedToWindow(View view) { listen(); }
        /**
         * The listener is removed only from a live observer, and the flag is always reset so the
         * next attach registers it again.
         */
        public void onViewDetachedFromWindow(View view) {
            if (hero.getViewTreeObserver().isAlive()) hero.getViewTreeObserver().removeOnPreDrawListener(this);
            listening = false;
        }
        /**
         * Returns true and lets drawing go on when the size is zero or the drawable and size match
         * the last pass; after a relayout it returns false to skip this frame.
         */
        public boolean onPreDraw() {
            Drawable drawable = image.getDrawable(); int width = hero.getWidth(), height = hero.getHeight();
            if (width <= 0 || height <= 0 || (last == drawable && width == lastWidth && height == lastHeight)) return true;
            last = drawable; lastWidth = width; lastHeight = height;
            Context context = hero.getContext();
            // Landscape layout is used for movie heroes without a usable image height or with
            // width ≥ 1.2 × height; for example, 1920×1080 qualifies because 1920 ≥ 1296.
            boolean telemetryLandscape = movie && (drawable == null || drawable.getIntrinsicHeight() <= 0
                    || drawable.getIntrinsicWidth() >= drawable.getIntrinsicHeight() * 1.2f);
            // A portrait image is (height − 32dp) × 2/3 wide; for example, a 600px hero at density
            // 2 gives (600 − 64) × 2/3 ≈ 357px.
            int imageWidth = telemetryLandscape ? FrameLayout.LayoutParams.MATCH_PARENT
                    : Math.round((height - dp(context, 32f)) * 2f / 3f);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageWidth,
                    telemetryLandscape ? FrameLayout.LayoutParams.MATCH_PARENT : height - dp(context, 32f),
                    Gravity.CENTER_VERTICAL | Gravity.END);
            if (!telemetryLandscape) imageParams.rightMargin = dp(context, 24f);
            image.setLayoutParams(imageParams);
            image.setScaleType(telemetryLandscape ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            for (int index = 0; index < hero.getChildCount(); index++) {
                View child = hero.getChildAt(index);
                // Only LinearLayout children with FrameLayout params are resized, so the ImageView
                // itself is skipped.
                if (!(child instanceof LinearLayout) || !(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) continue;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                // For example, a 1920px hero gets 1229px in landscape, or 1920 − 357 − 80 = 1483px
                // next to a 357px portrait image at density 2.
                params.width = telemetryLandscape ? Math.round(width * .64f) : width - imageParams.width - dp(context, 40f);
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                child.setPadding(dp(context, 24f), dp(context, 12f), dp(context, 16f), dp(context, 12f));
                child.setLayoutParams(params);
            }
            return false;
        }
    }
}
