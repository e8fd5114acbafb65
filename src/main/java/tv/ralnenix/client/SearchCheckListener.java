/*
 * Saves the search-all-categories switch to the feature settings preferences, asks the library
 * search to invalidate through reflection, and confirms the new mode with a toast.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.lang.reflect.Method;

class SearchCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final Activity activity;

    SearchCheckListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {
        FeatureSettings193.prefs(activity).edit().putBoolean("search_all", checked).apply();
        try {
            // invalidate is called with a null receiver, so it must be static; if the class or
            // method cannot be found the error is ignored and only the preference and toast take
            // effect.
            Class<?> search = Class.forName("tv.ralnenix.client.premium.LibrarySearch");
            Method invalidate = search.getDeclaredMethod("invalidate");
            invalidate.setAccessible(true);
            invalidate.invoke(null);
        } catch (Exception ignored) {}
        Toast.makeText(activity, checked
                ? "Search includes hidden categories."
                : "Search uses visible categories.", Toast.LENGTH_SHORT).show();
    }
}
