/*
 * Drives MainActivity's Cinema page end to end under Robolectric. Before each test, Stubs.start()
 * runs, Session is cleared and the activity is launched. Most tests then store KEY as tmdb_token
 * in the online_sources preferences before tapping Cinema. Answers arrive on real threads, so
 * every wait pairs idle() on the looper clock with Thread.sleep(). Each wait polls for one of
 * three things: a label appearing, a label vanishing, or an Intent being started. Activities
 * launched from the page are caught by next(), which builds each one with the Intent it was
 * started with. This lets a chain such as Cinema, then the web player, then PlayerActivity be
 * followed and checked step by step.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.ralnenix.client.Start.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.ralnenix.client.online.MoviesCatalogue;

/**
 * J33 (films now in cinemas, by region), J35 (the metadata key), J36 and J39 (a source played, then
 * continue watching), J37 (the web player) and J38 (the Online screen) through MainActivity, against the
 * metadata and source stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CinemaTest {
    /** A key stubs/data/metadata.json accepts (an API key: 32 hex digits). */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Recreated by start() before every test. useKey(), the region checks and next() all read from
     * this instance.
     */
    private MainActivity activity;

    @Before public void start() {
        tv.ralnenix.stubs.Stubs.start();
        // Session.clear() runs both here and in clear(), so no test begins with a session left by
        // another.
        Session.clear();
        activity = (MainActivity) launch(true);
    }

    @After public void clear() { Session.clear(); }

    /**
     * commit() writes synchronously, so the token is stored before the next tap asks the page for
     * listings.
     */
    private void useKey() { activity.getSharedPreferences("online_sources", 0).edit().putString("tmdb_token", KEY).commit(); }

    /** Loops the fake clock until label shows; the stand-ins answer on real threads, so real time passes too. */
    static View await(String label) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time and 50 ms of real sleep, about 10 s of wall
        // time. After that, the final find() lets its AssertionError fail the test.
        for (int i = 0; i < 200; i++) {
            idle(100);
            Thread.sleep(50);
            // find() signals absence by throwing AssertionError, which is swallowed here until the
            // loop runs out.
            try { return find(label); } catch (AssertionError notYet) { }
        }
        return find(label);
    }

    private void region(String from, String to) throws InterruptedException {
        // The picker's label is the current region followed by two spaces and ▾, so from must name
        // the region shown now.
        tap(from + "  ▾");
        tap(to);
    }

    @Test public void listsTheFilmsNowInCinemasForEachRegion() throws Exception {
        useKey();
        tap("Cinema");
        await("Copper Orbit");
        await("Night Ferry");
        // Night Ferry opened in the UK only; Copper Orbit in both.
        region("UK + USA", "USA");
        // This wait runs the other way: it loops until Night Ferry is gone from activity.content,
        // since text() returns null when no TextView matches.
        for (int i = 0; i < 200 && text(activity.content, "Night Ferry") != null; i++) { idle(100); Thread.sleep(50); }
        assertNull(text(activity.content, "Night Ferry"));
        find("Copper Orbit");
        region("USA", "UK");
        await("Night Ferry");
        find("Copper Orbit");
    }

    @Test public void keepsTheKeyOnlyWhenItLooksLikeOne() throws Exception {
        tap("Cinema");
        // With no key stored, the page shows its empty-state text, and the whole string, notice
        // included, must match exactly.
        await("No cinema movies found here. Tap Next to continue. · Cinema listings could not be refreshed Refresh from ⋮.");
        MoviesCatalogue.catalogueSettings(activity);
        idle(200);
        // A value that does not look like a key is refused with the toast checked below, and
        // contains() shows nothing was stored.
        type("YOUR_TMDB_API_KEY", "not a key!");
        tap("Use TMDB");
        assertEquals("Enter your TMDB API key or Read Access Token", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("online_sources", 0).contains("tmdb_token"));
        MoviesCatalogue.catalogueSettings(activity);
        idle(200);
        // KEY, 32 hex digits, is stored exactly as typed and lets the listings load.
        type("YOUR_TMDB_API_KEY", KEY);
        tap("Use TMDB");
        assertEquals(KEY, activity.getSharedPreferences("online_sources", 0).getString("tmdb_token", ""));
        await("Copper Orbit");
    }

    /** Waits for the activity to start another one, and builds it as the system would. */
    private static android.app.Activity next(android.app.Activity from, Class<?> expected) throws Exception {
        Intent started = null;
        // Polls up to 200 rounds. getNextStartedActivity() removes the Intent it returns, so each
        // started activity is handed out once.
        for (int i = 0; i < 200 && started == null; i++) { idle(100); Thread.sleep(50); started = shadowOf(from).getNextStartedActivity(); }
        assertNotNull("nothing started from " + from, started);
        // Class names are compared, so an Intent for any other activity fails here rather than in
        // the caller's cast.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // setup() runs the create, start, post-create and resume steps with the captured Intent,
        // so the new activity reads the same extras it was sent.
        return org.robolectric.Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup().get();
    }

    @Test public void anEmbedPlaysInTheWebPlayerWhichHandsItsMediaToTheNativePlayer() throws Exception {
        useKey();
        tap("Cinema");
        await("Night Ferry");
        tap("Night Ferry");
        tap("Watch now");
        android.app.Activity web = next(activity, tv.ralnenix.client.online.WebPlayerActivity.class);
        // The web player gets an embed page address in its url extra. It then starts
        // PlayerActivity with the media address that page hands it, which is checked next.
        assertEquals("https://www.2embed.cc/embed/tt9910205", web.getIntent().getStringExtra("url"));
        android.app.Activity player = next(web, PlayerActivity.class);
        assertEquals("https://text-script.vidfix.cc/media/night-ferry-web.mp4", ((PlayerActivity) player).uri);
        player.finish(); web.finish();
    }

    @Test public void theOnlineScreenOpensFromTheRail() throws Exception {
        useKey();
        tap("Cinema");
        tap("Online");
        // Tapping Online on the rail starts OnlineActivity. Its window is then searched directly
        // with text(), since its views are not under activity.content.
        android.app.Activity online = next(activity, tv.ralnenix.client.online.OnlineActivity.class);
        View decor = online.getWindow().getDecorView();
        for (int i = 0; i < 200 && text(decor, "Copper Orbit") == null; i++) { idle(100); Thread.sleep(50); }
        assertNotNull(tree(), text(decor, "Copper Orbit"));
        // isFinishing() is still false after the listing loaded, so the screen stays open.
        assertFalse(online.isFinishing());
    }

    /** J36 and J39: Watch now plays the best source (direct 1080p) natively; its place is kept for Continue watching. */
    @Test public void watchNowPlaysTheBestSourceAndItComesBackUnderContinueWatching() throws Exception {
        useKey();
        tap("Cinema");
        await("Copper Orbit");
        tap("Copper Orbit");
        tap("Watch now");
        android.app.Activity player = next(activity, PlayerActivity.class);
        // The chosen source travels as JSON text in the selected string of the
        // rivaltv_cinema_context bundle extra. Its label names the 1080p source.
        assertEquals("Copper Orbit 1080p", new org.json.JSONObject(player.getIntent().getBundleExtra("rivaltv_cinema_context").getString("selected")).getString("label"));
        // The cinema player keeps the place every 15 s while it plays.
        android.content.SharedPreferences places = activity.getSharedPreferences("cinema_playback", 0);
        // Waits up to 300 rounds for the saved position under position:movie:910204:0:0 to pass 10
        // 000 ms. With a save every 15 s, that happens at the first save made during playback.
        for (int i = 0; i < 300 && places.getLong("position:movie:910204:0:0", 0) <= 10_000; i++) { idle(100); Thread.sleep(20); }
        // The player's state is captured before finish(), so a failing assertion below can print
        // it.
        String state = PlayerTest.state((PlayerActivity) player);
        player.finish();
        idle(200);
        // Checked after finish() and idling, so the saved place survives the player closing.
        assertTrue(state, places.getLong("position:movie:910204:0:0", 0) > 10_000);
        // Options → History: the page's Continue watching button, which the TV layout keeps behind its Options menu.
        text(activity.content, "History").performClick();
        idle(200);
        // The History entry shows whole minutes by integer division by 60000. For example, a saved
        // 75 000 ms reads "1 min" and 130 000 ms reads "2 min".
        assertTrue(tree(), tree().contains("\"Copper Orbit · " + places.getLong("position:movie:910204:0:0", 0) / 60000 + " min\""));
    }

    /** The view under root whose text is label, shown or not. */
    private static View text(View view, String label) {
        // Depth-first search that returns the first match or null. contentEquals compares against
        // the TextView's CharSequence, and visibility is never checked.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = text(((android.view.ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
