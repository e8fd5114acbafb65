/*
 * Adds one explanatory card to the football rows container, choosing between a no-fixtures message
 * and a waiting-for-scores message.
 */
package tv.ralnenix.client.sports;

import android.widget.LinearLayout;

public final class FootballEmpty {
    public static void show(LinearLayout rows, boolean noPublishedFixtures) {
        // Returns when any child is already present, so real rows are never joined by the
        // placeholder.
        if (rows.getChildCount() != 0) return;
        LinearLayout c = F1Ui.card(rows.getContext());
        F1Ui.heading(c, noPublishedFixtures ? "No fixtures on this date" : "Waiting for football scores");
        F1Ui.note(c, noPublishedFixtures
                ? "This league has no matches for the selected day. Choose Next Saturday, another date or another league."
                : "Check the feed message above. Use Refresh to retry, or choose another league or date. Scores may be delayed.");
        rows.addView(c);
    }
}
