/*
 * Draws a fixed vector wordmark as stroked paths in two colours, scaled to fit the view; the view
 * starts hidden and is skipped by accessibility services.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class BrandView extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    BrandView(Context context) { super(context); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); setVisibility(GONE); }
    @Override protected void onDraw(Canvas canvas) {
        // The design space is 98 by 24 units, and the smaller ratio fits both axes: a 200 by 60
        // view gets a scale of about 2.04, leaving about 5.5 px above and below.
        super.onDraw(canvas); float scale = Math.min(getHeight() / 24f, getWidth() / 98f);
        // The last translate moves path coordinates, which start near x 35 and y 4, to the design
        // origin; restoreToCount undoes all three transforms.
        int state = canvas.save(); canvas.translate(0f, (getHeight() - scale * 24f) / 2f); canvas.scale(scale, scale); canvas.translate(-35f, -4f);
        ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(1.85f); ink.setStrokeCap(Paint.Cap.SQUARE); ink.setStrokeJoin(Paint.Join.MITER);
        ink.setColor(0xfff0edf3); path.reset(); // wordmark letter strokes
        path.moveTo(37,24); path.lineTo(37,9); path.lineTo(43,9); path.cubicTo(49,9,49,17,43,17); path.lineTo(37,17);
        path.moveTo(43,17); path.lineTo(49,24); canvas.drawPath(path, ink); canvas.drawLine(54,9,54,24, ink);
        path.reset(); path.moveTo(60,9); path.lineTo(65,24); path.lineTo(70,9); canvas.drawPath(path, ink);
        path.reset(); path.moveTo(75,24); path.lineTo(80,9); path.lineTo(85,24); path.moveTo(77,19); path.lineTo(83,19); canvas.drawPath(path, ink);
        path.reset(); path.moveTo(91,9); path.lineTo(91,24); path.lineTo(100,24); canvas.drawPath(path, ink);
        ink.setColor(0xffa48bb5); canvas.drawLine(108,9,118,9, ink); canvas.drawLine(113,9,113,24, ink); path.reset(); path.moveTo(122,9); path.lineTo(127,24); path.lineTo(132,9); canvas.drawPath(path, ink);
        canvas.restoreToCount(state);
    }
}
