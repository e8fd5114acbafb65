/*
 * Runnable that reopens one saved recent entry through LibrarySearch.recent, where a missing id is
 * passed as "" by optString.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;

import org.json.JSONObject;

class RecentOpener implements Runnable {
    private final Activity activity;
    private final JSONObject item;

    RecentOpener(Activity activity, JSONObject item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        LibrarySearch.recent(this.activity, this.item.optString("id"));
    }
}
