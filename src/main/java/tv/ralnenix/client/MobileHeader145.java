/*
 * Rebuilds a phone layout's top area into one row. install reads private fields of the activity by
 * reflection and finds the header row and the navigation scroll view, which must sit at positions
 * 0 and 1 of the root. It then replaces both with a single horizontal row that holds the header's
 * image, the scrolling tabs and a new drawn cog button. The cog forwards its clicks to a Button
 * taken from the old header, so the settings action keeps working after that header leaves the
 * layout. Each shape check runs before any view is moved, so a layout that does not match is
 * returned untouched.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/**
 * Merges the mobile header's icon and Settings button with the navigation
 * tabs into a single row, reusing the existing icon and tabs.
 */
public final class MobileHeader145 {
    /**
     * Looks only at fields declared on the owner's exact runtime class, not its superclasses, and
     * skips access checks. A missing field throws, and install's catch turns that into doing
     * nothing.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Converts density-independent units to pixels with rounding; at density 2.75, 56 becomes 154.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics()
            .density);
    }

    /**
     * Depth-first search that returns the first ImageView in child order, or null when the tree
     * holds none.
     */
    private static ImageView logo(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ImageView result = logo(group.getChildAt(index));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Each of the pressed and focused states gets its own rounded dark fill. The empty state set
     * is added last because StateListDrawable picks the first matching entry, and an empty set
     * matches every state.
     */
    private static android.graphics.drawable.Drawable background(Context con) {
        StateListDrawable states = new StateListDrawable();
        int[] focused = {
            android.R.attr.state_pressed,
            android.R.attr.state_focused
        };
        for (int index = 0; index < 2; index++) {
            int[] state = { focused[index] };
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(0xff1d2026);
            fill.setCornerRadius(dp(con, 12));
            states.addState(state, fill);
        }
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    public static void install(Activity activity, LinearLayout root) {
        try {
            // On television layouts nothing changes. If the field is null, the unboxing throws and
            // the catch absorbs it.
            if ((Boolean) field(activity, "television")) return;
            HorizontalScrollView scroll =
                (HorizontalScrollView) field(activity, "navigationScroll");
            LinearLayout rail = (LinearLayout) field(activity, "rail");
            // The header must be child 0 and the tabs child 1 of this root; any other arrangement
            // leaves the screen as it is.
            if (scroll == null || scroll.getParent() != root
                || root.getChildCount() < 2 || root.getChildAt(1) != scroll) {
                return;
            }
            View first = root.getChildAt(0);
            if (!(first instanceof LinearLayout)) return;
            LinearLayout header = (LinearLayout) first;
            ImageView icon = logo(header);
            Button settings = null;
            // Keeps the last Button among the header's direct children, not the first, and ignores
            // nested ones.
            for (int index = 0; index < header.getChildCount(); index++) {
                if (header.getChildAt(index) instanceof Button) {
                    settings = (Button) header.getChildAt(index);
                }
            }
            if (icon == null || settings == null) return;
            final Button target = settings;
            // Row height starts at 56dp and rises to the tallest explicit tab height. match_parent
            // and wrap_content are negative values, so they never raise it.
            int height = dp(activity, 56);
            for (int index = 0; index < rail.getChildCount(); index++) {
                android.view.ViewGroup.LayoutParams child =
                    rail.getChildAt(index).getLayoutParams();
                if (child != null && child.height > height) {
                    height = child.height;
                }
            }
            LinearLayout merged = new LinearLayout(activity);
            merged.setOrientation(LinearLayout.HORIZONTAL);
            merged.setGravity(Gravity.CENTER_VERTICAL);
            merged.setTag("rival-mobile-header145");
            FrameLayout brand = new FrameLayout(activity);
            brand.setContentDescription("RivalTV");
            brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            FrameLayout.LayoutParams icon_layout =
                new FrameLayout.LayoutParams(dp(activity, 40), dp(activity, 40),
                    Gravity.CENTER);
            ImageButton cog = new ImageButton(activity);
            cog.setImageDrawable(new Cog(dp(activity, 20)));
            cog.setBackgroundDrawable(background(activity));
            cog.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = dp(activity, 14);
            cog.setPadding(pad, pad, pad, pad);
            cog.setContentDescription("Settings");
            cog.setFocusable(true);
            // The original settings button is detached below, but performClick still runs its
            // listener, so the cog reuses its action.
            cog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    target.performClick();
                }
            });
            ((ViewGroup) icon.getParent()).removeView(icon);
            brand.addView(icon, icon_layout);
            root.removeView(scroll);
            root.removeView(header);
            merged.addView(brand, new LinearLayout.LayoutParams(dp(activity, 40),
                height));
            // Zero width with weight 1 gives the tabs all the width left after the 40dp brand, the
            // 48dp cog and 4dp margins on each side.
            LinearLayout.LayoutParams tabs = new LinearLayout.LayoutParams(
                0, height, 1);
            tabs.leftMargin = dp(activity, 4);
            tabs.rightMargin = dp(activity, 4);
            merged.addView(scroll, tabs);
            merged.addView(cog, new LinearLayout.LayoutParams(dp(activity, 48),
                height));
            // Tab minimum width follows the user's font size but never shrinks below scale 1. At
            // font scale 1.3 it is 76 × 1.3 = 98.8dp before rounding.
            float font_scale = Math.max(1f,
                activity.getResources().getConfiguration().fontScale);
            for (int index = 0; index < rail.getChildCount(); index++) {
                View child = rail.getChildAt(index);
                if (child instanceof Button) {
                    Button tab = (Button) child;
                    // TextView's setMinWidth and View's setMinimumWidth are separate minimums, so
                    // both are set.
                    tab.setMinWidth(dp(activity, 76 * font_scale));
                    tab.setMinimumWidth(dp(activity, 76 * font_scale));
                    tab.setPadding(dp(activity, 14), tab.getPaddingTop(),
                        dp(activity, 14), tab.getPaddingBottom());
                }
            }
            LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, height);
            layout.bottomMargin = dp(activity, 8);
            // Index 0 puts the merged row where the header was; -1 is match_parent, and the 8dp
            // bottom margin separates it from the content below.
            root.addView(merged, 0, layout);
        } catch (Exception error) {
            // Preserve the already usable title and navigation rows.
        }
    }

    /**
     * Gear icon built once as a path in a 24-unit box and scaled to the shorter side of its
     * bounds; its intrinsic size is the pixel count given.
     */
    public static final class Cog extends Drawable {
        private final int pixels;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        public Cog(int pixels) {
            this.pixels = pixels;
            paint.setColor(0xfff1f1f3);
            path.setFillType(Path.FillType.EVEN_ODD);
            // Places 64 points around centre 12,12, starting at -90° so point 0 is at the top. In
            // each group of 8, points 2 to 5 sit on radius 10.5 and the rest on 8.2, which forms 8
            // teeth.
            for (int tooth = 0; tooth < 64; tooth++) {
                double angle = (tooth * 360.0 / 64 - 90) * Math.PI / 180;
                float radius = tooth % 8 < 2 || tooth % 8 > 5 ? 8.2f : 10.5f;
                float x = 12 + (float) Math.cos(angle) * radius;
                float y = 12 + (float) Math.sin(angle) * radius;
                if (tooth == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            // With the even-odd fill rule, this inner circle is cut out as a hole.
            path.addCircle(12, 12, 3.5f, Path.Direction.CW);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int count = canvas.save();
            float size = Math.min(bounds.width(), bounds.height());
            // For 20-pixel bounds the scale is 20/24 ≈ 0.83; the translate centres the square on
            // the bounds before scaling.
            float scale = size / 24f;
            canvas.translate(bounds.centerX() - size / 2,
                bounds.centerY() - size / 2);
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(count);
        }

        @Override public int getIntrinsicWidth() { return pixels; }
        @Override public int getIntrinsicHeight() { return pixels; }
        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
        @Override public void setColorFilter(ColorFilter f) {
            paint.setColorFilter(f);
            invalidateSelf();
        }
        /**
         * Anti-aliased edges and the centre hole leave partly transparent pixels.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
