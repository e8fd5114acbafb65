/*
 * Handles a tap in the recently watched dialog by reopening the entry at that position by its
 * stored id.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.DialogInterface;

import org.json.JSONArray;

class RecentChoice implements DialogInterface.OnClickListener {
    final RecentMenu outer;
    private final Activity activity;
    private final JSONArray recent;

    RecentChoice(RecentMenu recentMenu, Activity activity, JSONArray recent) {
        this.outer = recentMenu;
        this.activity = activity;
        this.recent = recent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the same array that RecentMenu read the names from, so positions line up.
        LibrarySearch.recent(this.activity, this.recent.optJSONObject(which).optString("id"));
    }
}
