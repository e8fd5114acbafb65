/*
 * Shows how many cinema movies have been found and how many pages checked. It does so only while
 * its ticket still equals the activity's generation, so an old scan cannot overwrite a newer
 * status.
 */
package tv.ralnenix.client.online;

class CinemaProgress implements Runnable {
    private final int ticket, count, done;
    final CinemaLoad outer;

    CinemaProgress(CinemaLoad outer, int ticket, int count, int done) {
        this.outer = outer; this.ticket = ticket; this.count = count; this.done = done;
    }

    public void run() {
        if (ticket == outer.activity.generation) {
            outer.activity.status.setText("Cinema movies · " + count + " found · " + done + " pages checked");
        }
    }
}
