/*
 * List adapter that draws category rows from slot 0 of a shared one-element array, so a filter
 * that replaces that slot and calls notifyDataSetChanged changes the rows shown. Each row has a
 * check column, a name of up to two lines and an item count. The entry that
 * CategoryOptions.selected matches against the selected id gets a check mark, a medium typeface
 * and the selected state.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

class CategoryRowAdapter extends BaseAdapter {
    final java.util.List<CategoryOptions.Entry>[] filtered;
    final Activity activity;private final String selected;CategoryRowAdapter(java.util.List<CategoryOptions.Entry>[] filtered, Activity activity, String selected) {
        this.filtered = filtered;
        this.activity = activity;
        this.selected = selected;
    }

    public int getCount()
        { return filtered[0].size(); }

    public Object getItem(int position)
        { return filtered[0].get(position); }

    /**
     * Ids are positions, so the same category gets a different id when the filter changes.
     */
    public long getItemId(int position)
        { return position; }

    public View getView(int position, View convert, ViewGroup parent)
    {
        // A recycled LinearLayout is reused, and its children are built only when it has none.
        // getView relies on the fixed order of check, name and count at children 0, 1 and 2.
        LinearLayout row = convert instanceof LinearLayout ? (LinearLayout) convert : new LinearLayout(activity);
        if (row.getChildCount() == 0) {
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 4), TvUi.dp(activity, 10), TvUi.dp(activity, 4));
            // The minimum height follows the system font scale through LivePanelState.rowHeight.
            row.setMinimumHeight(TvUi.dp(activity, LivePanelState.rowHeight(activity.getResources().getConfiguration().fontScale)));
            row.setBackgroundResource(R.drawable.slim_row);
            TextView check = TvUi.text(activity, "", 14, TvUi.BRASS);
            // The check column is hidden from accessibility because the row's content description
            // already states the selection.
            check.setPadding(0, 0, 0, 0); check.setGravity(Gravity.CENTER); check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(check, new LinearLayout.LayoutParams(TvUi.dp(activity, 24), LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView name = TvUi.text(activity, "", 15, TvUi.TEXT);
            name.setMaxLines(2); name.setEllipsize(android.text.TextUtils.TruncateAt.END); name.setPadding(0, 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView count = TvUi.text(activity, "", 13, TvUi.MUTED);
            count.setGravity(Gravity.END); count.setPadding(TvUi.dp(activity, 10), 0, 0, 0);
            row.addView(count, new LinearLayout.LayoutParams(TvUi.dp(activity, 72), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        CategoryOptions.Entry item = filtered[0].get(position);
        // The same test that picks the check mark also sets the typeface and the row's selected
        // state below.
        boolean chosen = CategoryOptions.selected(item, selected);
        ((TextView) row.getChildAt(0)).setText(chosen ? "\u2713" : ""); ((TextView) row.getChildAt(1)).setText(item.name);
        ((TextView) row.getChildAt(1)).setTypeface(android.graphics.Typeface.create(chosen ? "sans-serif-medium" : "sans-serif", android.graphics.Typeface.NORMAL));
        ((TextView) row.getChildAt(2)).setText(item.count < 0 ? "" : String.valueOf(item.count)); row.setSelected(chosen);
        // A negative count means unknown and is left out. For name "News", count 12 and chosen,
        // this gives "News, 12 items, selected".
        row.setContentDescription(item.name + (item.count < 0 ? "" : ", " + item.count + " items") + (chosen ? ", selected" : ""));
        return row;
    }
}
