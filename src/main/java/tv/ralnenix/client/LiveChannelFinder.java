/*
 * Opens a dialog to search the current live category by channel name and jump to a match. Each
 * edit bumps epoch, cancels pending work, and after a 180 ms pause run scans rows on a single
 * worker thread. Results are posted back to the main thread and applied only if epoch is unchanged
 * and valid still holds. Choosing a result dismisses the dialog and selects that row in the
 * original list. Dismissal shuts down the worker.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import tv.ralnenix.premium.PageTheme;

/** Searches loaded live-channel rows and offers a visible jump result list. */
public final class LiveChannelFinder {
    /**
     * Any exception while building or showing the dialog is swallowed, so no dialog appears.
     */
    public static void open(Activity a, ListView l, List<?> rows) {
        try {new Finder(a, l, rows).show();} catch (Exception ignored) {}
    }

    static final class Finder implements TextWatcher, Runnable, DialogInterface.OnDismissListener {
        final Activity host; final ListView original; final List<?> rows;
        final LinearLayout box; final EditText input; final ListView results; final TextView status;
        /**
         * There is one worker per dialog, so at most one scan runs at a time.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final Handler ui = new Handler(Looper.getMainLooper());
        /**
         * Maps each result index to its index in rows. It is only read and written on the main
         * thread.
         */
        final ArrayList<Integer> positions = new ArrayList<Integer>();
        /**
         * epoch is a generation counter. A scan's captured ticket must still equal it for the
         * scan's results or error to be shown.
         */
        int epoch; Future<?> task; boolean closed; AlertDialog dialog;
        Finder(Activity a, ListView l, List<?> r) {
            host = a; original = l; rows = r;
            box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
            int pad = TvLivePolish.dp(a, 16); box.setPadding(pad, 0, pad, pad);
            input = new EditText(a); input.setSingleLine(true);
            input.setHint("Search this category"); input.setTextColor(0xfff1f3f6); input.setTextSize(16);
            box.addView(input, new LinearLayout.LayoutParams(-1, TvLivePolish.dp(a, 48)));
            status = new TextView(a); status.setText("Type a channel name. Choose a result to jump to it."); status.setTextColor(0xffaab4c3); status.setPadding(0, pad / 2, 0, pad / 2); box.addView(status);
            results = new ListView(a); results.setSelector(TvLivePolish.selector(a)); Focus135.behind(results); box.addView(results, new LinearLayout.LayoutParams(-1, TvLivePolish.dp(a, 220)));
            input.addTextChangedListener(this);
            results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                    try {
                        // valid is checked so a click does not select a row after the activity has
                        // swapped its list or rows.
                        if (pos < 0 || pos >= positions.size() || !valid()) return;
                        int row = positions.get(pos); dialog.dismiss(); original.setSelection(row); original.requestFocus();
                    } catch (Exception ignored) {}
                }
            });
        }
        void show() {
            dialog = new AlertDialog.Builder(host).setTitle("Find channel").setView(box).setNegativeButton("Close", null).create();
            dialog.setOnDismissListener(this); PageTheme.show(dialog);
            input.requestFocus();
        }
        boolean valid() {
            // The activity's liveRows and liveList must still be the same objects, compared by
            // identity, as when the finder opened.
            try {return !closed && !host.isFinishing() && TvLivePolish.field(host, "liveRows") == rows && TvLivePolish.field(host, "liveList") == original && original.isShown();}
            catch (Exception e) {return false;}
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        /**
         * The epoch is bumped first so results from an older scan are dropped. Removing callbacks
         * cancels the pending debounce. Empty text resets the status without scheduling a scan.
         */
        public void afterTextChanged(final Editable s) {epoch++; ui.removeCallbacks(this); if (task != null) task.cancel(true); positions.clear(); results.setAdapter(null); if (s.length() == 0) {status.setText("Type a channel name. Choose a result to jump to it."); return;} status.setText("Finding channels…"); ui.postDelayed(this, 180);}
        public void run() {
            // The ticket is taken on the main thread so it can be compared with epoch when results
            // arrive.
            if (!valid()) return; final String query = input.getText().toString().trim().toLowerCase(Locale.ROOT); final int ticket = epoch; if (query.length() == 0) return;
            task = worker.submit(new Runnable() {
                public void run() {
                    final ArrayList<Integer> found = new ArrayList<Integer>(); final ArrayList<String> names = new ArrayList<String>(); final int limit = 200; boolean capped = false;
                    try {
                        Field nameField = null;
                        for (int i = 0; i < rows.size(); i++) {
                            // cancel(true) interrupts the worker; the loop then returns without
                            // posting anything.
                            if (Thread.currentThread().isInterrupted()) return; Object row = rows.get(i); if (row == null) continue;
                            // The name field is looked up again only when the row class changes.
                            // It must be declared on the row's own class.
                            if (nameField == null || nameField.getDeclaringClass() != row.getClass()) {nameField = row.getClass().getDeclaredField("name"); nameField.setAccessible(true);}
                            String name = (String) nameField.get(row);
                            if (name == null || PlaylistDisplay.heading(name)) continue;
                            String clean = PlaylistDisplay.name(name);
                            // A match on either the raw or the cleaned name counts. On the 201st
                            // match, capped is set and the loop stops, so 200 results are kept.
                            if (name.toLowerCase(Locale.ROOT).contains(query) || clean.toLowerCase(Locale.ROOT).contains(query)) {if (found.size() == limit) {capped = true; break;} found.add(i); String q = PlaylistDisplay.quality(name); names.add(clean + (q.length() == 0 ? "" : "  ·  " + q));}
                        }
                        final boolean done = capped;
                        // Runs on the main thread and applies the results only if no newer edit or
                        // dismissal happened since the scan started.
                        ui.post(new Runnable() {public void run() {if (ticket != epoch || !valid()) return; positions.clear(); positions.addAll(found); results.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, names)); status.setText(found.isEmpty() ? "No matching channels in this category." : done ? "First 200 matches — refine your search." : found.size() + " matches · choose a channel to jump to it");}});
                    } catch (Exception e) {
                        ui.post(new Runnable() {public void run() {if (ticket == epoch && valid()) status.setText("Unable to search this category. Close and try again.");}});
                    }
                }
            });
        }
        /**
         * closed and a bumped epoch make late posts no-ops. Clearing the handler drops a pending
         * debounce. shutdownNow interrupts a running scan.
         */
        public void onDismiss(DialogInterface d) {closed = true; epoch++; ui.removeCallbacksAndMessages(null); if (task != null) task.cancel(true); worker.shutdownNow();}
    }
}
