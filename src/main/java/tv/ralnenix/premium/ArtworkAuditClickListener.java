/*
 * Routes a click to ArtworkAudit.show for the activity captured at construction.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.view.View;

class ArtworkAuditClickListener implements View.OnClickListener {
    private final Activity activity;
    ArtworkAuditClickListener(Activity a) { activity = a; }
    @Override public void onClick(View view) { ArtworkAudit.show(activity); }
}
