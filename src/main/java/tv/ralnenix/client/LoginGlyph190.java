/*
 * Draws one of three stroked line icons on a 24-unit grid scaled to the drawable's bounds: kind 0
 * is two stacked rounded boxes, each with a dot and a dash; kind 1 is a circle over a shoulder
 * curve; any other kind is a rounded box under an arch with a short vertical stroke. Curves are
 * built once into a Path in the constructor, and draw adds the remaining shapes each time.
 */
package tv.ralnenix.client;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class LoginGlyph190 extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Only kinds 1 and 2 fill the path; kind 3 or higher draws just the lower rounded box, because
     * its path stays empty.
     */
    private final int kind;

    public LoginGlyph190(int kind) {
        this.kind = kind;
        paint.setColor(0xFFB4ADBE);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the canvas, so 48px bounds give a 3.4px
        // line.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (kind == 1) {
            path.moveTo(5f, 21f);
            path.lineTo(5f, 19f);
            path.cubicTo(5f, 15.5f, 8f, 14f, 12f, 14f);
            path.cubicTo(16f, 14f, 19f, 15.5f, 19f, 19f);
            path.lineTo(19f, 21f);
        }
        if (kind == 2) {
            path.moveTo(7f, 10f);
            path.lineTo(7f, 7f);
            path.cubicTo(7f, 0.5f, 17f, 0.5f, 17f, 7f);
            path.lineTo(17f, 10f);
            path.moveTo(12f, 15f);
            path.lineTo(12f, 17f);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Saving and restoring keeps the translate and scale from leaking into whatever the canvas
        // draws next.
        int saved = canvas.save();
        canvas.translate(b.left, b.top);
        // Bounds of 48 by 48 give a factor of 2 on each axis; non-square bounds stretch the icon.
        canvas.scale(b.width() / 24f, b.height() / 24f);
        if (kind == 0) {
            canvas.drawRoundRect(new RectF(3f, 3f, 21f, 10f), 2f, 2f, paint);
            canvas.drawRoundRect(new RectF(3f, 14f, 21f, 21f), 2f, 2f, paint);
            canvas.drawPoint(7f, 6.5f, paint);
            canvas.drawPoint(7f, 17.5f, paint);
            canvas.drawLine(12f, 6.5f, 17f, 6.5f, paint);
            canvas.drawLine(12f, 17.5f, 17f, 17.5f, paint);
        } else if (kind == 1) {
            canvas.drawCircle(12f, 7f, 3.5f, paint);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRoundRect(new RectF(4f, 10f, 20f, 22f), 2f, 2f, paint);
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the strokes cover only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
