/*
 * Restyles parts of an activity's screen by reading its private fields through reflection, and can
 * be called repeatedly because most setters run only when the current value differs. apply reads
 * the activity's "page" field. On the Library page it finds the catalogue view inside "content",
 * gives its pager label a dot indicator and a focus background, and, off television, resizes the
 * cards in horizontal rails. On the Movies, Series or Cinema pages it wraps the panel's status
 * text in a row with a spinner and a Retry button, built once and cached in the status view's tag,
 * and on later calls it syncs their visibility and focus links.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import tv.ralnenix.client.NativeFinish215;

public final class UsabilityPolish {
    // View tag key caching the pager state and the feedback row holder.
    private static final int TAG_KEY = 2131721809;

    /**
     * True once pager() has stored its background drawable on the view under this tag, so callers
     * can tell an already processed pager label.
     */
    public static boolean featurePager(View view) {
        return view instanceof TextView && view.getTag(2131721810) instanceof Drawable;
    }

    /**
     * Any reflection failure, such as a missing field, a wrong cast or a null "content", is
     * swallowed here and leaves the screen unchanged. A null page becomes "null" through
     * String.valueOf and matches no branch.
     */
    public static void apply(final Activity activity) {
        try {
            Object page = getField(activity, "page");
            if (String.valueOf(page).equals("Library")) {
                View home = home((View) getField(activity, "content"));
                if (home != null) {
                    pager(home);
                    if (!isTelevision(activity)) {
                        rails(home);
                    }
                }
                return;
            }
            if (String.valueOf(page).equals("Movies") || String.valueOf(page).equals("Series") || String.valueOf(page).equals("Cinema")) {
                Object panel = getField(activity, "cinemaPanel");
                if (panel != null) feedback(panel);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Depth-first search by exact runtime class name that returns the first match in child order.
     * It does not descend into adapter-backed lists or web views.
     */
    private static View home(View view) {
        if (view.getClass().getName().equals("tv.ralnenix.client.online.HomeCatalogue")) return view;
        if (view instanceof AdapterView || view instanceof WebView || !(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View found = home(group.getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the catalogue's "pager", "featured" and "position" fields, and throws if any is
     * missing or null. The caller swallows that.
     */
    private static void pager(View home) throws Exception {
        TextView pager = (TextView) getField(home, "pager");
        List<?> featured = (List<?>) getField(home, "featured");
        int position = ((Number) getField(home, "position")).intValue();
        int count = featured.size();
        Context context = home.getContext();
        // The key caches what was last drawn. For example 5 featured titles at position 2 give
        // "5:2", and only a change rebuilds the dots and the description "Featured title 3 of 5".
        String key = count + ":" + position;
        if (!key.equals(pager.getTag(TAG_KEY))) {
            pager.setTag(TAG_KEY, key);
            pager.setCompoundDrawablesWithIntrinsicBounds(new Dots(context, count, position), null, null, null);
            pager.setContentDescription("Featured title " + (position + 1) + " of " + count + ". Next featured title");
        }
        // The focus drawable is created once and kept in the tag, so the identity check below can
        // tell whether something else has replaced the background since.
        if (pager.getTag(2131721810) == null) {
            pager.setTag(2131721810, focus(context));
            pager.setGravity(Gravity.CENTER);
        }
        if (pager.getBackground() != pager.getTag(2131721810)) {
            // The tint is cleared so any tint already on the view does not recolor the state
            // drawable.
            pager.setBackgroundTintList(null);
            pager.setBackground((Drawable) pager.getTag(2131721810));
        }
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // The width grows with the dots but is never below 64 dp. For example 5 dots give 16 + 40
        // = 56, raised to 64 dp, while 8 dots give 80 dp. At density 2 that is 160 px.
        int width = dpToPx(context, Math.max(64, 16 + PolishRules.dotCount(count) * 8));
        int height = dpToPx(context, 44);
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            pager.setLayoutParams(params);
        }
    }

    /**
     * Views for which NativeFinish215.owns returns true are skipped together with their whole
     * subtree.
     */
    private static void rails(View view) {
        if (NativeFinish215.owns(view)) return;
        if (view instanceof HorizontalScrollView) {
            HorizontalScrollView scroll = (HorizontalScrollView) view;
            int width = scroll.getWidth();
            // Before layout the width is 0, so nothing is changed and a later call must apply the
            // sizes.
            if (width <= 0) return;
            Context context = view.getContext();
            int side = dpToPx(context, 16);
            int gap = dpToPx(context, 12);
            // The card width comes from PolishRules using the measured scroll width, the 16 dp
            // side padding, the 12 dp gap and the density.
            int cardWidth = PolishRules.cardWidth(width, side, gap, context.getResources().getDisplayMetrics().density);
            if (scroll.getPaddingLeft() != side || scroll.getPaddingRight() != side) {
                scroll.setPadding(side, scroll.getPaddingTop(), side, scroll.getPaddingBottom());
            }
            // Only a scroll view holding exactly one LinearLayout row is resized. Other shapes
            // keep their padding change but nothing else.
            if (scroll.getChildCount() != 1 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout row = (LinearLayout) scroll.getChildAt(0);
            for (int index = 0; index < row.getChildCount(); index++) {
                View card = row.getChildAt(index);
                CharSequence description = card.getContentDescription();
                // Cards are recognised by being a LinearLayout whose content description ends in
                // ". View details". Other children are left alone.
                if (!(card instanceof LinearLayout) || description == null || !description.toString().endsWith(". View details")) continue;
                LinearLayout details = (LinearLayout) card;
                ViewGroup.LayoutParams params = details.getLayoutParams();
                if (params.width != cardWidth) {
                    params.width = cardWidth;
                    details.setLayoutParams(params);
                }
                // The margin is checked separately because the width may already be correct while
                // the gap is not.
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
                    if (margin.rightMargin != gap) {
                        margin.rightMargin = gap;
                        details.setLayoutParams(margin);
                    }
                }
                if (details.getChildCount() <= 0 || !(details.getChildAt(0) instanceof FrameLayout)) continue;
                View poster = details.getChildAt(0);
                ViewGroup.LayoutParams posterParams = poster.getLayoutParams();
                // Posters keep a 2:3 shape. For example a 200 px card gives a 300 px poster.
                int posterHeight = Math.round(cardWidth * 1.5f);
                if (posterParams.height != posterHeight) {
                    posterParams.height = posterHeight;
                    poster.setLayoutParams(posterParams);
                }
            }
            return;
        }
        if (view instanceof AdapterView || view instanceof WebView || !(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) rails(group.getChildAt(index));
    }

    /**
     * The Feedback row is built on the first call whose status view sits in a LinearLayout. Until
     * then the method returns without changes and tries again on the next call.
     */
    private static void feedback(Object panel) throws Exception {
        final TextView status = (TextView) getField(panel, "status");
        Feedback feedback = (Feedback) status.getTag(TAG_KEY);
        if (feedback == null) {
            if (!(status.getParent() instanceof LinearLayout)) return;
            feedback = new Feedback(panel, status);
            status.setTag(TAG_KEY, feedback);
        }
        boolean busy = Boolean.TRUE.equals(getField(panel, "busy"));
        boolean failed = PolishRules.failed(status.getText().toString(), busy);
        // If Retry holds focus but is about to be hidden, focus moves to search, or to the grid
        // when search refuses, so it does not stay on a gone view.
        if (feedback.retry.hasFocus() && !failed) {
            if (!feedback.search.requestFocus()) feedback.grid.requestFocus();
        }
        int progress = busy ? View.VISIBLE : View.GONE;
        int retry = failed ? View.VISIBLE : View.GONE;
        if (feedback.progress.getVisibility() != progress) feedback.progress.setVisibility(progress);
        if (feedback.retry.getVisibility() != retry) feedback.retry.setVisibility(retry);
        // The row is hidden only when the status text is gone and there is neither loading nor an
        // error to show.
        int row = status.getVisibility() == View.GONE && !busy && !failed ? View.GONE : View.VISIBLE;
        if (feedback.row.getVisibility() != row) feedback.row.setVisibility(row);
        if (isTelevision(status.getContext())) {
            // On television, pressing up from the grid reaches Retry while an error is shown.
            // Otherwise it goes back to the grid's original up target.
            int up = failed ? feedback.retry.getId() : feedback.up;
            if (feedback.grid.getNextFocusUpId() != up) feedback.grid.setNextFocusUpId(up);
        }
    }

    private static boolean isTelevision(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object getField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Generated ids are needed so the views can be named in next-focus links.
     */
    private static void ensureViewId(View view) {
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
    }

    /**
     * Builds a state list with a rounded dark fill when focused, a flat fill when pressed and a
     * transparent default. The first matching state wins, so focused takes precedence over
     * pressed.
     */
    private static Drawable focus(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xff252525);
        focused.setCornerRadius(dpToPx(context, 5));
        dpToPx(context, 2);
        drawable.addState(new int[] { android.R.attr.state_focused }, focused);
        drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff303030));
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    /**
     * Draws a row of dots centred in its bounds and enlarges the one matching the selected title.
     * The dot count and first index come from PolishRules, so only a window of the titles may be
     * shown.
     */
    private static final class Dots extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int count;
        final int start;
        final int position;
        final float density;

        Dots(Context context, int featured, int selected) {
            count = PolishRules.dotCount(featured);
            start = PolishRules.dotStart(featured, selected);
            position = selected;
            density = context.getResources().getDisplayMetrics().density;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Dots sit 8 dp apart and centred. For example 3 dots sit at -8, 0 and +8 dp from the
            // centre.
            float first = bounds.exactCenterX() - ((count - 1) * 4f * density);
            for (int index = 0; index < count; index++) {
                // The highlighted dot is the one whose absolute index, start plus offset, equals
                // the selected position. If the position lies outside the window, no dot is
                // highlighted.
                boolean active = start + index == position;
                paint.setColor(active ? 0xffeeeeee : 0xff777777);
                canvas.drawCircle(first + index * 8f * density, bounds.exactCenterY(), (active ? 2f : 1.5f) * density, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // Allows 8 dp per dot plus 8 dp of slack. For example 5 dots need 48 dp.
            return Math.round(density * (8f * count + 8f));
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(density * 24f);
        }
    }

    /**
     * Holds the panel views and the added row for one status view. It is cached in the status
     * view's tag so the row is built only once.
     */
    static final class Feedback {
        final GridView grid;
        final EditText search;
        final LinearLayout row;
        final ProgressBar progress;
        final Button retry;
        final int up;

        Feedback(final Object panel, final TextView status) throws Exception {
            Context context = status.getContext();
            grid = (GridView) getField(panel, "grid");
            search = (EditText) getField(panel, "search");
            ensureViewId(grid);
            ensureViewId(search);
            // Saved before any changes so feedback() can restore the grid's original up target
            // when there is no error.
            up = grid.getNextFocusUpId();
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dpToPx(context, 6), 0, dpToPx(context, 6));
            progress = new ProgressBar(context);
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xffb8b8b8));
            progress.setFocusable(false);
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 24));
            progressParams.rightMargin = dpToPx(context, 10);
            row.addView(progress, progressParams);
            retry = new Button(context);
            retry.setText("Retry");
            retry.setContentDescription("Retry loading titles");
            retry.setAllCaps(false);
            retry.setTextSize(14f);
            retry.setTextColor(0xffeeeeee);
            retry.setMinWidth(0);
            retry.setMinimumWidth(0);
            retry.setMinimumHeight(dpToPx(context, 48));
            retry.setBackground(focus(context));
            ensureViewId(retry);
            retry.setNextFocusDownId(grid.getId());
            retry.setNextFocusUpId(search.getId());
            // Retry calls the panel's private load() only while its root is attached and the panel
            // is neither destroyed nor busy. Any reflection failure shows a short toast instead.
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    try {
                        View root = (View) getField(panel, "root");
                        if (!root.isAttachedToWindow() || Boolean.TRUE.equals(getField(panel, "destroyed")) || Boolean.TRUE.equals(getField(panel, "busy"))) return;
                        Method load = panel.getClass().getDeclaredMethod("load");
                        load.setAccessible(true);
                        load.invoke(panel);
                    } catch (Exception failure) {
                        Toast.makeText(button.getContext(), "Unable to retry right now.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The status view is moved into the new row, and the row takes its old index and
            // layout params, so the surrounding layout keeps its place.
            ViewGroup parent = (ViewGroup) status.getParent();
            int index = parent.indexOfChild(status);
            ViewGroup.LayoutParams params = status.getLayoutParams();
            parent.removeView(status);
            // Zero width with weight 1 lets the status text fill the space left beside the fixed
            // 76 by 48 dp Retry button.
            row.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(retry, new LinearLayout.LayoutParams(dpToPx(context, 76), dpToPx(context, 48)));
            parent.addView(row, index, params);
            // A polite live region makes accessibility services announce changes to the status
            // text.
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
    }
}
