/*
 * Reports a failure message in the status line and in an "Unavailable" dialog. Both are skipped
 * once the activity's generation has moved past its ticket.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;

import tv.ralnenix.premium.PageTheme;

class PosterFailure implements Runnable {
    private final int ticket;
    private final Exception e;
    final PosterLoad outer;
    PosterFailure(PosterLoad o, int ticket, Exception e) { outer = o; this.ticket = ticket; this.e = e; }
    public void run() {
        if (ticket == outer.activity.generation) {
            outer.activity.status.setText(e.getMessage());
            PageTheme.show(new AlertDialog.Builder(outer.activity).setTitle("Unavailable").setMessage(e.getMessage()).setPositiveButton("OK", null));
        }
    }
}
