/*
 * Text listener for a category search field. On each edit it refilters the entries into the shared
 * slot, refreshes the adapter, jumps to the top row, and enables the clear button only while the
 * field has text.
 */
package tv.ralnenix.client;

import android.text.TextWatcher;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

class CategoryFilterWatcher implements TextWatcher {
    /**
     * One-element array shared with the adapter; replacing slot 0 swaps the list the adapter reads
     * without creating a new adapter.
     */
    final java.util.List<CategoryOptions.Entry>[] filtered;
    final java.util.List<CategoryOptions.Entry>         entries;
    final BaseAdapter                         adapter;
    final ListView                            list;
    final Button                              clear;CategoryFilterWatcher(java.util.List<CategoryOptions.Entry>[] filtered, java.util.List<CategoryOptions.Entry> entries, BaseAdapter adapter, ListView list, Button clear) {
        this.filtered = filtered;
        this.entries = entries;
        this.adapter = adapter;
        this.list = list;
        this.clear = clear;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filtered[0] = CategoryOptions.filter(entries, s.toString());
        adapter.notifyDataSetChanged();
        // Resets to the first row, because the old position may not exist in the shorter filtered
        // list.
        list.setSelection(0);
        clear.setEnabled(s.length() > 0);
    }
    public void afterTextChanged(android.text.Editable s) { }
}
