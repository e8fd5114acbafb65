/*
 * Restyles a television hero banner and keeps its layout in step with its content. install finds a
 * vertical text column and a horizontal action row among the banner's children, or nested in the
 * column. The constructor moves the row directly under the banner and inserts a HeroBlend135 layer
 * behind everything, and install then registers a pre-draw listener. On each pre-draw the listener
 * compares the banner width, the artwork drawable, the font scale and a hash of the column's texts
 * with their last values. Only when one of them changed does it restyle labels and buttons,
 * measure the column and row, place column, row and art, and set the banner height. Attach and
 * detach events add and remove the listener, and the listening flag keeps it from being registered
 * twice.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class TvHero122 implements ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener {
    /**
     * Banners already restyled, held weakly so a discarded banner can still be collected; a banner
     * passed to install again is ignored, which also keeps a second blend layer from being added.
     */
    private static final WeakHashMap<FrameLayout, Boolean> installed =
            new WeakHashMap<FrameLayout, Boolean>();

    private final FrameLayout hero;
    private final ImageView art;
    private final LinearLayout copy;
    private final LinearLayout actions;

    /**
     * width, image, font and hash record the inputs of the last full layout pass; the -1 starting
     * values force the first pass.
     */
    private int width = -1;
    private Drawable image;
    private int hash = 0;
    private float font = -1F;
    private boolean listening;
    private HeroBlend135 blend135;

    private TvHero122(FrameLayout hero, ImageView art,
                   LinearLayout copy, LinearLayout actions) {
        this.hero = hero;
        this.art = art;
        this.copy = copy;
        this.actions = actions;

        // The action row must be a direct child of the banner so that the FrameLayout params set
        // in onPreDraw apply to it; a row nested in the text column is detached and appended here.
        ViewParent p = actions.getParent();
        if (p != hero && p instanceof ViewGroup) {
            ((ViewGroup) p).removeView(actions);
            hero.addView(actions, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        blend135 = new HeroBlend135(hero.getContext());
        // Index 0 puts the blend layer behind every existing child.
        hero.addView(blend135, 0,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public static void install(FrameLayout hero, ImageView art) {
        if (hero == null || art == null) return;
        Context c = hero.getContext();
        if (!TvUi.television(c) || installed.containsKey(hero)) return;

        LinearLayout copy = null;
        LinearLayout actions = null;
        // Any vertical LinearLayout becomes the text column and any other LinearLayout the action
        // row, so when several match, the last one wins.
        for (int i = 0; i < hero.getChildCount(); i++) {
            if (!(hero.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout l = (LinearLayout) hero.getChildAt(i);
            if (l.getOrientation() == LinearLayout.VERTICAL) copy = l;
            else actions = l;
        }
        // Without a text column the banner is left unstyled and unrecorded, so a later install can
        // try again.
        if (copy == null) return;
        if (actions == null) {
            // The action row may be nested inside the text column
            for (int i = 0; i < copy.getChildCount(); i++) {
                View child = copy.getChildAt(i);
                if (child instanceof LinearLayout &&
                        ((LinearLayout) child).getOrientation() ==
                                LinearLayout.HORIZONTAL) {
                    actions = (LinearLayout) child;
                    break;
                }
            }
        }
        if (actions == null) return;

        // The banner is recorded only once both the column and the row were found.
        installed.put(hero, Boolean.TRUE);
        TvHero122 h = new TvHero122(hero, art, copy, actions);
        hero.addOnAttachStateChangeListener(h);
        h.listen();
    }

    private int dp(int value) {
        return PremiumUi122.dp(hero.getContext(), value);
    }

    /**
     * Skips the call when already registered; a dead observer is also skipped, and the next attach
     * retries.
     */
    private void listen() {
        if (listening || !hero.getViewTreeObserver().isAlive()) return;
        hero.getViewTreeObserver().addOnPreDrawListener(this);
        listening = true;
    }

    @Override public void onViewAttachedToWindow(View v) {
        // Clearing width makes the next pre-draw lay out again even when nothing else changed.
        width = -1;
        listen();
    }

    @Override public void onViewDetachedFromWindow(View v) {
        if (hero.getViewTreeObserver().isAlive()) {
            hero.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        listening = false;
    }

    @Override
    public boolean onPreDraw() {
        // The image view is kept transparent on every frame, including skipped passes; its
        // drawable is handed to the blend layer as a Backdrop further down.
        art.setAlpha(0F);
        int w = hero.getWidth();
        // Until the banner has a width nothing is laid out and drawing goes ahead.
        if (w <= 0) return true;

        // Starts at 1 and folds in each TextView's string hash with factor 31, so a change in any
        // label forces a new pass; children that are not text are ignored.
        int textHash = 1;
        for (int i = 0; i < copy.getChildCount(); i++)
            if (copy.getChildAt(i) instanceof TextView)
                textHash = 31 * textHash +
                        String.valueOf(((TextView) copy.getChildAt(i)).getText())
                                .hashCode();

        Drawable source = art.getDrawable();
        float ui = hero.getResources().getConfiguration().fontScale;
        // The drawable is compared by identity, so a new drawable object showing the same image
        // still triggers a pass.
        if (width == w && image == source && font == ui && hash == textHash) {
            return true;
        }
        width = w;
        image = source;
        font = ui;
        hash = textHash;

        Backdrop background = new Backdrop(source);
        blend135.setArtwork(background);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Only children whose class is exactly View are hidden, not its subclasses.
        for (int i = 0; i < hero.getChildCount(); i++) {
            if (hero.getChildAt(i).getClass() == View.class) {
                hero.getChildAt(i).setVisibility(View.GONE);
            }
        }

        int padding = dp(18);
        // Example at w = 1280 px and density 2: padding = 36 and columnWidth = max(360, 640 - 36)
        // = 604.
        int columnWidth =
                Math.max(dp(180), Math.round(w * 0.5F) - padding);
        copy.setPadding(0, 0, 0, dp(8));
        copy.setBackgroundColor(Color.TRANSPARENT);
        // role counts TextViews only. The first gets size 12 and one line, the second size 26,
        // with true as the third argument, two lines and extra vertical padding, and every later
        // one size 15 and two lines.
        for (int i = 0, role = 0; i < copy.getChildCount(); i++) {
            if (!(copy.getChildAt(i) instanceof TextView)) continue;
            TextView label = (TextView) copy.getChildAt(i);
            PremiumUi122.label(label,
                    role == 1 ? 26 : role == 0 ? 12 : 15,
                    role == 1);
            label.setMaxLines(role == 1 ? 2 : role == 0 ? 1 : 2);
            if (role == 1) label.setPadding(0, dp(6), 0, dp(10));
            role++;
        }

        actions.setBackgroundColor(Color.TRANSPARENT);
        actions.setPadding(0, dp(5), 0, 0);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (actions.getChildAt(i) instanceof Button) {
                Button b = (Button) actions.getChildAt(i);
                PremiumUi122.heroButton(b);
                Polish174.heroButton(b);
            }
        }

        int unspecified = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        // Measured at the exact column width with unbounded height, so the heights reflect the
        // restyled text and buttons.
        copy.measure(View.MeasureSpec.makeMeasureSpec(
                columnWidth, View.MeasureSpec.EXACTLY), unspecified);
        actions.measure(View.MeasureSpec.makeMeasureSpec(
                columnWidth, View.MeasureSpec.EXACTLY), unspecified);

        int textHeight = copy.getMeasuredHeight();
        int buttonHeight = actions.getMeasuredHeight();
        // The banner is the stacked column and row plus top and bottom padding, but at least
        // 212dp.
        int heroHeight =
                Math.max(dp(212), textHeight + buttonHeight + padding * 2);

        // Art gets the width left after the column and three paddings, at least 72dp; continuing
        // the example, 1280 - 604 - 108 = 568.
        int artWidth = Math.max(dp(72), w - columnWidth - padding * 3);
        Drawable raw = source;
        // Art counts as wide when it is more than 1.2 times as wide as it is tall; a null drawable
        // counts as not wide.
        boolean wide = raw != null &&
                raw.getIntrinsicWidth() > raw.getIntrinsicHeight() * 1.20F;
        int artHeight;
        // Wide art gets a 16:9 box capped by the banner's inner height, for example min(424 - 72,
        // round(568 * 9 / 16)) = 320 when heroHeight is 424. Other art is up to 208dp tall and at
        // most two thirds as wide.
        if (wide) {
            artHeight = Math.min(heroHeight - padding * 2,
                    Math.round(artWidth * 9F / 16F));
        } else {
            artHeight = Math.min(heroHeight - padding * 2, dp(208));
            artWidth = Math.min(artWidth,
                    Math.round(artHeight * 2F / 3F));
        }

        FrameLayout.LayoutParams artLp =
                new FrameLayout.LayoutParams(artWidth, artHeight, Gravity.TOP |
                        Gravity.RIGHT);
        artLp.rightMargin = padding;
        // Centres the art vertically within the banner.
        artLp.topMargin = (heroHeight - artHeight) / 2;
        art.setLayoutParams(artLp);

        // Column and row are centred as one block but never come closer than one padding to the
        // top, and the row starts right at the column's measured bottom.
        int top =
                Math.max(padding, (heroHeight - textHeight - buttonHeight) / 2);
        FrameLayout.LayoutParams copyLp =
                new FrameLayout.LayoutParams(columnWidth, textHeight,
                        Gravity.LEFT | Gravity.TOP);
        copyLp.leftMargin = padding;
        copyLp.topMargin = top;
        copy.setLayoutParams(copyLp);

        FrameLayout.LayoutParams actionsLp =
                new FrameLayout.LayoutParams(columnWidth, buttonHeight,
                        Gravity.LEFT | Gravity.TOP);
        actionsLp.leftMargin = padding;
        actionsLp.topMargin = top + textHeight;
        actions.setLayoutParams(actionsLp);

        // Applies the height to the banner and its direct parent, and touches their params only
        // when the height differs.
        View owner = hero;
        for (int i = 0; i < 2 && owner != null; i++) {
            ViewGroup.LayoutParams lp = owner.getLayoutParams();
            if (lp != null && lp.height != heroHeight) {
                lp.height = heroHeight;
                owner.setLayoutParams(lp);
            }
            owner =
                    owner.getParent() instanceof View ? (View) owner.getParent() :
                            null;
        }
        // Returning false cancels this frame's drawing, so the next frame draws with the new
        // params.
        return false;
    }

    /**
     * Paints a dark fill, then the source bitmap scaled to the right side of the bounds, then a
     * horizontal darkening gradient and a bottom fade; drawables that are not bitmaps leave only
     * the fill and the gradients.
     */
    static final class Backdrop extends Drawable {
        private final Bitmap bitmap;
        private final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF dest = new RectF();
        private Shader shade;
        private Shader bottomShade;
        private int alpha = 255;

        Backdrop(Drawable drawable) {
            // Only a BitmapDrawable yields a bitmap; any other drawable, or null, gives null.
            bitmap = drawable instanceof BitmapDrawable ?
                    ((BitmapDrawable) drawable).getBitmap() : null;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.clipRect(bounds);
            canvas.drawColor(0xFF09090B);
            // A recycled bitmap is skipped, because drawing one throws.
            if (bitmap != null && !bitmap.isRecycled()) {
                paint.setShader(null);
                paint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, null, dest, paint);
            }
            // Both gradients share the current alpha; the shader is cleared afterwards so that the
            // shared paint carries no stale shader.
            paint.setShader(shade);
            paint.setAlpha(alpha);
            canvas.drawRect(bounds, paint);
            paint.setShader(bottomShade);
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int a) {
            alpha = a;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * draw depends on this method for the bitmap destination and both shaders, which are
         * rebuilt on every bounds change.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            float w = bounds.width();
            float h = bounds.height();
            if (bitmap != null && !bitmap.isRecycled()) {
                float bw = bitmap.getWidth();
                float bh = bitmap.getHeight();
                // The scale covers the larger of 78% of the width and the full height, and the
                // image is right-aligned with 30% of its vertical overflow above the top. Example:
                // bounds 1000x400 and bitmap 800x450 give s = max(0.975, 0.889) = 0.975, drawn
                // 780x438.75, with top about 11.6 px above bounds.top.
                float s = Math.max(w * 0.78F / bw, h / bh);
                float dw = bw * s;
                float dh = bh * s;
                float left = bounds.right - dw;
                float top = bounds.top + (h - dh) * 0.30F;
                dest.set(left, top, bounds.right, top + dh);
            }
            // Opaque from the left edge to 42% of the width, then half-transparent at 74% and
            // nearly clear at the right edge.
            shade = new LinearGradient(bounds.left, bounds.top, bounds.right,
                    bounds.top,
                    new int[]{0xFF09090B, 0xFF09090B, 0x8009090B,
                            0x1009090B},
                    new float[]{0F, 0.42F, 0.74F, 1F},
                    Shader.TileMode.CLAMP);
            // Transparent at 65% of the height down to opaque at the bottom; null positions spread
            // the two colours evenly.
            bottomShade =
                    new LinearGradient(bounds.left, bounds.top + h * 0.65F,
                            bounds.left, bounds.bottom,
                            new int[]{0x0009090B, 0xFF09090B},
                            null, Shader.TileMode.CLAMP);
        }
    }
}
