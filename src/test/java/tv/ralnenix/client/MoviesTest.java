/*
 * Signs in to the stub provider before each test, then browses a category, opens film and series
 * details, searches, and checks Continue watching and Favourites through MainActivity's own views
 * and adapters. Progress is written straight into ProgressStore for the signed-in provider, so the
 * Continue watching cut-off can be tested at exact positions. Views without a label are dug out of
 * the content tree by type or tag.
 */
package tv.ralnenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.ralnenix.client.Start.find;
import static tv.ralnenix.client.Start.idle;
import static tv.ralnenix.client.Start.launch;
import static tv.ralnenix.client.Start.rows;
import static tv.ralnenix.client.Start.tap;
import static tv.ralnenix.client.Start.type;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J27 (browse), J28 (details, seasons, episodes), J31 (search) and J14 (continue watching)
 * through MainActivity against the Xtream stand-in; then their rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoviesTest {
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        Session.clear();
        activity = (MainActivity) launch(true);
        Start.signIn("demo", "demo.pass");
        await("8 channels · 4 films · 2 series");
    }

    @After public void clear() { Session.clear(); }

    /**
     * Up to 150 passes of 100 ms fake clock and 50 ms real time; the last find fails naming the
     * missing label.
     */
    private static View await(String label) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            idle(100);
            Thread.sleep(50);
            try { return find(label); } catch (AssertionError notYet) { }
        }
        return find(label);
    }

    /**
     * Reads names from the adapter, so rows the grid has not drawn still count.
     */
    private List<String> titles(MainActivity.TitleAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.peek(i).name);
        return names;
    }

    @Test public void browsesACategoryAndOpensAMovie() throws Exception {
        tap("Movies");
        tap("Comedy");
        rows(activity.browseGrid, 1);
        // Comedy holds exactly these two titles, in this order, and Back to titles restores the
        // same two.
        assertEquals(List.of("Two Left Wellies", "The Borrowed Bicycle"), titles((MainActivity.TitleAdapter) activity.browseGrid.getAdapter()));
        activity.browseGrid.performItemClick(null, 0, 0);
        await("A farmer loses one boot and gains a village.");
        find("Movie · 1 hr 28 min · Comedy");
        tap("Back to titles");
        assertEquals(2, activity.browseGrid.getAdapter().getCount());
    }

    /** Seasons come in number order, episodes in episode order; a season's row opens its episode. */
    @Test public void opensASeriesSeasonAndEpisode() throws Exception {
        tap("Series");
        rows(activity.browseGrid, 0);
        activity.browseGrid.performItemClick(null, 0, 0);
        await("Season 1\n3 episodes");
        tap("Season 1\n3 episodes");
        ListView episodes = (ListView) activity.content.findViewWithTag("demand-focus");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < episodes.getCount(); i++) names.add(((OnDemand.Episode) episodes.getItemAtPosition(i)).name);
        assertEquals(List.of("The Stopped Clock", "Lanterns", "The Ferry Bell"), names);
        episodes.performItemClick(null, 0, 0);
        idle(200);
        find("Episode 1 · The Stopped Clock");
        find("The clockmaker's shop is found open and empty.");
        // Two Backs leave the episode, then the season's list, landing on the series page with
        // Season 2.
        activity.onBackPressed();
        activity.onBackPressed();
        find("Season 2\n2 episodes");
    }

    /** Every word must match; fewer than two characters search nothing. */
    @Test public void searchesAWordButNotOneLetter() throws Exception {
        tap("Search");
        type("Search films and series", "l");
        // The search runs only after a delay, so the clock passes it before the message is
        // checked.
        idle(600);
        find("Enter at least two characters");
        // The field is found by the text it holds, so after typing l it is looked up as l.
        type("l", "ledger");
        await("1 result");
        await("The Ferryman's Ledger"); // its card, once the grid has read the row
        assertEquals(List.of("The Ferryman's Ledger"), titles(activity.searchAdapter));
        // Closing the screen while a query waits out its delay leaves nothing to run.
        type("ledger", "gull");
        Start.shown.pop().pause().stop().destroy();
        idle(600);
    }

    /** A title half watched is listed; one watched into its last twentieth (at most 2 min) is not. */
    @Test public void continueWatchingKeepsUnfinishedTitlesUntilTheyEnd() throws Exception {
        OnDemand.Title film = Session.movies.titles.get(0);
        ViewingProgress.Item identity = halfWatched(film);
        tap("Movies");
        find("Continue watching");
        assertEquals(List.of(film), activity.continueTitles);
        // For the 104 min film the last twentieth is 5.2 min, capped at 2 min; 110 s left is
        // inside that cap, so the title counts as ended and leaves the list.
        ProgressStore.of(Session.provider).update(identity, identity.duration - 110_000L, identity.duration, true, false, false, 2);
        activity.show("Movies");
        assertTrue(activity.continueTitles.isEmpty());
    }

    private static ViewingProgress.Item halfWatched(OnDemand.Title film) {
        ViewingProgress.Item identity = new ViewingProgress.Item(false, film.id, film.playable.id, film.category, 0, 0, 0, false);
        // 104 minutes in milliseconds, saved at half, 52 minutes in.
        long duration = 104 * 60_000L;
        ProgressStore.of(Session.provider).update(identity, duration / 2, duration, true, false, false, 1);
        // Returns the stored item, read back by playable id, so callers use the saved duration.
        return ProgressStore.of(Session.provider).get(film.playable.id);
    }

    /** J62: "Clear viewing progress" (SharpStyle's Viewing history sheet calls it by this name) empties Continue watching. */
    @Test public void clearsTheViewingHistory() throws Exception {
        halfWatched(Session.movies.titles.get(1));
        // Calls the action behind Clear viewing progress directly, without opening the sheet.
        activity.lambda$settings$30();
        activity.show("Movies");
        assertTrue(activity.continueTitles.isEmpty());
    }

    /** J32: a saved film stays saved over a restart, is listed under Favourites and leaves on Remove (MainActivity$8). */
    @Test public void aFavouriteSurvivesARestartAndLeavesOnRemove() throws Exception {
        tap("Movies");
        rows(activity.browseGrid, 1);
        // Position 1 is the second film, Paper Boats, as the Favourites check later confirms.
        activity.browseGrid.performItemClick(null, 1, 1);
        await("Add to favourites");
        tap("Add to favourites");
        find("Saved \u2713");
        activity.finish();
        // Finishing the screen and clearing the Session before signing in again shows the
        // favourite comes back from storage.
        Session.clear();
        signIn();
        tap("Favourites");
        ListView list = null;
        for (int i = 0; i < activity.content.getChildCount(); i++) if (activity.content.getChildAt(i) instanceof ListView) list = (ListView) activity.content.getChildAt(i);
        // The list gets its adapter only once favourites are resolved, so that is awaited first.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) { idle(100); Thread.sleep(50); }
        assertEquals("Paper Boats", ((FavouriteResolution.Entry) list.getAdapter().getItem(0)).name);
        // Filter 3 leaves no rows and filter 2 shows the film again, so Remove acts on its row,
        // built here through getView.
        activity.favouriteFilters.select(3);
        assertEquals(0, list.getAdapter().getCount());
        activity.favouriteFilters.select(2);
        button(list.getAdapter().getView(0, null, list), "Remove").performClick();
        idle(200);
        assertTrue(activity.saved.isEmpty());
    }

    private static Button button(View view, String label) {
        // Depth-first search for the first Button whose text equals label; null if there is none.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
