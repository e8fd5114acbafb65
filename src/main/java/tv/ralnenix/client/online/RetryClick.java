/*
 * Reloads the activity's current start page by calling load() again.
 */
package tv.ralnenix.client.online;

import android.view.View;

class RetryClick implements View.OnClickListener {
    public void onClick(View view) { activity.load(); }
    final OnlineActivity activity;
    RetryClick(OnlineActivity o) { activity = o; }
    }
