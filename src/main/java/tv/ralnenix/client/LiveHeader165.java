/*
 * Builds a header block at the top of an activity's live area, reading the activity's private
 * fields by reflection. apply finds the existing find-channel and filter buttons, plus an optional
 * catch-up button somewhere under the content layout. It detaches them from their current parents,
 * drops filler text views, and re-adds the buttons with uniform styling and focus links inside a
 * new block tagged so a repeat call returns early. In television UI mode the block is a horizontal
 * row with a stretching category label; otherwise the label sits above a full-width button row.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

public final class LiveHeader165 {
    /**
     * Counter for view ids given to buttons that have none, so the setNextFocus links built in
     * apply have real ids to point at.
     */
    private static final AtomicInteger ids = new AtomicInteger(0x00ED0000);
    /**
     * getDeclaredField searches only the activity's own runtime class, not its superclasses, so a
     * field declared higher up throws and ends up in apply's catch.
     */
    private static Object get(Activity x, String n) throws Exception {
        Field f = x.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(x);
    }
    /**
     * Converts dp to pixels using the display density, e.g. 46 dp at density 2.0 gives 92 px.
     */
    private static int dp(Context c, int d) {
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }
    /**
     * A view that still has a parent makes addView throw, so buttons are detached before being
     * re-added; null is accepted so an absent catch-up button passes through.
     */
    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }
    /**
     * Rounded rectangle with 9 dp corners; a 2 dp outline is drawn only when line is nonzero.
     */
    private static GradientDrawable shape(Context c, int fill, int line) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 9));
        if (line != 0) d.setStroke(dp(c, 2), line);
        return d;
    }
    /**
     * Resets text, size, padding and minimums so every header button looks the same whatever it
     * looked like before, and gives it a focus-aware background.
     */
    private static void style(Button b, String label) {
        Context c = b.getContext();
        b.setText(label);
        b.setContentDescription(label);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(0xFFF5F3F8);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setIncludeFontPadding(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(dp(c, 46));
        b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        b.setCompoundDrawables(null, null, null, null);
        b.setVisibility(View.VISIBLE);
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        // Only buttons without an id get a fresh one, so existing ids that other code may look up
        // are kept.
        if (b.getId() <= 0) b.setId(ids.getAndIncrement());
        StateListDrawable st = new StateListDrawable();
        st.addState(new int[] { android.R.attr.state_focused }, shape(c, 0xFF30343C, 0xFFE5DCEC));
        st.addState(new int[] { android.R.attr.state_pressed }, shape(c, 0xFF30343C, 0xFFE5DCEC));
        st.addState(new int[] { android.R.attr.state_selected }, shape(c, 0xFF30343C, 0));
        // StateListDrawable uses the first matching entry, so focused and pressed come first and
        // this empty state set, which matches everything, must stay last as the default.
        st.addState(new int[] {}, shape(c, 0xFF292D35, 0));
        b.setBackground(st);
    }
    /**
     * Depth-first search for the first Button whose text exactly equals one of the two catch-up
     * labels; returns null when none is found.
     */
    private static Button replay(View v) {
        if (v instanceof Button) {
            Button b = (Button) v;
            String s = b.getText().toString();
            if (s.equals("Watch from start & Catch up") || s.equals("Catch-up")) return b;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = replay(g.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
    public static void apply(Activity x) {
        try {
            LinearLayout area = (LinearLayout) get(x, "liveArea141");
            LinearLayout content = (LinearLayout) get(x, "content");
            // The tag check makes apply idempotent: once the header exists, later calls leave the
            // layout alone.
            if (area == null || content == null
                || area.findViewWithTag("live-header165") != null) return;
            Button find = (Button) area.findViewWithTag("tv-find-channel");
            Button filter = (Button) get(x, "liveFilter141");
            // Find and filter are required, while catch-up is optional and only changes how many
            // buttons are laid out.
            if (find == null || filter == null) return;
            Button catchUp = replay(content);
            // The find button's old parent is remembered before detaching, so that an intermediate
            // row sitting directly in the live area, and now missing its buttons, can be removed.
            ViewGroup oldRow = find.getParent() instanceof ViewGroup
                ? (ViewGroup) find.getParent() : null;
            detach(find);
            detach(filter);
            detach(catchUp);
            if (oldRow != null && oldRow != area && oldRow.getParent() == area)
                area.removeView(oldRow);

            // Drop plain text children that hold only whitespace, dots or bullets.
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                // Walking from the last child keeps the indexes still to be visited valid after
                // removeViewAt. Buttons extend TextView and are skipped explicitly, and an empty
                // text also matches because the pattern allows zero characters.
                View child = content.getChildAt(i);
                if (!(child instanceof TextView) || child instanceof Button) continue;
                String text = ((TextView) child).getText().toString();
                if (text.matches("[\\s.·•]*")) content.removeViewAt(i);
            }

            // Despite the name, this is true only in television UI mode, and it decides between
            // the horizontal and vertical layouts below.
            boolean tablet = (x.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
            LinearLayout block = new LinearLayout(x);
            block.setTag("live-header165");
            block.setOrientation(tablet
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            block.setGravity(Gravity.CENTER_VERTICAL);
            block.setPadding(0, dp(x, 6), 0, dp(x, 12));

            TextView category = new TextView(x);
            // With no liveGroup value the label falls back to "All channels".
            Object g = get(x, "liveGroup");
            category.setText(g == null ? "All channels" : g.toString());
            category.setTextColor(0xFFBDB6C7);
            category.setTextSize(14);
            category.setSingleLine(true);
            category.setEllipsize(TextUtils.TruncateAt.END);
            category.setPadding(0, 0, dp(x, 12), tablet ? 0 : dp(x, 10));
            category.setFocusable(false);
            // On television the label takes width 0 with weight 1, filling the space left of the
            // buttons; elsewhere it spans the full width above them.
            block.addView(category, new LinearLayout.LayoutParams(
                tablet ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, tablet ? 1 : 0));

            LinearLayout actions = new LinearLayout(x);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            block.addView(actions, new LinearLayout.LayoutParams(
                tablet ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : ViewGroup.LayoutParams.MATCH_PARENT,
                dp(x, 46)));
            // Labels are matched by index, so "Catch-up" is applied only when the third button
            // exists.
            Button[] buttons = catchUp == null
                ? new Button[] { find, filter }
                : new Button[] { find, filter, catchUp };
            String[] labels = { "Find channel", "Filter", "Catch-up" };
            ListView list = (ListView) get(x, "liveList");
            for (int i = 0; i < buttons.length; i++) {
                Button b = buttons[i];
                style(b, labels[i]);
                // Television uses fixed widths, 136 dp for find and 110 dp for the others.
                // Elsewhere the widths come from weights 1.35 : 1 : 1, so with three buttons find
                // gets 1.35 / 3.35, about 40% of the row after margins.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    tablet ? dp(x, i == 0 ? 136 : 110) : 0,
                    dp(x, 46), tablet ? 0 : (i == 0 ? 1.35f : 1));
                p.leftMargin = i == 0 ? 0 : dp(x, 10);
                actions.addView(b, p);
                // Pressing down from any header button moves focus into the channel list.
                if (list != null) b.setNextFocusDownId(list.getId());
                if (i > 0) {
                    // Neighbours are linked both ways, e.g. filter's left target is find and
                    // find's right target is filter.
                    b.setNextFocusLeftId(buttons[i - 1].getId());
                    buttons[i - 1].setNextFocusRightId(b.getId());
                }
            }
            // Pressing up from the list returns focus to the find button.
            if (list != null) list.setNextFocusUpId(find.getId());
            // Insert the header at the top of the live area.
            area.addView(block, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            // Failures such as a missing field or a failed cast are logged by class name only, and
            // apply returns normally.
            Log.w("RivalTV", "Live header: " + e.getClass().getSimpleName());
        }
    }
}
