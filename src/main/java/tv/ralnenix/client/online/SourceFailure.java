/*
 * Shows a failure message in the status line and in an "Unavailable" dialog once its ticket check
 * against the activity passes.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;

import tv.ralnenix.premium.PageTheme;

class SourceFailure implements Runnable {
    private final int ticket;
    private final Exception e;
    SourceFailure(SeasonConfirm o,int t,Exception ex){outer=o;ticket=t;e=ex;}
    public void run(){if(ticket==outer.activity.page){outer.activity.status.setText(e.getMessage());PageTheme.show(new AlertDialog.Builder(outer.activity).setTitle("Unavailable").setMessage(e.getMessage()).setPositiveButton("OK",null));}}
    final SeasonConfirm outer;
}
