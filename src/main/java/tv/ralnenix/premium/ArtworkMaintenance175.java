/*
 * Adds a maintenance button to the Advanced page's card list; tapping it opens the UK artwork
 * audit, and the instance only carries the activity for that click.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

final class ArtworkMaintenance175 implements View.OnClickListener {
    private final Activity activity;
    ArtworkMaintenance175(Activity activity) { this.activity = activity; }
    static void add(Activity activity, String page, LinearLayout cards) {
        if ("Advanced".equals(page)) {
            // The tag marks the button so repeated calls on the same container add it only once.
            if (cards.findViewWithTag("artwork-maintenance175") != null) return;
            Button action = new Button(activity); action.setTag("artwork-maintenance175");
            action.setText("Check UK artwork (maintenance)");
            action.setOnClickListener(new ArtworkMaintenance175(activity)); cards.addView(action);
        }
    }
    @Override
    public void onClick(View view) { ArtworkAudit.show(activity); }
}
