/*
 * Reports a failed episode lookup by putting the exception message in the status line and in an
 * "Unavailable" dialog. It does this only while its ticket still equals the activity's generation.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;

import tv.ralnenix.premium.PageTheme;

class EpisodesFailure implements Runnable {
    private final int ticket;
    private final Exception e;
    EpisodesFailure(PlayConfirm o,int t,Exception ex){outer=o;ticket=t;e=ex;}
    public void run(){if(ticket==outer.activity.generation){outer.activity.status.setText(e.getMessage());PageTheme.show(new AlertDialog.Builder(outer.activity).setTitle("Unavailable").setMessage(e.getMessage()).setPositiveButton("OK",null));}}
    final PlayConfirm outer;
}
