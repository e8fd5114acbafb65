/*
 * Restyles the More menu on phones as a bottom sheet: window dims and recolours the dialog's
 * window, and apply reworks the row list in place. Both mark their target with a view tag first,
 * so each window and each list is styled once however often they are called. apply sorts each
 * child by type and tag into menu rows, a header and a drag handle, hides the Settings row, and
 * gives menu rows a drawn chevron and a state-aware RowSurface background. Icon and RowSurface are
 * Drawables that paint their shapes with one Paint each.
 */
package tv.ralnenix.premium;

import tv.ralnenix.client.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MoreMenuPolish {

    private static final int KEY = R.id.details_overview;

    private static int dpToPx(final Context context, final int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static boolean isTvMode(final Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Styles the showing dialog's real Window (dim / scrim / nav bar), once per
     * window.
     */
    public static void window(final Activity host) {
        if (isTvMode(host))
            return;

        // The dialog is found through a tag on the activity's decor view; nothing happens unless
        // it is a Dialog that is showing and has a window.
        final Object owner = host.getWindow().getDecorView().getTag(R.id.sort_dialog_settings);
        if (!(owner instanceof Dialog))
            return;
        final Dialog dialog = (Dialog) owner;
        if (!dialog.isShowing())
            return;

        final Window window = dialog.getWindow();
        if (window == null)
            return;

        // The marker goes on the dialog window's own decor view, so a new dialog window is styled
        // again while the same one is not.
        if (window.getDecorView().getTag(R.id.details_update_counter) != null)
            return;
        window.getDecorView().setTag(R.id.details_update_counter, Boolean.TRUE);

        window.setDimAmount(0.45f);
        // A fully transparent background means the window itself paints no fill behind its
        // content.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.setNavigationBarColor(0xFF0D0D0D);
    }

    public static void apply(final LinearLayout list) {
        if (isTvMode(list.getContext()))
            return;
        if (list.getTag(KEY) != null)
            return;

        final Context context = list.getContext();
        // The tag is set before any styling, so a second call on the same list returns at once.
        list.setTag(KEY, Boolean.TRUE);

        // List container: sheet surface with rounded top corners and padding.
        final int sidePad = dpToPx(context, 18);
        list.setPadding(sidePad, dpToPx(context, 14), sidePad, dpToPx(context, 18));
        final GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(0xFF181818);
        final float radius = dpToPx(context, 20);
        // Radii come in x,y pairs ordered top-left, top-right, bottom-right, bottom-left, so only
        // the two top corners are rounded, 20dp each.
        sheet.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
        list.setBackground(sheet);

        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final String tag = row.getTag() instanceof String ? (String) row.getTag() : "";
            // With showSettings passed as false, only the row tagged exactly studio-more-Settings
            // is hidden; it also loses focus and click so it cannot be reached by keys.
            if (!MoreMenuRules.visible(false, tag)) {
                row.setVisibility(View.GONE);
                row.setFocusable(false);
                row.setClickable(false);
                continue;
            }

            if (row instanceof TextView && tag.startsWith("studio-more-")) {
                final TextView text = (TextView) row;
                text.setTextSize(16);
                text.setTextColor(0xFFF0F0F0);
                text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                text.setIncludeFontPadding(false);
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
                text.setCompoundDrawablePadding(dpToPx(context, 14));
                // Glyph name from the tag suffix: Cinema gives movie, Settings settings, Search
                // search, anything else list.
                final String glyph = tag.endsWith("Cinema") ? "movie"
                        : tag.endsWith("Settings") ? "settings"
                                : tag.endsWith("Search") ? "search" : "list";

                // setCompoundDrawables uses each drawable's existing bounds; Icon sets its own to
                // a 14dp square in its constructor.
                text.setCompoundDrawables(
                        new StudioShell.Glyph(context, glyph, 0xFFF2F2F6), null, new Icon(context, "chevron", 14),
                        null);
                // Clearing the tint keeps a background tint from recolouring RowSurface's own
                // colours; the row whose tag ends in Saved gets no divider line.
                text.setBackgroundTintList(null);
                text.setBackground(new RowSurface(context, !tag.endsWith("Saved")));
                final ViewGroup.LayoutParams raw = text.getLayoutParams();
                if (raw instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raw;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                    // rowHeight returns dp, e.g. 56 at font scale 1 and 66 at scale 2, which
                    // dpToPx then converts.
                    params.height = dpToPx(context, MoreMenuRules.rowHeight(
                            context.getResources().getConfiguration().fontScale));
                    params.setMargins(0, 0, 0, 0);
                    text.setLayoutParams(params);
                }
            } else if (row instanceof TextView) {
                // Header row.
                final TextView header = (TextView) row;
                header.setTextSize(20);
                header.setTextColor(0xFFF2F2F2);
                header.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                header.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
                final ViewGroup.LayoutParams raw = header.getLayoutParams();
                if (raw instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raw;
                    params.topMargin = 0;
                    params.bottomMargin = dpToPx(context, 8);
                    header.setLayoutParams(params);
                }
            } else {
                // Sheet grabber / drag handle: a quiet centered pill.
                final ViewGroup.LayoutParams raw = row.getLayoutParams();
                if (raw instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raw;
                    params.width = dpToPx(context, 32);
                    params.height = dpToPx(context, 3);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.bottomMargin = dpToPx(context, 14);
                    row.setLayoutParams(params);
                }
                final GradientDrawable pill = new GradientDrawable();
                pill.setColor(0xFF656565);
                pill.setCornerRadius(dpToPx(context, 2));
                row.setBackground(pill);
            }
        }

    }

    /**
     * Strokes simple outline shapes in a 24-unit box scaled to its bounds; only the chevron kind
     * is created in this class, and names other than cinema, sports and chevron fall to the list
     * glyph.
     */
    private static final class Icon extends Drawable {
        private final String kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(final Context context, final String type, final int sizeDp) {
            kind = type; setBounds(0, 0, dpToPx(context, sizeDp), dpToPx(context, sizeDp));
            // Stroke width is in the 24-unit box, so it scales with the icon: a 14dp icon at
            // density 2 is 28px, scale 28/24 ≈ 1.17, so the stroke draws about 1.87px wide.
            paint.setColor(0xFFBBBBBB); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override public void draw(final Canvas canvas) {
            final int state = canvas.save(); final Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top); canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            if (kind.equals("cinema")) {
                canvas.drawRoundRect(3f, 4f, 21f, 21f, 2f, 2f, paint);
                canvas.drawLine(3f, 9f, 21f, 9f, paint); canvas.drawLine(8f, 4f, 11f, 9f, paint);
                canvas.drawLine(15f, 4f, 18f, 9f, paint);
            } else if (kind.equals("sports")) {
                canvas.drawCircle(12f, 12f, 9f, paint); final Path path = new Path();
                for (int i = 0; i < 5; i++) {
                    // Five points 72° apart, starting straight up at −π/2, form a pentagon of
                    // radius 3.5, each with a spoke out to radius 8.8 inside the circle of radius
                    // 9.
                    final double angle = -Math.PI / 2 + i * 2 * Math.PI / 5;
                    final float x = 12f + (float)Math.cos(angle) * 3.5f, y = 12f + (float)Math.sin(angle) * 3.5f;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    canvas.drawLine(x, y, 12f + (float)Math.cos(angle) * 8.8f, 12f + (float)Math.sin(angle) * 8.8f, paint);
                }
                path.close(); canvas.drawPath(path, paint);
            } else if (kind.equals("chevron")) {
                canvas.drawLine(9f, 6f, 15f, 12f, paint); canvas.drawLine(15f, 12f, 9f, 18f, paint);
            } else { // list glyph: three bullet points with lines
                for (int i = 0; i < 3; i++) { final float y = 6f + i * 6f; canvas.drawLine(8f, y, 21f, y, paint);
                canvas.drawPoint(3f, y, paint); }
            }
            canvas.restoreToCount(state);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } @Override public void setAlpha(final int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(final ColorFilter colour) { paint.setColorFilter(colour); }
    }

    /**
     * Row background that redraws on every state change: a rounded fill when pressed or focused, a
     * white outline when focused, otherwise an optional bottom divider.
     */
    private static final class RowSurface extends Drawable {
        private final float density; private final boolean divider;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RowSurface(final Context context, final boolean separator) {
            density = context.getResources().getDisplayMetrics().density; divider = separator;
        }
        @Override public boolean isStateful() { return true; }
        /**
         * Returning true after invalidateSelf tells the view the drawable changed, so the new
         * state is repainted.
         */
        @Override protected boolean onStateChange(final int[] state) { invalidateSelf(); return true; }
        @Override public void draw(final Canvas canvas) {
            final Rect bounds = getBounds(); boolean pressed = false, focused = false;
            // Scans getState for the pressed and focused attributes; either one enables the 8dp
            // rounded fill below.
            for (final int item : getState()) { pressed |= item == android.R.attr.state_pressed; focused |= item == android.R.attr.state_focused; }
            if (pressed || focused) { paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF2B2B2B); canvas.drawRoundRect(new RectF(bounds), 8f * density, 8f * density, paint); }
            if (focused) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f * density); paint.setColor(0xFFFFFFFF);
            // The outline is inset by one density unit, half its 2dp width, so the centred
            // stroke's outer edge lands on the bounds instead of being clipped.
            canvas.drawRoundRect(new RectF(bounds.left + density, bounds.top + density, bounds.right - density, bounds.bottom - density), 8f * density, 8f * density, paint); }
            if (divider && !pressed && !focused) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, 0.5f * density)); paint.setColor(0xFF2C2C2C);
            // The divider runs from 48dp in from the left to 12dp from the right, one pixel above
            // the bottom, at least 1px thick; density 3 gives 1.5px.
            canvas.drawLine(bounds.left + 48f * density, bounds.bottom - 1, bounds.right - 12f * density, bounds.bottom - 1, paint); }
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } @Override public void setAlpha(final int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(final ColorFilter colour) { paint.setColorFilter(colour); }
    }
}
