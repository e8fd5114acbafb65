/*
 * Handles a tap in a playback-source list. It builds a display label from the title, then opens
 * embed entries in WebPlayerActivity with url and title extras and passes any other URL to
 * NativeLaunch.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

import tv.ralnenix.client.NativeLaunch;

class PlayerPick implements DialogInterface.OnClickListener {
    private final List allowed;
    final PosterReady outer;
    private final JSONObject title;
    private final String media;
    private final int season, episode;
    PlayerPick(PosterReady o, JSONObject title, String media, int season, int episode, List allowed) { outer=o; this.title=title; this.media=media; this.season=season; this.episode=episode; this.allowed=allowed; }
    public void onClick(DialogInterface dialog,int choice) {
        // Example: title "X" as tv season 2 episode 5 gives "X · S2 E5"; movies use the bare
        // title.
        String label=title.optString("title")+(media.equals("tv")?" · S"+season+" E"+episode:"");
        // The tapped index must match the order in which the labels were built from allowed.
        JSONObject selected=(JSONObject) allowed.get(choice);
        if("embed".equals(selected.optString("type"))) { Intent web=new Intent(outer.outer.activity,WebPlayerActivity.class); web.putExtra("url",selected.optString("url")); web.putExtra("title",label); outer.outer.activity.startActivity(web); }
        else if(!NativeLaunch.play(outer.outer.activity,selected.optString("url"),label)) outer.outer.activity.status.setText("Player is busy. Return and try again.");
    }
    }
