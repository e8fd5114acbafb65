/*
 * Supplies settings-screen drawing. Symbol paints stroke icons, chosen by keywords in a lowercased
 * label or drawn as a chevron for row arrows, by scaling a 24-unit design grid to its bounds.
 * control gives controls rounded dark boxes that change with enabled, focused, pressed and
 * selected state.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.LinearLayout;

import java.util.Locale;

final class SettingsPresentation {
    static final class Symbol extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int size;
        final String label;
        final boolean next;
        Symbol(Context context, String key, boolean rowArrow) {
            // Locale.ROOT keeps keyword matching the same under any device locale.
            label = key.toLowerCase(Locale.ROOT);
            next = rowArrow;
            // size comes from StudioShell.d with 14 for row arrows and 20 otherwise, and doubles
            // as intrinsic width and height.
            size = StudioShell.d(context, rowArrow ? 14 : 20);
            setBounds(0, 0, size, size);
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps 24-unit design coordinates onto the bounds: a 40-pixel-wide bound gives scale
            // 1.667, so x 12 lands at 20; the 1.7 stroke width is scaled too.
            float scale = bounds.width() / 24f;
            canvas.scale(scale, bounds.height() / 24f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffaeb4be);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            // Checks run in order, so a label with both "privacy" and "update" gets the refresh
            // arc; any unmatched label gets three dotted lines at y 5, 12 and 19.
            if (next) {
                path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19); canvas.drawPath(path, paint);
            } else if (label.contains("refresh") || label.contains("update")) {
                canvas.drawArc(4, 4, 20, 20, 30, 280, false, paint); path.moveTo(20, 4); path.lineTo(20,10); path.lineTo(14,10); canvas.drawPath(path,paint);
            } else if (label.contains("privacy")) {
                path.moveTo(12,2); path.lineTo(21,6); path.lineTo(19,16); path.lineTo(12,22); path.lineTo(5,16); path.lineTo(3,6); path.close(); canvas.drawPath(path,paint);
            } else if (label.contains("play") || label.contains("picture")) {
                canvas.drawRoundRect(2,4,22,20,3,3,paint); path.moveTo(10,8); path.lineTo(16,12); path.lineTo(10,16); path.close(); canvas.drawPath(path,paint);
            } else if (label.contains("connection")) {
                canvas.drawCircle(8,8,4,paint); canvas.drawCircle(16,16,4,paint); canvas.drawLine(10,10,14,14,paint);
            } else {
                for (int index=0; index<3; index++) { float y=5+index*7; canvas.drawCircle(4,y,1,paint); canvas.drawLine(9,y,21,y,paint); }
            }
            // Undoes the translate and scale so the canvas is handed back as received.
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Strokes leave most pixels transparent, so the drawable never reports itself opaque.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
    }
    /**
     * Exact, case-sensitive match on the five section names.
     */
    static boolean known(String section) { return "Library".equals(section) || "Playback".equals(section) || "Account".equals(section) || "App".equals(section) || "Advanced".equals(section); }
    static void dialog(Dialog dialog) {}
    static void section(Activity activity, String title, LinearLayout layout) {
        MemberPolish176.section(activity, title, layout);
    }
    static Drawable control(Context context) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = StudioShell.box(context, 0xff292c32, 8);
        StudioShell.d(context, 2.0f);
        // StateListDrawable uses the first matching state set, so disabled overrides focus, focus
        // beats pressed and selected, and the empty set is the fallback.
        states.addState(new int[]{-android.R.attr.state_enabled}, StudioShell.box(context, 0xff151619, 8));
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, StudioShell.box(context, 0xff303339, 8));
        states.addState(new int[]{android.R.attr.state_selected}, StudioShell.box(context, 0xff282b30, 8));
        states.addState(new int[]{}, StudioShell.box(context, 0xff1b1d21, 8));
        return states;
    }
}
