/*
 * Shows running scan progress, with titles found and source pages checked, while its ticket
 * matches the activity's generation.
 */
package tv.ralnenix.client.online;

class SortProgress implements Runnable {
    private final int ticket, count, done;
    SortProgress(SortComparator o,int t,int c,int d){outer=o;ticket=t;count=c;done=d;}
    public void run(){if(ticket==outer.activity.generation)outer.activity.status.setText("Finding "+outer.activity.minimumYear+"+ titles · "+count+" found · "+done+" source pages checked");}
    final SortComparator outer;
}
