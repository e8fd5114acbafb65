/*
 * Writes a running progress line to the activity's status text while a catalogue scan is still
 * under way, showing the titles found so far and the source pages checked.
 */
package tv.ralnenix.client.online;

class CatalogueProgress implements Runnable {
    private final int ticket, count, done;
    CatalogueProgress(RetryClick o, int ticket, int count, int done) { outer=o; this.ticket=ticket; this.count=count; this.done=done; }
    public void run() {
        if(ticket==outer.activity.page) outer.activity.status.setText("Finding "+outer.activity.minimumYear+"+ titles · "+count+" found · "+done+" source pages checked");
    }
    final RetryClick outer;
}
