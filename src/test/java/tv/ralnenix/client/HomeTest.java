/*
 * Drives MainActivity's Home page under Robolectric. Before each test, the Stubs services and
 * DeviceKeystore are installed, Session is cleared and the activity is launched. Most tests sign
 * in through the login form and wait for the library and featured items to load. They then inspect
 * activity fields such as featureItems, homeFeature and featureIndicator, or texts shown after
 * show("Library"). The online rails need a tmdb_token in the online_sources preferences, written
 * before the page is shown again. Waits pair idle() with Thread.sleep() because answers come back
 * on real threads.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import android.view.View;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J12 (Home: featured carousel and rails), J13 (the online home) and J16 (recommendations) through
 * MainActivity against the provider, featured-feed, extras and metadata stand-ins; then Home's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    private MainActivity activity;

    @Before public void start() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        tv.ralnenix.stubs.DeviceKeystore.install();
        Session.clear();
        activity = (MainActivity) launch(true);
    }

    @After public void clear() { Session.clear(); }

    /**
     * Up to 150 rounds, about 7.5 s of real sleep, before the final find() fails the test.
     */
    private static View await(String label) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            idle(100);
            Thread.sleep(50);
            try { return find(label); } catch (AssertionError notYet) { }
        }
        return find(label);
    }

    private void signIn(String server) throws InterruptedException {
        tap("Sign in");
        type("https://your-provider.com", server);
        type("Username", "demo");
        type("Password", "demo.pass");
        activity.loginConnect.performClick();
        // Refresh library appearing marks the end of sign-in, but the carousel can still be empty
        // then. The loop waits up to 150 rounds for featureItems to fill.
        await("Refresh library");
        for (int i = 0; i < 150 && activity.featureItems.isEmpty(); i++) { idle(100); Thread.sleep(50); }
    }

    private static final String CAROUSEL = "Featured titles. Swipe or use left and right to browse.";

    private void swipe(boolean left) { Start.swipe(CAROUSEL, left); }

    private String indicator() { return activity.featureIndicator.getText().toString(); }

    /** J53: Home without a library offers the bundled sample film; it saves to Favourites and plays. */
    @Test public void homeOffersTheSampleFilmWhichPlays() throws Exception {
        tap("Add to favourites");
        // Nothing is signed in yet, so the sample film is saved under Session.SAMPLE_ID.
        assertTrue(FavouriteStore.ids(activity, null).contains(Session.SAMPLE_ID));
        tap("Play sample film");
        // Start.follow() returns the activity now in front. The test waits for it to become
        // PlayerActivity, and then for its player to be playing.
        for (int i = 0; i < 150 && !(Start.follow() instanceof PlayerActivity); i++) { idle(100); Thread.sleep(20); }
        PlayerActivity player = (PlayerActivity) Start.follow();
        for (int i = 0; i < 150 && !player.player.isPlaying(); i++) { idle(100); Thread.sleep(20); }
        assertEquals(Session.SAMPLE_URI, player.uri);
        assertTrue(player.player.isPlaying());
        player.finish();
        Start.follow();
    }

    @Test public void homeFeaturesTheWeeksTitlesAndOpensOne() throws Exception {
        signIn("https://view.hostline.example");
        // This server's feed supplies four featured titles. The test waits until all four are in,
        // then checks their order as listed.
        for (int i = 0; i < 150 && activity.featureItems.size() != 4; i++) { idle(100); Thread.sleep(50); }
        StringBuilder names = new StringBuilder();
        for (OnDemand.Title title : activity.featureItems) names.append(title.name).append(';');
        assertEquals("The Quiet Lighthouse;Fog Over Millbrook;Two Left Wellies;The Ferryman's Ledger;", names.toString());
        tap("More info");
        // More info opens the current feature, so demandTitle is the very object held in
        // homeFeature.
        assertSame(activity.homeFeature, activity.demandTitle);
    }

    @Test public void theCarouselWrapsAtBothEndsAndARailOpensItsPage() throws Exception {
        signIn("https://provider.example");
        assertEquals(6, activity.featureItems.size());
        swipe(true);
        // Swiping with left true steps forward and wraps from the last item to the first, so at
        // most six more swipes reach 1 / 6. From there, left false wraps back to 6 / 6.
        for (int i = 0; i < 6 && !indicator().startsWith("1 /"); i++) swipe(true);
        assertEquals(activity.featureItems.get(0), activity.homeFeature);
        swipe(false);
        assertEquals("6 / 6", indicator());
        swipe(true);
        assertEquals("1 / 6", indicator());
        tap("View all");
        assertEquals("Movies", activity.page);
    }

    @Test public void withoutTheWeeklyFeedTheNewestTitlesAreFeatured() throws Exception {
        signIn("https://provider.example");
        OnDemand.Title newest = activity.featureItems.get(0);
        // Without a weekly feed, the carousel runs newest first: no item's added value exceeds the
        // first one's.
        for (OnDemand.Title title : activity.featureItems) assertTrue(title.added <= newest.added);
        assertEquals("The Ferryman's Ledger", newest.name);
    }

    @Test public void theOnlineHomeListsPopularTitles() throws Exception {
        signIn("https://provider.example");
        // apply() is enough because the preference is read in this process after show("Library")
        // runs.
        activity.getSharedPreferences("online_sources", 0).edit().putString("tmdb_token", "ralnenix-demo-token").apply();
        activity.show("Library");
        await("Copper Orbit");
        await("Popular series");
        await("Orbit Station Nine");
    }

    /** J34: the online home's "View all" of New releases opens the metadata catalogue at that category. */
    @Test public void newReleasesOpenTheCatalogueAtTheirCategory() throws Exception {
        signIn("https://provider.example");
        activity.getSharedPreferences("online_sources", 0).edit().putString("tmdb_token", "ralnenix-demo-token").apply();
        activity.show("Library");
        ((android.view.ViewGroup) await("New releases").getParent()).getChildAt(1).performClick();
        // The catalogue's description confirms both the category and the newest-first order were
        // carried over.
        await("Category: New releases. Current order newest. Long press for sorting and provider library.");
        await("Night Ferry (2026). Select for details; long press for favourites.");
    }

    @Test public void aRejectedMetadataTokenShowsItsMessage() throws Exception {
        signIn("https://provider.example");
        // With a token the service refuses, the page still shows the titles it has, along with
        // this notice.
        activity.getSharedPreferences("online_sources", 0).edit().putString("tmdb_token", "not-a-known-token").apply();
        activity.show("Library");
        await("Some listings could not refresh. Showing available titles.");
    }

    @Test public void homeRecommendsBecauseYouWatchedATitle() throws Exception {
        signIn("https://view.hostline.example");
        // Records 20 minutes of a 90-minute item at the current time. The Because you watched rail
        // then names The Quiet Lighthouse from it.
        ProgressStore.of(Session.provider).update(new ViewingProgress.Item(false, "201", "201", "11", 0, 0, 0, false),
                20 * 60_000L, 90 * 60_000L, true, false, false, System.currentTimeMillis());
        activity.show("Library");
        TextView rail = (TextView) await("Because you watched or saved The Quiet Lighthouse");
        // isShown() also needs every parent to be visible, so the rail is actually displayed, not
        // merely present in the tree.
        assertTrue(rail.isShown());
    }

    @Test public void aRailLeavesOutHiddenCategories() throws Exception {
        signIn("https://view.hostline.example");
        await("Number 1, The Quiet Lighthouse, MOVIE");
        Set<String> hidden = new HashSet<>();
        // bulk() adds the hidden token for category 11 of Movies, in this provider's scope, to the
        // set. The set is then stored under hidden before the page is shown again.
        CategoryVisibility.bulk(Session.provider.preferenceScope(), "Movies", Collections.singleton("11"), hidden, false);
        activity.visibilityPrefs.edit().putStringSet("hidden", hidden).apply();
        activity.show("Library");
        await("Number 1, Two Left Wellies, MOVIE");
        // The Quiet Lighthouse, number 1 before, must be gone, leaving Two Left Wellies in first
        // place.
        assertThrows(AssertionError.class, () -> find("The Quiet Lighthouse, MOVIE"));
    }
}
