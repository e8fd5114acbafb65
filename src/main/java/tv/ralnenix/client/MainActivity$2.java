/*
 * Adapter for a multi-choice list. ids gives the count and the items, while labels and checked are
 * read at the same position, so both must be at least as long as ids. Each row is a
 * CheckedTextView, reused when the recycled view is one, showing its label, the platform
 * multiple-choice check mark and its checked flag.
 */
package tv.ralnenix.client;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

class MainActivity$2 extends BaseAdapter {
    final MainActivity activity;
    final List val$ids;
    final String[] val$labels;
    final boolean[] val$checked;

    MainActivity$2(MainActivity activity, List list, String[] label, boolean[] checked) {
        this.activity = activity;
        this.val$ids = list;
        this.val$labels = label;
        this.val$checked = checked;
    }

    @Override
    public int getCount() {
        return val$ids.size();
    }

    @Override
    public Object getItem(int p) {
        return val$ids.get(p);
    }

    @Override
    public long getItemId(int p) {
        // Row ids are plain positions, so an id follows the slot, not the entry.
        return p;
    }

    @Override
    public View getView(int position, View convert, ViewGroup p) {
        CheckedTextView view;
        if (convert instanceof CheckedTextView) {
            view = (CheckedTextView) convert;
        } else {
            CheckedTextView checked =
                    new CheckedTextView(activity);
            view = checked;
        }
        view.setText(val$labels[position]);
        view.setTextColor(TvUi.TEXT);
        view.setTextSize(15);
        // The check mark is resolved from the activity theme on every bind, and the TypedArray is
        // recycled straight after.
        TypedArray a = activity.obtainStyledAttributes(
                new int[]{android.R.attr.listChoiceIndicatorMultiple});
        view.setCheckMarkDrawable(a.getDrawable(0));
        a.recycle();
        view.setChecked(val$checked[position]);
        view.setPadding(TvUi.dp(activity, 12),
                TvUi.dp(activity, 14), TvUi.dp(activity, 12), TvUi.dp(activity, 14));
        return view;
    }
}
