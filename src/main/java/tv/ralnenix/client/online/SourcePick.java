/*
 * Handles a tap in a video-source list by passing the chosen entry's URL to NativeLaunch. The
 * label is the title, plus season and episode for tv. If the player refuses, the status line asks
 * the user to try again.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;

import java.util.List;

import org.json.JSONObject;

import tv.ralnenix.client.NativeLaunch;

class SourcePick implements DialogInterface.OnClickListener {
    private final List allowed;
    private final JSONObject title;
    private final String media;
    private final int season, episode;
    SourcePick(SourcesReady o,JSONObject t,String m,int s,int e,List a){outer=o;title=t;media=m;season=s;episode=e;allowed=a;}
    public void onClick(DialogInterface dialog,int choice){String label=title.optString("title")+(media.equals("tv")?" · S"+season+" E"+episode:"");if(!NativeLaunch.play(outer.outer.activity,((JSONObject)allowed.get(choice)).optString("url"),label))outer.outer.activity.status.setText("Player is busy. Return and try again.");}
    final SourcesReady outer;
}
