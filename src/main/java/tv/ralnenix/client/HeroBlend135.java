/*
 * A non-focusable view, ignored by accessibility, that draws one Drawable stretched over its full
 * size. setArtwork swaps the drawable and moves the view callback from the old drawable to the new
 * one. onSizeChanged keeps the drawable's bounds matching the view.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Draws hero artwork stretched over the whole view. */
public final class HeroBlend135 extends View {

    private Drawable artwork;

    public HeroBlend135(Context context) {
        super(context);
        setWillNotDraw(false);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (artwork != null) artwork.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (artwork != null) artwork.setBounds(0, 0, width, height);
    }

    public void setArtwork(Drawable drawable) {
        // Detaching the old drawable's callback stops it from invalidating this view later.
        if (artwork != null) artwork.setCallback(null);
        artwork = drawable;
        if (artwork != null) {
            artwork.setCallback(this);
            // Before layout, the width and height are 0; onSizeChanged then sets the real bounds.
            artwork.setBounds(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts the artwork as this view's drawable, so the invalidate and schedule requests it
        // sends are honoured.
        return who == artwork || super.verifyDrawable(who);
    }
}
