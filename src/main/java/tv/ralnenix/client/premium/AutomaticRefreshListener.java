/*
 * Mirrors a switch's checked state in two places: Bridge.put with the name automaticRefresh, and
 * the visibilityPrefs preferences under automatic_refresh. Any exception is swallowed, so the
 * switch keeps its new position either way.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

class AutomaticRefreshListener implements CompoundButton.OnCheckedChangeListener {
    private final Activity activity;

    AutomaticRefreshListener(Activity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean checked) {
        try {
            Bridge.put(activity, "automaticRefresh", checked);
            ((SharedPreferences) Bridge.get(activity, "visibilityPrefs")).edit().putBoolean("automatic_refresh", checked).apply();
        } catch (Exception ignored) {
        }
    }
}
