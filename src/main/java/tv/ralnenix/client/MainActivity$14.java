/*
 * Handles selection in a title list. It stores the index on the activity and, when the adapter
 * already holds a title at that slot, remembers it for browsing and shows its name in a caption.
 * An empty slot shows a loading placeholder instead.
 */
package tv.ralnenix.client;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class MainActivity$14 implements AdapterView.OnItemSelectedListener {
    final MainActivity activity;
    final MainActivity.TitleAdapter val$adapter;
    final TextView val$selectionTitle;

    MainActivity$14(MainActivity activity, MainActivity.TitleAdapter adapter, TextView textView) {
        this.activity = activity;
        this.val$adapter = adapter;
        this.val$selectionTitle = textView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the adapter's current count are ignored entirely, leaving
        // titlePosition unchanged.
        if (position >= 0 && position < val$adapter.getCount()) {
            activity.titlePosition = position;
            OnDemand.Title title = val$adapter.peek(position);
            if (title != null) {
                activity.rememberBrowse(title, position);
                val$selectionTitle.setText(title.name);
                val$selectionTitle.setContentDescription(title.name);
            } else {
                val$selectionTitle.setText("Loading title" + '…');
                val$selectionTitle.setContentDescription("Loading title");
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
