/*
 * Opens the video-source picker on the UI thread, titled with the title's name and listing the
 * labels, with taps handled by SourcePick using the same allowed list. The status line changes to
 * "Choose a video source" first.
 */
package tv.ralnenix.client.online;

import android.app.AlertDialog;

import java.util.List;

import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

class SourcesReady implements Runnable {
    private final int ticket, season, episode;
    private final String[] labels;
    private final JSONObject title;
    private final List allowed;
    private final String media;
    SourcesReady(SeasonConfirm o,int t,JSONObject ti,String[] lb,String m,int s,int e,List a){outer=o;ticket=t;title=ti;labels=lb;media=m;season=s;episode=e;allowed=a;}
    public void run(){
        if(ticket!=outer.activity.page)return;outer.activity.status.setText("Choose a video source");
        // labels and allowed must share one order, because SourcePick indexes allowed by the
        // tapped position.
        PageTheme.show(new AlertDialog.Builder(outer.activity).setTitle(title.optString("title")).setItems(labels,new SourcePick(this,title,media,season,episode,allowed)).setNegativeButton("Cancel",null));
    }
    final SeasonConfirm outer;
}
