/*
 * Shows the episode picker on the UI thread once a season has loaded. If its ticket is still
 * current, it sets the status to the title and season, then opens a dialog of labels whose taps go
 * to EpisodePick together with the matching JSON list.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

class EpisodesReady implements Runnable {
    private final int ticket, season;
    private final JSONObject title;
    private final JSONArray list;
    private final String[] labels;
    EpisodesReady(PlayConfirm o, int ticket, JSONObject title, int season, String[] labels, JSONArray list) { outer=o;this.ticket=ticket;this.title=title;this.season=season;this.labels=labels;this.list=list; }
    public void run() {
        if(ticket!=outer.activity.generation) return;
        outer.activity.status.setText(title.optString("title")+" · Season "+season);
        // labels and list must share the same order, because the tapped index is looked up in
        // list.
        PageTheme.show(new AlertDialog.Builder(outer.activity).setTitle("Choose episode")
            .setItems(labels,new EpisodePick(this,list,title,season)).setNegativeButton("Cancel",null));
    }
    final PlayConfirm outer;
}
