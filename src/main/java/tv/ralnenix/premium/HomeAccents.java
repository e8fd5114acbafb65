/*
 * Drawables for home navigation. tab layers a selectable background under a short bar shown only
 * when selected, rail gives a vertical mark, and Dots draws a page indicator. Every size is in dp
 * scaled by display density.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

final class HomeAccents {
    static Drawable tab(Context context) {
        StateListDrawable indicator = new StateListDrawable();
        indicator.addState(new int[]{android.R.attr.state_selected},
                new Mark(context, false));
        // The empty state set matches any state, and StateListDrawable takes the first match, so
        // it must come after the selected state.
        indicator.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return new LayerDrawable(new Drawable[]{StudioShell.selectable(context), indicator});
    }

    static Drawable rail(Context context) { return new Mark(context, true); }

    static final class Mark extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;
        final boolean vertical;

        Mark(Context context, boolean vertical) {
            density = context.getResources().getDisplayMetrics().density;
            this.vertical = vertical;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF shape;
            // Vertical draws a dark rounded panel, then a 3dp bar on the left edge inset 11dp top
            // and bottom; otherwise a 22dp by 2dp bar is centred 1dp below the top.
            if (vertical) {
                paint.setColor(0xff222222);
                canvas.drawRoundRect(new RectF(bounds), density * 7, density * 7, paint);
                paint.setColor(0xff808080);
                shape = new RectF(bounds.left, bounds.top + density * 11,
                        bounds.left + density * 3, bounds.bottom - density * 11);
            } else {
                paint.setColor(0xff999999);
                shape = new RectF(bounds.exactCenterX() - density * 11,
                        bounds.top + density, bounds.exactCenterX() + density * 11,
                        bounds.top + density * 3);
            }
            canvas.drawRoundRect(shape, density * 2, density * 2, paint);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
    }

    static final class Dots extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int count, position; final float density;
        Dots(Context context, int count, int position) {
            // count is at least 1 and position is clamped to 0..count-1, so the draw loop always
            // has a slot for the current dot.
            this.count = Math.max(1, count);
            this.position = Math.max(0, Math.min(this.count - 1, position));
            density = context.getResources().getDisplayMetrics().density;
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // 4dp padding each side, with each dot centred in an equal slot. Density 2, width 200,
            // five dots: spacing 36.8, radius min(3.2, 8.1) = 3.2, and the current dot is a pill
            // with half-width 5.12.
            float spacing = (bounds.width() - density * 8) / count;
            for (int index = 0; index < count; index++) {
                boolean current = index == position;
                paint.setColor(current ? 0xffeee4f5 : 0x88b6a8c1);
                float x = bounds.left + density * 4 + spacing * (index + .5f),
                      radius = Math.min(density * 1.6f, spacing * .22f),
                      width = current ? radius * 1.6f : radius;
                canvas.drawRoundRect(new RectF(x - width, bounds.exactCenterY() - radius,
                        x + width, bounds.exactCenterY() + radius), radius, radius, paint);
            }
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() {
            // 6dp per dot plus 12dp, capped at 144dp.
            return Math.round(Math.min(144, count * 6 + 12) * density);
        }
        @Override public int getIntrinsicHeight() { return Math.round(24 * density); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
    }
}
