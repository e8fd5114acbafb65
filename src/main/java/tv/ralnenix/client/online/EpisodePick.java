/*
 * Opens the details dialog for the tapped entry of a season's episode list, passing the title,
 * season and episode number to the activity. An entry without a positive "episode" value does
 * nothing.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

class EpisodePick implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface d,int chosen){JSONObject selected=list.optJSONObject(chosen);int episode=selected==null?0:selected.optInt("episode",0);if(episode>0)outer.outer.activity.details(title,season,episode);}
    final EpisodesReady outer;
    private final JSONArray list;
    private final int season;
    private final JSONObject title;
    EpisodePick(EpisodesReady o,JSONArray l,JSONObject t,int s){outer=o;list=l;title=t;season=s;}
    }
