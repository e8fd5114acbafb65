/*
 * Calls a static check(Activity, boolean) on an AppUpdates class that is looked up by name. Any
 * reflection failure, including an exception thrown inside check, shows a toast only when feedback
 * is true.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class Updates190 {
    static void check(final Activity activity, final boolean feedback) {
        try {
            Class<?> c = Class.forName("tv.ralnenix.client.premium.AppUpdates");
            Method m = c.getDeclaredMethod("check", Activity.class, boolean.class);
            m.setAccessible(true);
            m.invoke(null, activity, feedback);
        } catch (Exception error) {
            if (feedback) Toast.makeText(activity,
                    "Update check is unavailable. Please retry from Settings.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the check silently, without a toast.
     */
    public static void background(Activity activity) { check(activity, false); }
}
