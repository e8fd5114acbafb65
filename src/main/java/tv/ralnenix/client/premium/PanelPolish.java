/*
 * Restyles a channel-browser panel and its list rows, fetching views by name through Bridge and
 * replacing their backgrounds, text styling and LinearLayout parameters. player works through the
 * panel, the header row and its buttons, the "now" text, the filter buttons, and then hands the
 * list to BrowseStyle. playerRow styles one list row. The styled weak map makes a row's one-time
 * setup run once per row view, while the state text colour is refreshed on every call. field
 * supplies the state-dependent background that control installs on every styled button.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.client.Modern167;

public final class PanelPolish {
    /**
     * Weak keys let row views be collected once they are discarded. The Boolean value is never
     * read; only the presence of a key matters.
     */
    private static final Map<View, Boolean> styled = new WeakHashMap<>();

    /**
     * StateListDrawable uses the first entry whose states match, so the order matters. Focused or
     * pressed draws a light stroke and selected draws no stroke (0). The empty state set goes last
     * as the fallback with the grey stroke; if it came first it would hide every other entry.
     */
    public static Drawable field(Context c) {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused},
                SharpStyle.surface(c, 0xff1d2026, 0xffdce0e6, 9));
        sl.addState(new int[]{android.R.attr.state_pressed},
                SharpStyle.surface(c, 0xff1d2026, 0xffdce0e6, 9));
        sl.addState(new int[]{android.R.attr.state_selected},
                SharpStyle.surface(c, 0xff1d2026, 0, 9));
        sl.addState(new int[0], SharpStyle.surface(c, 0xff1d2026, 0xff30343c, 9));
        return sl;
    }

    /**
     * field's background is set after SharpStyle.action, so it replaces any background that call
     * set. Modern167.button runs last, so whatever it changes takes precedence over the lines
     * before it.
     */
    public static void control(Button button) {
        SharpStyle.action(button);
        button.setBackground(field(button.getContext()));
        button.setTextSize(14);
        button.setMaxLines(1);
        Modern167.button(button);
    }

    /**
     * Acts only on views whose parent uses LinearLayout.LayoutParams; any other kind leaves the
     * view untouched. A height of -2 is WRAP_CONTENT. The top margin is cleared so vertical gaps
     * come only from bottom margins, for example 12 dp under the header row.
     */
    private static void spacing(View view, int bottomDp) {
        Context c = view.getContext();
        ViewGroup.LayoutParams data = view.getLayoutParams();
        if (!(data instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) data;
        params.height = -2;
        params.topMargin = 0;
        params.bottomMargin = Bridge.dp(c, bottomDp);
        view.setLayoutParams(params);
    }

    public static void player(Activity activity) {
        // Any exception, such as a failed cast or a missing view, silently stops the remaining
        // steps, and the steps already done stay applied.
        try {
            LinearLayout panel = (LinearLayout) Bridge.get(activity, "channelPanel");
            if (panel == null) return;
            panel.setPadding(Bridge.dp(activity, 18), Bridge.dp(activity, 16),
                    Bridge.dp(activity, 18), Bridge.dp(activity, 12));
            panel.setBackground(SharpStyle.surface(activity, 0xf50b0b0b, 0xff30343c, 14));

            TextView heading = (TextView) Bridge.get(activity, "browserHeading");
            heading.setTextSize(19);
            heading.setTextColor(0xfff6f4fa);
            heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            heading.setIncludeFontPadding(false);
            LinearLayout headerRow = (LinearLayout) heading.getParent();
            spacing(headerRow, 12);
            // Each Button in the header row becomes a fixed 76 by 48 dp box with 6 dp side
            // margins. The fresh LayoutParams drop any weight or gravity the button had.
            for (int index = 0; index < headerRow.getChildCount(); index++) {
                View child = headerRow.getChildAt(index);
                if (child instanceof Button) {
                    Button action = (Button) child;
                    control(action);
                    LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                            Bridge.dp(activity, 76), Bridge.dp(activity, 48));
                    actionParams.leftMargin = Bridge.dp(activity, 6);
                    actionParams.rightMargin = Bridge.dp(activity, 6);
                    action.setLayoutParams(actionParams);
                }
            }

            TextView now = (TextView) Bridge.get(activity, "browserNow");
            now.setTextSize(13);
            now.setTextColor(0xffbcb5c5);
            now.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            now.setIncludeFontPadding(false);
            now.setMaxLines(3);
            now.setEllipsize(TextUtils.TruncateAt.END);
            now.setPadding(Bridge.dp(activity, 12), Bridge.dp(activity, 10),
                    Bridge.dp(activity, 12), Bridge.dp(activity, 10));
            now.setBackground(SharpStyle.surface(activity, 0xff0c0c12, 0, 9));
            spacing(now, 12);

            LinearLayout filters = (LinearLayout) Bridge.get(activity, "browserFilters");
            if (filters != null) {
                spacing(filters, 10);
                for (int index = 0; index < filters.getChildCount(); index++) {
                    View child = filters.getChildAt(index);
                    if (child instanceof Button) {
                        Button filter = (Button) child;
                        control(filter);
                        // This compares object identity against the favourites button. That button
                        // gets a fixed 108 dp width and weight 0. Every other filter gets width 0
                        // and weight 1, so the others share the leftover width equally; three of
                        // them would each take a third.
                        boolean favourite = filter == Bridge.get(activity, "browserFavourites");
                        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                                favourite ? Bridge.dp(activity, 108) : 0,
                                Bridge.dp(activity, 48), favourite ? 0 : 1);
                        filterParams.leftMargin = Bridge.dp(activity, 4);
                        filterParams.rightMargin = Bridge.dp(activity, 4);
                        filter.setLayoutParams(filterParams);
                    }
                }
            }

            ListView list = (ListView) Bridge.get(activity, "channelList");
            if (list != null) BrowseStyle.list(list);
        } catch (Exception ignored) {
        }
    }

    /**
     * Expects children 0 and 1 to be TextViews. A row with fewer than two children is returned
     * untouched.
     */
    public static void playerRow(LinearLayout row) {
        if (row.getChildCount() < 2) return;
        Context c = row.getContext();
        TextView name = (TextView) row.getChildAt(0);
        TextView state = (TextView) row.getChildAt(1);
        // The first call for a row view adds it to the map and does the full styling. Later calls
        // for the same view skip straight to the colour update.
        if (!styled.containsKey(row)) {
            styled.put(row, true);
            row.setMinimumHeight(Bridge.dp(c, 60));
            row.setPadding(Bridge.dp(c, 14), Bridge.dp(c, 10),
                    Bridge.dp(c, 14), Bridge.dp(c, 10));
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected},
                    SharpStyle.surface(c, 0xff1d2026, 0, 9));
            background.addState(new int[0], SharpStyle.surface(c, 0xff0c0c12, 0, 9));
            row.setBackground(background);
            name.setTextSize(15);
            name.setTextColor(0xfff6f4fa);
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            name.setIncludeFontPadding(false);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(0, 0, 0, 0);
            state.setTextSize(12);
            state.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            state.setIncludeFontPadding(false);
            state.setPadding(0, Bridge.dp(c, 4), 0, 0);
        }
        // Sits outside the once-only block so a row whose selection changed gets the right colour:
        // light when selected, muted otherwise.
        state.setTextColor(row.isSelected() ? 0xffdce0e6 : 0xffbcb5c5);
    }
}
