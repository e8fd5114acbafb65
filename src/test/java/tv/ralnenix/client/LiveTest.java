/*
 * Drives MainActivity's live TV screens under Robolectric. Each test signs in as demo and first
 * waits for the summary of 8 channels, 4 films and 2 series. Channels are looked up by name in
 * Session.channels. Checks read activity fields such as liveRows, liveList and liveGroup, or the
 * text tree for guide and catch-up listings that load on real threads. The last two tests call
 * CatchupPolicy209 directly with fixed times, so they need no polling.
 */
package tv.ralnenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.ralnenix.client.Start.find;
import static tv.ralnenix.client.Start.idle;
import static tv.ralnenix.client.Start.launch;
import static tv.ralnenix.client.Start.tap;
import static tv.ralnenix.client.Start.tree;
import static tv.ralnenix.client.Start.type;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J11, J17, J18, J20, J21, J22, J24 and J25 through MainActivity against the provider and public
 * guide stand-ins; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        tv.ralnenix.stubs.DeviceKeystore.install();
        Session.clear();
        activity = (MainActivity) launch(true);
        Start.signIn("demo", "demo.pass");
        await("8 channels · 4 films · 2 series");
    }

    /**
     * The activity is finished before Session is cleared for the next test.
     */
    @After public void clear() { activity.finish(); Session.clear(); }

    /** Loops the fake clock until label shows; the stand-ins answer on real threads, so real time passes too. */
    private static View await(String label) throws InterruptedException {
        // Up to 150 rounds of 100 ms looper time and 50 ms of real sleep, then a last find() that
        // fails the test.
        for (int i = 0; i < 150; i++) {
            idle(100);
            Thread.sleep(50);
            try { return find(label); } catch (AssertionError notYet) { }
        }
        return find(label);
    }

    private Playlist.Channel channel(String name) {
        for (Playlist.Channel channel : Session.channels) if (channel.name.equals(name)) return channel;
        // An unknown name fails the test, with that name as the message.
        throw new AssertionError(name);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // liveRows holds the channels the list shows after filtering, in display order.
        for (Playlist.Channel channel : activity.liveRows) names.add(channel.name);
        return names;
    }

    @Test public void browseCategories() {
        activity.show("Channels");
        // All 8 channels show before any filter. Picking Sport sets liveGroup and narrows the rows
        // to its two channels. Picking Kids afterwards replaces that filter rather than adding to
        // it.
        assertEquals(8, activity.liveList.getCount());
        tap("Filter");
        tap("Sport");
        assertEquals("Sport", activity.liveGroup);
        assertEquals(List.of("Harbour Sport", "Match Replay"), rows());
        tap("Filter");
        tap("Kids");
        assertEquals(List.of("Little Lanterns", "Kite Cartoons"), rows());
    }

    @Test public void findChannel() throws Exception {
        activity.show("Channels");
        // findChannel141() opens the search for the current category. Matches are counted
        // asynchronously, so each result is awaited.
        activity.findChannel141();
        idle(200);
        // report matches two channels and weather matches none.
        type("Search this category", "report");
        await("2 matches · choose a channel to jump to it");
        type("Search this category", "weather");
        await("No matching channels in this category.");
    }

    @Test public void versionsRememberThePlayedOne() throws Exception {
        activity.show("Channels");
        Playlist.Channel hd = channel("City Report HD"), fhd = channel("City Report FHD");
        activity.channelDialog(hd);
        idle(200);
        tap("Channel versions");
        // The version now in use is marked Selected in the list before the other one is tapped.
        await("City Report HD · Selected");
        find("City Report FHD");
        tap("City Report FHD");
        // After FHD is played, ChannelMemory180 marks only FHD as Last played, and HD keeps its
        // plain name.
        assertEquals("City Report FHD · Last played", ChannelMemory180.label(activity, Session.provider, fhd));
        assertEquals("City Report HD", ChannelMemory180.label(activity, Session.provider, hd));
    }

    @Test public void myChannelsGroup() throws Exception {
        activity.show("Channels");
        tap("My channels");
        tap("Create group");
        type("Group name", "Evening");
        tap("Create");
        tap("Add channels");
        type("Search channels", "kite");
        // Search rows read name · group. Tapping one adds it to Evening, whose row then shows its
        // count, "Evening · 1".
        await("Kite Cartoons · Kids");
        tap("Kite Cartoons · Kids");
        tap("My channels");
        assertNotNull(find("Evening · 1"));
    }

    @Test public void guideFromProviderThenPublicFeed() throws Exception {
        // The loop waits for a "Now · " row to appear. Any one of four programme names is
        // accepted, since which one is current depends on the clock.
        activity.guideSchedule(channel("Riverside News 24"));
        await("Riverside News 24");
        for (int i = 0; i < 100 && !tree().contains("Now · "); i++) { idle(100); Thread.sleep(50); }
        assertTrue(tree(), tree().contains("Morning Headlines") || tree().contains("Weather Watch") || tree().contains("Market Report") || tree().contains("World Desk"));
        activity.guideSchedule(channel("Harbour One"));
        // Harbour One shows its loading text first, then one of three programme names once its
        // listings arrive.
        await("Loading the guide…");
        for (int i = 0; i < 100 && !tree().contains("Now · "); i++) { idle(100); Thread.sleep(50); }
        String guide = tree();
        assertTrue(guide, guide.contains("Coastal Kitchen") || guide.contains("Harbour Lights") || guide.contains("The Evening Tide"));
    }

    @Test public void catchUpDayAndProgramme() throws Exception {
        // Configures two days of catch-up for supplier 103. The entry then counts one channel, and
        // Harbour Sport's row reads "Up to 2 days".
        Catchup209.configure(new JSONObject("{\"catchup\":{\"channels\":[{\"supplierId\":\"103\",\"days\":2}]}}"));
        activity.show("Channels");
        tap("Catch-up TV · 1 channels");
        tap("Harbour Sport\nUp to 2 days · Sport");
        await("Harbour Sport");
        // Stops as soon as the programme count line appears, within 100 rounds.
        for (int i = 0; i < 100; i++) { idle(100); Thread.sleep(50); if (tree().contains("programmes · select")) break; }
        assertTrue(tree(), tree().contains("programmes · select to see details and play"));
    }

    @Test public void replayGrid() throws Exception {
        activity.show("Channels");
        tap("Catch-up");
        // Keeps waiting while the prompt is missing or listings are still loading, up to 200
        // rounds, since the prompt can appear before the grid fills.
        for (int i = 0; i < 200 && (!tree().contains("Select a current programme to watch from start") || tree().contains("Loading programme listings")); i++) { idle(100); Thread.sleep(50); }
        String grid = tree();
        assertTrue(grid, grid.contains("Select a current programme to watch from start"));
        assertTrue(grid, grid.contains("Morning Headlines") || grid.contains("Weather Watch") || grid.contains("Market Report") || grid.contains("World Desk"));
    }

    /** J15: Home offers the channels the player recorded again. */
    @Test public void homeOffersTheChannelsThePlayerRecorded() throws Exception {
        activity.providerPlay(channel("Riverside News 24"));
        // providerPlay starts PlayerActivity. Finishing it and following back lets Home offer the
        // channel again.
        for (int i = 0; i < 100 && !(Start.follow() instanceof PlayerActivity); i++) { idle(100); Thread.sleep(20); }
        Start.follow().finish();
        Start.follow();
        activity.show("Library");
        find("Watch Riverside News 24 again");
    }

    /** Hidden categories, stored as Manage categories' "Apply changes" stores them, leave Live TV, Movies (and its count), search and Search everything. */
    @Test public void hiddenCategoriesLeaveLiveAndSearch() throws Exception {
        java.util.Set<String> tokens = new java.util.HashSet<>();
        // Both hidden tokens go into one set, stored as a single preference. hidden("Channels")
        // reads back only Sport from it.
        CategoryVisibility.bulk(Session.provider.preferenceScope(), "Channels", List.of("Sport"), tokens, false);
        CategoryVisibility.bulk(Session.provider.preferenceScope(), "Movies", List.of("12"), tokens, false);
        activity.visibilityPrefs.edit().putStringSet("hidden", tokens).apply();
        assertEquals(java.util.Set.of("Sport"), activity.hidden("Channels"));
        activity.show("Channels");
        // Hiding Sport removes its two channels from the eight, leaving 6.
        assertEquals(6, activity.liveList.getCount());
        assertFalse(rows().contains("Harbour Sport"));
        // searchChannels193(null) must not return any Sport channel either.
        for (Playlist.Channel channel : activity.searchChannels193(null)) assertFalse(channel.group.equals("Sport"));
        activity.show("Movies");
        // Hiding category 12 leaves two of the four films, so the count line reads "2 films · 1
        // categories", and no Comedy label remains.
        assertEquals(2, activity.browseGrid.getAdapter().getCount());
        assertFalse(tree().contains("Comedy"));
        find("2 films · 1 categories");
        activity.show("Search");
        type("Search films and series", "wellies");
        // A search for wellies now finds nothing, both here and in the premium home's Search
        // everything dialog below.
        await("No matching films or series");
        activity.show("Library");
        // Clicks the Button labelled Search among the touchable views of the view tagged
        // premium-home.
        for (View button : activity.content.findViewWithTag("premium-home").getTouchables()) if (button instanceof android.widget.Button && "Search".contentEquals(((android.widget.Button) button).getText())) button.performClick();
        idle(200);
        type("Search TV, films or series", "wellies");
        await("No matching titles or channels");
    }

    /** Catch-up: only finished, archived programmes that started inside the channel's window are offered. */
    @Test public void catchUpDayBounds() {
        // now is ten days in, so a two-day window opens at now - 2 * DAY. inside starts 1 min
        // after that and has ended. before starts 1 min earlier, even though it ends inside the
        // window. airing has not ended yet, and unarchived has its archive flag false.
        long now = 10 * CatchupPolicy209.DAY;
        CatchupPolicy209.Programme inside = new CatchupPolicy209.Programme("a", "", now - 2 * CatchupPolicy209.DAY + 60_000, now - 2 * CatchupPolicy209.DAY + 1_860_000, true, "");
        CatchupPolicy209.Programme before = new CatchupPolicy209.Programme("b", "", now - 2 * CatchupPolicy209.DAY - 60_000, now - 2 * CatchupPolicy209.DAY + 1_000_000, true, "");
        CatchupPolicy209.Programme airing = new CatchupPolicy209.Programme("c", "", now - 600_000, now + 600_000, true, "");
        CatchupPolicy209.Programme unarchived = new CatchupPolicy209.Programme("d", "", now - 3_600_000, now - 1_800_000, false, "");
        assertTrue(CatchupPolicy209.available(inside, 2, now));
        assertFalse(CatchupPolicy209.available(before, 2, now));
        assertFalse(CatchupPolicy209.available(airing, 2, now));
        assertFalse(CatchupPolicy209.available(unarchived, 2, now));
    }

    /** The chosen programme plays from the provider's timeshift path: its minutes and start in the account's zone. */
    @Test public void catchUpPlaysTheChosenProgramme() throws Exception {
        long start = 1_704_103_200_000L; // 2024-01-01 10:00 in London
        // The programme lasts 1 800 001 ms, which is 30 min and 1 ms, yet the path shows 31, so a
        // part minute counts as a whole one. The start is written in the zone passed to replay().
        CatchupPolicy209.Programme programme = new CatchupPolicy209.Programme("a", "", start, start + 1_800_001L, true, "");
        // The live path's user, percent-encoded password and stream id are reused. live becomes
        // timeshift, and .m3u8 becomes .ts.
        CatchupPolicy209.Source source = new CatchupPolicy209.Source("https://provider.example/live/demo/demo%2Epass/103.m3u8");
        assertEquals("https://provider.example/timeshift/demo/demo%2Epass/31/2024-01-01:10-00/103.ts",
                source.replay(programme, 2, start + CatchupPolicy209.DAY, "Europe/London"));
    }
}
