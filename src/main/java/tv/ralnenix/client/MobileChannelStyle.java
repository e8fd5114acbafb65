/*
 * Styles channel list rows on non-television screens and leaves television rows untouched. Each
 * row gets one quality Badge, a tagged TextView added on first use and found again by its tag; the
 * badge also caches the parsed channel label and the row's background drawables. pending styles a
 * row as a plain channel entry with the badge hidden. apply parses the value through
 * ChannelLabels, splits rows into section headings and channel entries, and gives entries a sized
 * tile showing drawn initials when no background is given. Most setters are skipped when the
 * current value already matches, so repeated calls change little.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Pattern;

public final class MobileChannelStyle {
    private static final String TAG = "rival-channel-quality";
    private static final Pattern INITIALS = Pattern.compile("[^\\p{L}\\p{N}]");
    private static final Typeface FACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Besides showing the quality text, the badge caches the label, quality and heading flag
     * parsed from raw, plus a row, header and tile drawable made once per badge and reused, so the
     * identity checks in base and apply match.
     */
    private static final class Badge extends TextView {
        String label;
        String quality;
        String raw;
        boolean heading;
        final Drawable row;
        final Drawable header;
        final Drawable tile;
        Badge(Context context) {
            super(context);
            setTag(TAG);
            setSingleLine(true);
            setTextSize(10f);
            setTextColor(0xFFD7D9DD);
            setGravity(Gravity.CENTER);
            setPadding(dp(context, 7), dp(context, 3), dp(context, 7), dp(context, 3));
            setBackground(surface(0xFF292B30, dp(context, 4)));
            // Channel rows change surface when pressed or focused; the empty state set is the
            // fallback and has to come last, because StateListDrawable uses the first state that
            // matches.
            StateListDrawable selected = new StateListDrawable();
            selected.addState(new int[]{android.R.attr.state_pressed}, surface(0xFF292B31, dp(context, 8)));
            selected.addState(new int[]{android.R.attr.state_focused}, surface(0xFF292B31, dp(context, 8)));
            selected.addState(new int[]{}, surface(0xFF191A1E, dp(context, 8)));
            row = selected;
            header = new ColorDrawable(0x00000000);
            tile = surface(0xFF24262B, dp(context, 6));
        }
    }
    /**
     * Placeholder tile image that draws up to two letters or digits of the label.
     */
    private static final class Initials extends Drawable {
        final String label;
        final String text;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Initials(String label) {
            this.label = label;
            String source = INITIALS.matcher(label).replaceAll("");
            // Characters other than letters and digits are removed first; e.g. "News 24" becomes
            // "News24" and is drawn as "NE", while a label with no letters or digits gives "TV".
            text = source.isEmpty() ? "TV" : source.substring(0, Math.min(2, source.length())).toUpperCase(Locale.US);
            paint.setTypeface(FACE);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setColor(0xFFB7BAC2);
            // Text size is 32% of the bounds height, e.g. 32px in a 100px tile; subtracting the
            // mean of ascent and descent moves the baseline so the glyphs sit centered vertically.
            paint.setTextSize(bounds.height() * 0.32f);
            float y = bounds.exactCenterY() - ((paint.ascent() + paint.descent()) / 2f);
            canvas.drawText(text, bounds.exactCenterX(), y, paint);
        }
        public void setAlpha(int value) { paint.setAlpha(value); }
        public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); }
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    /**
     * Only the configuration's UI mode is checked, so any mode other than television counts as
     * mobile.
     */
    private static boolean mobile(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
    }
    private static GradientDrawable surface(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
    private static Badge badge(LinearLayout row) {
        // findViewWithTag also matches the row itself and any descendant; a match that isn't a
        // Badge is ignored, and a new badge is appended with a 10dp left margin.
        View existing = row.findViewWithTag(TAG);
        if (existing instanceof Badge) return (Badge) existing;
        Context context = row.getContext();
        Badge badge = new Badge(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(context, 10);
        row.addView(badge, params);
        return badge;
    }
    private static void base(LinearLayout row, TextView title, Badge badge, boolean heading) {
        Context context = row.getContext();
        row.setMinimumHeight(dp(context, heading ? 36 : 64));
        row.setPadding(dp(context, 12), dp(context, heading ? 8 : 10), dp(context, 12), dp(context, heading ? 8 : 10));
        ViewGroup.LayoutParams layout = row.getLayoutParams();
        // A fixed height is replaced with wrap-content, so the minimum height and padding set
        // above decide the row size.
        if (layout != null && layout.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            row.setLayoutParams(layout);
        }
        // Comparing by identity with the badge's cached drawables avoids setting the background
        // again on every call.
        Drawable target = heading ? badge.header : badge.row;
        if (row.getBackground() != target) {
            row.setBackground(target);
        }
        title.setTextSize(heading ? 12f : 15f);
        title.setTextColor(heading ? 0xFFA4A7AE : 0xFFEEEEEF);
        title.setMaxLines(2);
        if (title.getTypeface() != FACE) title.setTypeface(FACE);
    }
    /**
     * Always styles the row as a regular channel entry, never as a heading, with the badge hidden.
     */
    public static void pending(LinearLayout row, TextView title) {
        if (!mobile(row.getContext())) return;
        Badge badge = badge(row);
        badge.setVisibility(View.GONE);
        base(row, title, badge, false);
    }
    public static void apply(LinearLayout row, TextView title, TextView subtitle, ImageView tile, String value, String background) {
        Context context = row.getContext();
        if (!mobile(context)) return;
        Badge badge = badge(row);
        // Reparses only on first use (label still null) or when the raw value differs, comparing
        // null-safely, so the three ChannelLabels calls run once per distinct value.
        if (badge.label == null || (value == null ? badge.raw != null : !value.equals(badge.raw))) {
            badge.raw = value;
            badge.heading = ChannelLabels.section(value);
            badge.label = ChannelLabels.title(value);
            badge.quality = ChannelLabels.quality(value);
        }
        if (!badge.quality.contentEquals(badge.getText())) badge.setText(badge.quality);
        // Headings never show the badge, and neither do entries with an empty quality.
        badge.setVisibility(badge.quality.isEmpty() || badge.heading ? View.GONE : View.VISIBLE);
        base(row, title, badge, badge.heading);
        if (!badge.label.contentEquals(title.getText())) title.setText(badge.label);
        // Headings hide the tile and subtitle and stop here; entries set both visible again, since
        // a row styled as a heading earlier would otherwise keep them hidden.
        if (badge.heading) {
            tile.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            return;
        }
        tile.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);
        // The cast needs the tile to sit in a LinearLayout; layout params of any other parent type
        // throw ClassCastException.
        LinearLayout.LayoutParams image = (LinearLayout.LayoutParams) tile.getLayoutParams();
        int size = dp(context, 42);
        int margin = dp(context, 12);
        if (image.width != size || image.height != size || image.rightMargin != margin) {
            image.width = size;
            image.height = size;
            image.rightMargin = margin;
            tile.setLayoutParams(image);
        }
        tile.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        if (tile.getBackground() != badge.tile) tile.setBackground(badge.tile);
        boolean empty = background == null || background.trim().isEmpty();
        // With a null or blank background, a new Initials is set unless the tile already shows
        // initials for this same label; a non-blank background leaves the current image as it is.
        if (empty && !(tile.getDrawable() instanceof Initials && ((Initials) tile.getDrawable()).label.equals(badge.label))) {
            tile.setImageDrawable(new Initials(badge.label));
        }
        subtitle.setTextSize(11f);
        subtitle.setTextColor(0xFFA4A7AE);
    }
}
