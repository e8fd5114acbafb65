/*
 * Shows the recently watched list as a dialog of names, and a tap goes to RecentChoice, which
 * reopens that entry by id.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONArray;

import tv.ralnenix.premium.PageTheme;

class RecentMenu implements Runnable {
    private final JSONArray recent;
    private final Activity activity;

    RecentMenu(JSONArray recent, Activity activity) {
        this.recent = recent;
        this.activity = activity;
    }

    @Override
    public void run() {
        String[] names = new String[this.recent.length()];
        // Names are read in array order so that the dialog position maps back to the same JSON
        // entry. A missing name shows as empty.
        for (int i = 0; i < names.length; i++) names[i] = this.recent.optJSONObject(i).optString("name");
        PageTheme.show(new AlertDialog.Builder(this.activity).setTitle("Recently watched").setItems(names, new RecentChoice(this, this.activity, this.recent)).setNegativeButton("Back", null));
    }
}
