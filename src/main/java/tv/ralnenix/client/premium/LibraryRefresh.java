/*
 * Performs a due library refresh only when the activity is alive, on the Library page, has a
 * provider, is neither busy nor offline, and no playback is active.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;

class LibraryRefresh implements Runnable {
        private final Activity activity;
        LibraryRefresh(Activity activity) {
            this.activity = activity;
        }
        public void run() {
            // Cleared first, so schedule can post again even when this run returns early.
            HomeData.posted.remove(activity);
            try {
                if (!Bridge.alive(activity) || !"Library".equals(Bridge.get(activity, "page"))
                        || Bridge.session("provider") == null
                        || Boolean.TRUE.equals(Bridge.get(activity, "busy"))
                        || Boolean.TRUE.equals(Bridge.call(activity, "offline"))
                        || Boolean.TRUE.equals(Bridge.session("playbackActive"))) return;
                // The attempt is stamped before refreshAll, so schedule waits out the window even
                // if that refresh fails.
                Bridge.prefs(activity).edit().putLong("home:attempt:" + Bridge.scope(),
                        System.currentTimeMillis()).apply();
                Bridge.call(activity, "refreshAll", false, true);
            } catch (Exception ignored) {
            }
        }
    }
