/*
 * Watches 22 distinct channels through Bridge.recent, then channel 10 again. It then reads the
 * stored JSON list from Bridge.prefs under "recent:" plus Bridge.scope().
 */
package tv.ralnenix.client.premium;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15's rule: the recent-channel history keeps the 20 latest channels, newest first, each once. */
@RunWith(RobolectricTestRunner.class)
public class RecentChannelsTest {
    /**
     * Minimal watched-channel object holding only an id and a name derived from n, e.g. n = 3
     * gives "ch3" and "Channel 3".
     */
    static final class Watched { final String id, name; Watched(int n) { id = "ch" + n; name = "Channel " + n; } }

    @Test public void keepsTheTwentyLatestChannelsOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        for (int n = 1; n <= 22; n++) Bridge.recent(activity, new Watched(n));
        Bridge.recent(activity, new Watched(10));
        JSONArray recent = new JSONArray(Bridge.prefs(activity).getString("recent:" + Bridge.scope(), "[]"));
        assertEquals(20, recent.length());
        // After 22 adds the list is ch22 down to ch3, with ch1 and ch2 dropped. Re-watching ch10
        // moves it to the front without a second copy, leaving ch10, ch22, …, ch11, ch9, …, ch3:
        // still 20 entries, ending in ch3.
        assertEquals("ch10", recent.getJSONObject(0).getString("id"));
        assertEquals("ch22", recent.getJSONObject(1).getString("id"));
        assertEquals("ch3", recent.getJSONObject(19).getString("id"));
    }
}
