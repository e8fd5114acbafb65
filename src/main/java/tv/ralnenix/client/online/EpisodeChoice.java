/*
 * Handles a tap in an episode list. It reads the episode number of the tapped entry and opens the
 * title's details for that season and episode.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

class EpisodeChoice implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface d, int w) {
        // A non-object entry gives null and a missing field gives 0, and both cases are ignored by
        // the check below.
        JSONObject selected=list.optJSONObject(w); int episode=selected==null?0:selected.optInt("episode",0);
        if(episode>0) outer.outer.activity.details(title, season, episode);
    }
    final CinemaProgress outer;
    private final JSONArray list;
    private final JSONObject title;
    private final int season;
    EpisodeChoice(CinemaProgress o, JSONArray list, JSONObject title, int season) { outer=o; this.list=list; this.title=title; this.season=season; }
    }
