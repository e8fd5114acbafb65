/*
 * When the sort dialog closes, clears the open-dialog reference so the next select press can open
 * a new dialog, and returns focus to the spinner while its window is live.
 */
package tv.ralnenix.client;

import android.content.DialogInterface;

class CinemaRemote159$SortKeys$2 implements DialogInterface.OnDismissListener {
    final CinemaRemote159.SortKeys keys;

    CinemaRemote159$SortKeys$2(CinemaRemote159.SortKeys keys) {
        this.keys = keys;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        keys.dialog = null;
        if (!keys.host.isFinishing() && keys.host.hasWindowFocus() && keys.sort.getWindowToken() != null)
            keys.sort.requestFocus();
    }
}
