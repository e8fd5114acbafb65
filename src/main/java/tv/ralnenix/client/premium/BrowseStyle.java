/*
 * Restyles host browse screens. page walks the view tree under the activity's "content" field and
 * sets dark colours, fonts, padding and margins by view type, then passes the activity to
 * TvComfort117 and PremiumUi122. list and grid also take calls on their own, and both use one
 * shared selector drawable. category, channel and poster forward rows to the same helpers.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import tv.ralnenix.client.CategoryRemote199;
import tv.ralnenix.client.Focus135;
import tv.ralnenix.client.PremiumUi122;
import tv.ralnenix.premium.TvComfort117;

public final class BrowseStyle {

    private static int dp(Context c, int v) { return Bridge.dp(c, v); }

    /**
     * StateListDrawable uses the first listed state that matches, so an activated or pressed row
     * gets the lighter surface and any other row gets the darker default.
     */
    private static android.graphics.drawable.Drawable row(Context context) {
        android.graphics.drawable.StateListDrawable drawable = new android.graphics.drawable.StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_activated},
                SharpStyle.surface(context, 0xFF19191E, 0, 9));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                SharpStyle.surface(context, 0xFF19191E, 0, 9));
        drawable.addState(new int[]{},
                SharpStyle.surface(context, 0xFF09090B, 0, 9));
        return drawable;
    }

    /**
     * Pressed is listed first, so it takes precedence over focused and selected, which share an
     * outline without fill. The empty state set at the end is the transparent fallback.
     */
    private static Drawable selector(Context c) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                SharpStyle.surface(c, 0x242B233C, 0xFFE2DFE8, 9));
        drawable.addState(new int[]{android.R.attr.state_focused},
                SharpStyle.surface(c, 0, 0xFFE2DFE8, 9));
        drawable.addState(new int[]{android.R.attr.state_selected},
                SharpStyle.surface(c, 0, 0xFFE2DFE8, 9));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    public static void list(ListView list) {
        Context c = list.getContext();
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // A transparent divider 6 dp high leaves a gap between list items.
        list.setDividerHeight(dp(c, 6));
        list.setSelector(selector(c));
        Focus135.behind(list);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setPadding(dp(c, 3), dp(c, 4), dp(c, 3), dp(c, 24));
        // Items are clipped to the padding, and the 24 dp bottom padding keeps the last item off
        // the edge.
        list.setClipToPadding(true);
        CategoryRemote199.style(list);
    }

    public static void grid(GridView grid) {
        Context c = grid.getContext();
        grid.setHorizontalSpacing(dp(c, 16));
        grid.setVerticalSpacing(dp(c, 18));
        grid.setPadding(dp(c, 4), dp(c, 6), dp(c, 8), dp(c, 24));
        grid.setSelector(selector(c));
        Focus135.behind(grid);
        grid.setClipToPadding(true);
        PremiumUi122.grid(grid);
    }

    /**
     * If the "content" field cannot be read, the walk is skipped but both helpers still run.
     */
    public static void page(Activity activity) {
        try { walk((View) Bridge.get(activity, "content")); } catch (Exception ignored) {}
        TvComfort117.page(activity);
        PremiumUi122.page(activity);
    }

    /**
     * Depth-first walk. The ListView and GridView branches return early, so the rows inside those
     * views are not restyled by this walk.
     */
    private static void walk(View view) {
        Context c = view.getContext();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            list(list);
            ViewParent parent = list.getParent();
            // A LinearLayout parent whose first child is a Button is treated as the category
            // panel, and that button is relabelled as its heading.
            if (parent instanceof LinearLayout) {
                LinearLayout panel = (LinearLayout) parent;
                if (panel.getChildCount() > 0 && panel.getChildAt(0) instanceof Button) {
                    panel.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), 0);
                    panel.setBackground(SharpStyle.surface(c, 0xFF09090B, 0, 12));
                    Button heading = (Button) panel.getChildAt(0);
                    heading.setText("Categories");
                    heading.setTextSize(14);
                }
            }
            return;
        } else if (view instanceof GridView) {
            grid((GridView) view);
            return;
        } else if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setTextSize(15);
            input.setTextColor(0xFFF5F5F7);
            input.setHintTextColor(0xFFB6B4BD);
            input.setSingleLine(true);
            input.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
            input.setMinimumHeight(dp(c, 48));
            input.setBackground(SharpStyle.focus(c));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            SharpStyle.action(button);
            ViewGroup.LayoutParams raw = button.getLayoutParams();
            if (raw instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raw;
                // Math.max keeps larger host margins and only raises smaller ones to these
                // minimums.
                params.leftMargin = Math.max(params.leftMargin, dp(c, 6));
                params.rightMargin = Math.max(params.rightMargin, dp(c, 6));
                params.topMargin = Math.max(params.topMargin, dp(c, 4));
                params.bottomMargin = Math.max(params.bottomMargin, dp(c, 8));
                button.setLayoutParams(params);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setIncludeFontPadding(false);
            text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            String content = text.getText().toString();
            // The exact section titles get the large heading style, and all other text is coloured
            // by size.
            if ("Live TV".equals(content) || "Movies".equals(content) || "Series".equals(content)) {
                text.setTextSize(24);
                text.setTextColor(0xFFF5F5F7);
                text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                text.setPadding(text.getPaddingLeft(), dp(c, 4),
                        text.getPaddingRight(), dp(c, 10));
            } else {
                // Converts pixels to sp. Example: 44 px at scaledDensity 2.75 is 16 sp, which gets
                // bright text, while anything smaller gets the muted grey.
                float sp = text.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity;
                text.setTextColor(sp >= 16 ? 0xFFF5F5F7 : 0xFFB6B4BD);
            }
        }
        // Runs for containers that did not return above, visiting each child in order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }

    public static void category(LinearLayout row) {
        TvComfort117.category(row);
        PremiumUi122.category(row);
    }

    public static void channel(LinearLayout row, TextView number, TextView name, ImageView logo) {
        PremiumUi122.channel(row, number, name, logo);
    }

    public static void poster(LinearLayout row, TextView title, TextView meta) {
        PremiumUi122.poster(row, title, meta);
    }
}
