/*
 * Reads the season number typed into the season dialog and asks the activity for that season's
 * episodes.
 */
package tv.ralnenix.client.online;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

class SeasonConfirm implements DialogInterface.OnClickListener {
    final OnlineActivity activity;
    private final EditText season;
    private final JSONObject title;
    SeasonConfirm(OnlineActivity activity, EditText season, JSONObject title) { this.activity=activity; this.season=season; this.title=title; }
    public void onClick(DialogInterface d, int w) {
        // Accepts 0 to 1000. A blank, non-numeric or out-of-range entry throws and ends in the
        // toast instead.
        try { int value=Integer.parseInt(season.getText().toString()); if(value<0||value>1000) throw new Exception(); activity.episodes(title, value); }
        catch(Exception ignored) { Toast.makeText(activity, "Enter a season number from 0 to 1000", Toast.LENGTH_LONG).show(); }
    }
    }
