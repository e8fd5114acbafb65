/*
 * Tests the UK live page through Start's helpers: before each test a TV MainActivity is launched
 * with a cleared session, and open() taps Live TV to reach the page. The screen tests cover guide
 * titles and badges in the channel rows, narrowing by category and search, the player moving to a
 * channel's next source, and the player's channel chooser. Two plain unit tests call UkGuide with
 * a +1 shift and UkPlaybackPolicy with a list of sources, without any screen.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.lang.reflect.Field;
import java.util.List;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J23 (the UK library guide) and J26 (its channels and their sources) through the Channels page
 * against the UK library stand-in; then the guide's +1 shifts and the order of usable sources.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UkLibraryTest {
    private MainActivity activity;

    @Before public void start() {
        tv.ralnenix.stubs.Stubs.start();
        Session.clear();
        // Session.clear() runs before launch so no earlier test's sign-in or playback carries into
        // the new activity.
        activity = (MainActivity) launch(true);
    }

    private UkLivePage open() {
        tap("Live TV");
        // The page is looked up after the tap; a null means the tap did not bring it up, and the
        // test fails at once.
        UkLivePage page = (UkLivePage) PremiumUkLive.page(activity);
        assertNotNull(page);
        return page;
    }

    @Test public void theGuideFeedsFillTheChannelsNowAndNext() throws Exception {
        UkLivePage page = open();
        // Up to 150 rounds of 100 ms fake and 50 ms real time while the guide loads, then 200 ms
        // more so the rows redraw.
        for (int i = 0; i < 150 && page.guideLoading; i++) { idle(100); Thread.sleep(50); }
        idle(200);
        UkLivePage.ChannelRow riverside = (UkLivePage.ChannelRow) page.list.getChildAt(0);
        assertEquals("Riverside One", riverside.name.getText().toString());
        // Any of three titles passes, since the current programme follows the clock that launch()
        // set to real time.
        assertTrue(riverside.now.getText().toString(), List.of("Morning Kitchen", "Garden Rescue", "The Quiz Hour").contains(riverside.now.getText().toString()));
        assertEquals("Sample verified", riverside.badge.getText().toString());
        // The kids feed is gzipped.
        tap("Kids, 1 channels");
        UkLivePage.ChannelRow kids = (UkLivePage.ChannelRow) page.list.getChildAt(0);
        assertTrue(kids.now.getText().toString(), List.of("Puffin Tales", "Lantern Club").contains(kids.now.getText().toString()));
        assertEquals("Unverified", kids.badge.getText().toString());
    }

    @Test public void aChannelFallsBackToItsNextSourceInThePlayer() throws Exception {
        Class<?> player;
        try { player = Class.forName("tv.ralnenix.client.PlayerActivity"); }
        catch (ClassNotFoundException notBuilt) { Assume.assumeNoException("PlayerActivity is not in the build yet", notBuilt); return; }
        open();
        tap("Riverside One");
        // The player's intent is taken straight from the shadow without follow(), so the test
        // builds the player itself and can close it in the finally block.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("rivaltv-uk-library", false));
        assertEquals("https://uk-live.example/live/riverside/main.wav", Session.playingUri);
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(player.asSubclass(Activity.class), started).setup();
        Activity playing = screen.get();
        Field uri = player.getDeclaredField("uri");
        String backup = "https://uk-live.example/live/riverside/backup.wav";
        // The first source answers 404; the player hands the failure to UkRivalPlayer, which starts the next one.
        try {
            // Polls up to 300 times (100 ms fake, 20 ms real) until the player's private uri field
            // holds the second source.
            for (int i = 0; i < 300 && !backup.equals(uri.get(playing)); i++) { idle(100); Thread.sleep(20); }
            assertEquals(backup, uri.get(playing));
        } finally { playing.finish(); screen.pause().stop().destroy(); } // the player hands playback back, as leaving it does
    }

    /** The player's Channels on a library channel opens the library's chooser: its categories, then a category's channels. */
    @Test public void thePlayersChannelsListTheLibrarysCategoriesAndChannels() {
        open();
        tap("Riverside One");
        // follow() brings the started player on top, so the tap on Channels lands in its window.
        follow();
        tap("Channels");
        // Row 0 of the dialog's list is the all-channels entry; the categories follow in order
        // from row 1.
        android.widget.ListView list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("All channels", list.getItemAtPosition(0));
        assertEquals(List.of("Entertainment", "News", "Kids"), List.of(list.getItemAtPosition(1), list.getItemAtPosition(2), list.getItemAtPosition(3)));
        tap("News");
        list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().startsWith("Harbour News"));
        // follow() returns the player, which is finished here; the second follow() pops it and
        // brings MainActivity back.
        follow().finish();
        follow();
    }

    @Test public void categoriesAndSearchNarrowTheChannels() {
        UkLivePage page = open();
        // The page starts with all four channels; the News category leaves one, and the lowercase
        // query leaves two.
        assertEquals(4, page.visible.size());
        tap("News, 1 channels");
        assertEquals("Harbour News", page.visible.get(0).optString("name"));
        tap("All channels, 4 channels");
        type("Search channels", "riverside");
        assertEquals(2, page.visible.size());
    }

    @Test public void aPlusOneChannelRepeatsItsBaseAnHourLater() throws Exception {
        // Channel ids map to guide ids; "a+1" borrows the programmes of "a" with an offset of
        // 3600000 ms, one hour.
        JSONObject config = new JSONObject("{\"mapping\":{\"one\":\"a\",\"one+1\":\"a+1\"},\"shifts\":{\"a+1\":{\"base\":\"a\",\"offset_ms\":3600000}},"
                + "\"programmes\":{\"a\":[{\"start\":\"20261214200000 +0000\",\"stop\":\"20261214210000 +0000\",\"title\":\"Quiz\"}]}}");
        UkGuide guide = UkGuide.fromJson(config);
        // eight falls half an hour into the one-hour Quiz; nine is exactly an hour later, half an
        // hour into its +1 repeat, where the base has already ended.
        long eight = UkGuide.time("20261214203000"), nine = UkGuide.time("20261214213000");
        assertEquals("Quiz", guide.current("one", eight).title);
        // At eight the +1 channel has nothing yet, since its repeat starts an hour after the base.
        assertNull(guide.current("one+1", eight));
        assertEquals("Quiz", guide.current("one+1", nine).title);
    }

    @Test public void theFirstUsableSourceIsChosenInOrder() throws Exception {
        long now = System.currentTimeMillis();
        // Six sources indexed 0 to 5: an embed mode, one whose expiry in seconds passed 60 s ago,
        // one with a failed audit status, an rtmp address, then two plain ones.
        JSONObject channel = new JSONObject("{\"variants\":[{\"url\":\"https://a/embed\",\"playback_mode\":\"web_embed\"},"
                + "{\"url\":\"https://a/old\",\"url_expires_at\":" + (now / 1000 - 60) + "},{\"url\":\"https://a/other\",\"audit\":{\"status\":\"identity_mismatch\"}},"
                + "{\"url\":\"rtmp://a/live\"},{\"url\":\"https://a/good\"},{\"url\":\"https://a/later\"}]}");
        // From index 0 the first four are passed over and 4 is chosen; starting at 5 keeps 5, and
        // starting past the end gives -1.
        assertEquals(4, UkPlaybackPolicy.next(channel, 0, now));
        assertEquals(5, UkPlaybackPolicy.next(channel, 5, now));
        assertEquals(-1, UkPlaybackPolicy.next(channel, 6, now));
    }
}
