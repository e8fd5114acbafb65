/*
 * Handles the play button of a details dialog by asking the activity to look up playback sources
 * for the stored title, media type, season and episode.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;

import org.json.JSONObject;

class PlayConfirm implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface d, int w) { activity.players(title, media, season, episode); }
    private final JSONObject title;
    private final String media;
    private final int season, episode;
    final OnlineActivity activity;
    PlayConfirm(OnlineActivity activity, JSONObject title, String media, int season, int episode) {
        this.activity = activity; this.title = title; this.media = media; this.season = season; this.episode = episode;
    }
    }
