/*
 * Hides chosen labels in the subtree tagged "premium-home", then passes that subtree to
 * Polish174.home. walk visits every descendant recursively and does nothing for a null view, so a
 * missing home view is tolerated.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Home169 {

    public static void clean(Activity activity, LinearLayout content) {
        if (content == null) return;
        View home = content.findViewWithTag("premium-home");
        walk(home);
        Polish174.home(home);
    }

    private static void walk(View view) {
        if (view == null) return;
        if (view instanceof TextView) {
            String label = String.valueOf(((TextView) view).getText());
            // Text must match exactly: "Discover" and "My sports" are hidden on any TextView, but
            // "Search" and "Favourites" only on a Button.
            if ("Discover".equals(label) || "My sports".equals(label)
                    || (view instanceof Button && ("Search".equals(label)
                    || "Favourites".equals(label)))) {
                view.setVisibility(View.GONE);
                // Making the view non-focusable as well keeps D-pad focus from landing on it.
                view.setFocusable(false);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) walk(parent.getChildAt(i));
        }
    }
}
