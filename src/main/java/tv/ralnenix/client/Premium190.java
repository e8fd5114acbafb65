/*
 * Small builders for the premium skin's home and details pages: home hands the content container
 * straight to the premium Bridge, button wraps a TvUi button and reuses its label as the spoken
 * description, and heading gives a details section title 16 dp of space above and 8 dp below.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Home and title-extras pieces of the premium skin. */
final class Premium190 {
    /** The Discover panel lives in client.premium.Bridge. */
    static void home(Activity a, LinearLayout content) {
        tv.ralnenix.client.premium.Bridge.home(a, content);
    }

    /** The app's action button, labelled for accessibility; the caller sets its layout params. */
    static View button(Activity a, String label, Runnable action) {
        Button b = TvUi.button(a, label, action);
        b.setContentDescription(label);
        return b;
    }

    /** Section title on the details page, in the type of the extras below it. */
    static View heading(Activity a, String text) {
        TextView v = new TextView(a);
        v.setText(text);
        Series188.text(v, 18, 0xfff5f6f8, true);
        v.setPadding(0, Series188.dp(a, 16), 0, Series188.dp(a, 8));
        return v;
    }
}
