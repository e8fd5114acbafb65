/*
 * Applies a pick from the sort dialog to the spinner, then dismisses the dialog whether or not the
 * pick was applied.
 */
package tv.ralnenix.client;

import android.content.DialogInterface;
import android.widget.SpinnerAdapter;

class CinemaRemote159$SortKeys$1 implements DialogInterface.OnClickListener {
    final CinemaRemote159.SortKeys keys;
    private final SpinnerAdapter adapter;
    private final int count;

    CinemaRemote159$SortKeys$1(CinemaRemote159.SortKeys keys, SpinnerAdapter adapter, int count) {
        this.keys = keys;
        this.adapter = adapter;
        this.count = count;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // The adapter and its count are compared with the values captured when the dialog opened,
        // so a list swapped in the meantime never receives a stale index.
        if (!keys.host.isFinishing() && keys.sort.isEnabled() && keys.sort.getAdapter() == adapter &&
            adapter.getCount() == count && which >= 0 && which < count)
            keys.sort.setSelection(which);
        d.dismiss();
    }
}
