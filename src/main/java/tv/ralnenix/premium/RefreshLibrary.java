/*
 * Wires the library's Refresh library button. A click checks the session and activity state
 * through reflection and shows a toast with the reason when refresh is blocked; otherwise it calls
 * the activity's private refreshAll.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

final class RefreshLibrary {
    static void install(Activity activity, LinearLayout library) {
        for (int index = 0; index < library.getChildCount(); index++) {
            View child = library.getChildAt(index);
            // Only the first button whose text equals Refresh library is wired; the loop returns
            // after it, and nothing happens if no such button exists.
            if (!(child instanceof Button) || !"Refresh library".contentEquals(((Button) child).getText())) continue;
            Button button = (Button) child;
            button.setEnabled(true);
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setClickable(true);
            button.setContentDescription("Refresh library");
            button.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) {
                try {
                    final Class<?> session = Class.forName("tv.ralnenix.client.Session");
                    final java.lang.reflect.Field providerField = session.getDeclaredField("provider");
                    final java.lang.reflect.Field playbackField = session.getDeclaredField("playbackActive");
                    providerField.setAccessible(true); playbackField.setAccessible(true);
                    // Reads the static provider and playbackActive fields plus the busy value
                    // obtained through StudioShell.f; any reflection failure, including one inside
                    // refreshAll, shows the generic retry toast.
                    String reason = RefreshLibraryRules.blocked(providerField.get(null) != null,
                        Boolean.TRUE.equals(StudioShell.f(activity, "busy")),
                        Boolean.TRUE.equals(playbackField.get(null)));
                    if (reason != null) { Toast.makeText(activity, reason, Toast.LENGTH_LONG).show(); return; }
                    java.lang.reflect.Method method = activity.getClass().getDeclaredMethod("refreshAll");
                    method.setAccessible(true); method.invoke(activity);
                } catch (Exception error) {
                    Toast.makeText(activity, "Unable to refresh right now. Try again shortly.", Toast.LENGTH_LONG).show();
                }
            }});
            return;
        }
    }
}
