/*
 * Draws a small badge, a dark rounded 20 by 24 tile with a light notched ribbon shape, into the
 * top-right corner of a drawable's bounds, scaled by the given factor and skipped for icons too
 * small to hold it.
 */
package tv.ralnenix.client;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class SavedVisual205 {
    /**
     * One static Paint is shared by all draws and its style and color are set on each call.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF tile = new RectF(0, 0, 20, 24);
    private static final Path mark = new Path();
    static {
        mark.moveTo(6, 5);
        mark.lineTo(14, 5);
        mark.lineTo(14, 18);
        mark.lineTo(10, 15);
        mark.lineTo(6, 18);
        mark.close();
    }

    public static void draw(Canvas canvas, Drawable icon, float scale) {
        Rect bounds = icon.getBounds();
        // Needs room for the 20 by 24 tile plus 6 units of margin each way; at scale 2, bounds
        // under 52 by 60 pixels get no badge.
        if (bounds.width() < 26 * scale || bounds.height() < 30 * scale) {
            return;
        }
        int save = canvas.save();
        // Offsets of 26 and 6 units leave a 6-unit gap from the right and top edges.
        canvas.translate(bounds.right - 26 * scale, bounds.top + 6 * scale);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xc918171d);
        canvas.drawRoundRect(tile, 5f, 5f, paint);
        paint.setColor(0xfff3f1f7);
        canvas.drawPath(mark, paint);
        // Restoring to the saved count undoes the translate and scale so the caller's canvas is
        // unchanged.
        canvas.restoreToCount(save);
    }
}
