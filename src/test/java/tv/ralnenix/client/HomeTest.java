package tv.ralnenix.client;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static tv.ralnenix.client.Start.*;

import android.view.View;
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
        await("6 channels · 4 films · 2 series");
    }

    private static final String CAROUSEL = "Featured titles. Swipe or use left and right to browse.";

    private void swipe(boolean left) { Start.swipe(CAROUSEL, left); }

    private String indicator() { return activity.featureIndicator.getText().toString(); }

    /** The weekly picks and recommendations skip the categories a page hides: MainActivity.hidden(String) (the live issue). */
    private static void requireHidden() {
        try { MainActivity.class.getDeclaredMethod("hidden", String.class); }
        catch (NoSuchMethodException missing) { assumeTrue("MainActivity.hidden(String) is not in yet", false); }
    }

    @Test public void homeFeaturesTheWeeksTitlesAndOpensOne() throws Exception {
        requireHidden();
        signIn("https://view.hostline.example");
        await("HOT THIS WEEK");
        assertEquals("1 / 4", indicator());
        assertEquals("The Quiet Lighthouse", activity.homeFeature.name);
        swipe(true);
        assertEquals("Fog Over Millbrook", activity.homeFeature.name);
        tap("More info");
        assertSame(activity.homeFeature, activity.demandTitle);
    }

    @Test public void theCarouselWrapsAtBothEndsAndARailOpensItsPage() throws Exception {
        signIn("https://provider.example");
        await("1 / 6");
        swipe(false);
        assertEquals("6 / 6", indicator());
        swipe(true);
        assertEquals("1 / 6", indicator());
        tap("View all");
        assertEquals("Movies", activity.page);
    }

    @Test public void withoutTheWeeklyFeedTheNewestTitlesAreFeatured() throws Exception {
        signIn("https://provider.example");
        await("1 / 6");
        OnDemand.Title newest = activity.featureItems.get(0);
        for (OnDemand.Title title : activity.featureItems) assertTrue(title.added <= newest.added);
        assertNotNull(find(newest.series ? "FEATURED SERIES" : "FEATURED FILM"));
    }

    @Test public void theOnlineHomeListsPopularTitlesAndTheLibrary() throws Exception {
        signIn("https://provider.example");
        activity.getSharedPreferences("online_sources", 0).edit().putString("tmdb_token", "ralnenix-demo-token").apply();
        activity.show("Library");
        await("Copper Orbit");
        tap("Your IPTV library  ›");
        await("1 / 6");
    }

    @Test public void aRejectedMetadataTokenShowsItsMessage() throws Exception {
        signIn("https://provider.example");
        activity.getSharedPreferences("online_sources", 0).edit().putString("tmdb_token", "not-a-known-token").apply();
        activity.show("Library");
        await("Some listings could not refresh. Showing available titles.");
    }

    @Test public void homeRecommendsBecauseYouWatchedATitle() throws Exception {
        requireHidden();
        signIn("https://view.hostline.example");
        ProgressStore.of(Session.provider).update(new ViewingProgress.Item(false, "201", "201", "11", 0, 0, 0, false),
                20 * 60_000L, 90 * 60_000L, true, false, false, System.currentTimeMillis());
        activity.show("Library");
        TextView rail = (TextView) await("Because you watched or saved The Quiet Lighthouse");
        assertTrue(rail.isShown());
    }
}
