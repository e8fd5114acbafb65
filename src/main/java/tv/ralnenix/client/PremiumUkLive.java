/*
 * Adds the Channels page's switch between provider channels and the UK library. show reads the
 * saved choice and builds two text tabs whose clicks save a new choice and re-show Channels. It
 * then either leaves the tabs above the provider list or builds a UkLivePage, records it for the
 * activity and loads it; page lets other code find that live page.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The UK library's place on the Channels page: two tabs, the provider's channels or the UK library
 * (the choice kept in premium_uk_library, which DispatchSync resets when a provider is chosen).
 */
final class PremiumUkLive {
    /**
     * Weak keys let an activity's entry go with the activity; a later show replaces the page for
     * the same activity.
     */
    private static final Map<Activity, UkLivePage> pages = new WeakHashMap<>();

    /** The UK library page while Channels shows it, else null (PremiumFinish, UkLiveLoading). */
    static Object page(Activity activity) {
        UkLivePage page = pages.get(activity);
        return page != null && page.active && !page.destroyed ? page : null;
    }

    /**
     * The Channels page: with the UK library chosen (the default while there are no provider
     * channels) it fills content and returns true; otherwise it adds the tabs and returns false.
     */
    static boolean show(MainActivity activity, LinearLayout content) {
        SharedPreferences prefs = activity.getSharedPreferences("premium_uk_library", Activity.MODE_PRIVATE);
        // With no saved choice, the UK library is selected exactly when the session has no
        // provider channels.
        boolean selected = prefs.getBoolean("inline_selected", Session.channels.isEmpty());
        LinearLayout tabs = TvUi.actionBar(activity);
        for (String label : new String[]{"Provider channels", "UK library"}) {
            // Plain text tabs: on Channels, LivePresentation and the finishing hooks would size a Button in turn every frame.
            TextView tab = TvUi.text(activity, label, 16, TvUi.TEXT);
            tab.setFocusable(true);
            tab.setSelected(label.equals("UK library") == selected);
            tab.setOnClickListener(v -> { prefs.edit().putBoolean("inline_selected", label.equals("UK library")).apply(); activity.show("Channels"); });
            tabs.addView(tab, new LinearLayout.LayoutParams(TvUi.dp(activity, 180), -2));
        }
        if (!selected) { content.addView(tabs); return false; }
        UkLivePage page = new UkLivePage(activity, tabs);
        // The library fills the screen height less 96 dp; for example 1920 px at density 2 gives
        // 1920 - 192 = 1728 px.
        content.addView(page.library, new LinearLayout.LayoutParams(-1, activity.getResources().getDisplayMetrics().heightPixels - TvUi.dp(activity, 96)));
        pages.put(activity, page);
        page.load();
        return true;
    }
}
