/*
 * Plays media through MainActivity and PlayerActivity against the stub services and checks what
 * the player shows and what Session records. Each test launches the TV form with an empty Session.
 * Afterwards it finishes any player still in front and clears the Session again. The rule tests
 * read the bracketed code in failureMessage, while progress is made by stopping a film at 1:00 and
 * then playing it again or reading Home.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import android.app.Activity;
import android.view.KeyEvent;
import androidx.media3.common.Player;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The player through MainActivity: J53 (the sample film), J29 (resume), J14 (Continue watching),
 * J30 (the next episode), J51 (background audio), J50 (friendly errors); then the rules: provider
 * media resolved through encrypted DNS, media outside the provider's scope refused, an HTTP error's
 * message, background audio refused under a PIN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    private MainActivity main;

    @Before public void start() {
        tv.ralnenix.stubs.Stubs.start();
        Session.clear();
        main = (MainActivity) launch(true);
    }

    @After public void stop() {
        PlayerActivity activity = top();
        // Finishing the player and following the result returns MainActivity to the front before
        // the Session is cleared.
        if (activity != null) { activity.finish(); follow(); }
        Session.clear();
    }

    /** The player when it is in front (Start.follow brings up what the app starts). */
    private static PlayerActivity top() {
        Activity front = follow();
        return front instanceof PlayerActivity ? (PlayerActivity) front : null;
    }

    private void play(String uri, String title) {
        main.play(uri, title);
        // play only starts PlayerActivity; the idle lets that start be handled.
        idle(200);
    }

    /** Lets the fake clock and real time pass (the account check runs on a real thread) until the player is ready or failed. */
    static PlayerActivity settled() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle(100);
            Thread.sleep(20);
            PlayerActivity activity = top();
            // STATE_ENDED is larger than STATE_READY, so an ended player also counts as settled; a
            // failure message counts whatever the player's state.
            if (activity != null && (activity.failureMessage != null || activity.player != null && activity.player.getPlaybackState() >= Player.STATE_READY)) return activity;
        }
        // 200 passes of 100 ms fake clock and 20 ms real sleep, at least 4 s of real waiting.
        throw new AssertionError("the player neither played nor failed");
    }

    /** Waits (fake clock and real time) until PlayerActivity is in front. */
    private static PlayerActivity opened() throws InterruptedException {
        for (int i = 0; i < 200 && top() == null; i++) { idle(100); Thread.sleep(20); }
        return top();
    }

    /**
     * A film item, not an episode, with the fixed id 7 and the given media id.
     */
    private static ViewingProgress.Item movie(String id) { return new ViewingProgress.Item(false, "7", id, "", 0, 0, 0, false); }

    @Test public void sampleFilmPlaysToItsEndAndStopReturnsToTheSamePage() throws Exception {
        main.show("Settings");
        play(Session.SAMPLE_URI, "Big Buck Bunny");
        PlayerActivity activity = settled();
        assertNull(activity.failureMessage);
        // The film lasts 125 s of the clock, which passes here faster than real time.
        for (int i = 0; i < 600 && activity.player.getPlaybackState() != Player.STATE_ENDED; i++) { idle(500); Thread.sleep(10); }
        assertEquals(Player.STATE_ENDED, activity.player.getPlaybackState());
        // DPAD_UP brings up the controls so Stop can be tapped.
        key(KeyEvent.KEYCODE_DPAD_UP);
        tap("Stop");
        assertSame(main, follow());
        assertFalse(Session.playbackActive);
        // Stop returns to the page playback began from, Settings, not to Library.
        assertEquals("Settings", main.page);
    }

    @Test public void aLiveChannelPlaysFromTheStandIn() throws Exception {
        play("https://provider.example/live/demo/demo%2Epass/101.ts", "Riverside News 24");
        PlayerActivity activity = settled();
        assertNull(activity.failureMessage);
        step("wait:1000");
        assertTrue(state(activity), activity.player.isPlaying());
    }

    /**
     * One line of player state for assertion messages; with no player it is a fixed text.
     */
    static String state(PlayerActivity a) { return a.player == null ? "no player" : "state=" + a.player.getPlaybackState() + " pwr=" + a.player.getPlayWhenReady() + " supp=" + a.player.getPlaybackSuppressionReason() + " err=" + a.player.getPlayerError() + " fail=" + a.failureMessage + " pos=" + a.player.getCurrentPosition() + " buf=" + a.player.getBufferedPosition() + " finishing=" + a.isFinishing(); }

    /** J47: the options sheet's audio picker lists the stream's track; a screen-size inset moves the controls in at once. */
    @Test public void theAudioPickerListsTheTrackAndAScreenInsetMovesTheControls() throws Exception {
        play("https://provider.example/live/demo/demo%2Epass/101.ts", "Riverside News 24");
        PlayerActivity activity = settled();
        key(KeyEvent.KEYCODE_DPAD_UP);
        tap("Options");
        tap("Audio");
        assertTrue(find("Audio track 1").isShown());
        tap("Done");
        int before = activity.controls.getPaddingBottom();
        tap("Options");
        tap("Screen size");
        tap("Small inset");
        // The inset pads the controls' bottom, checked as larger than before.
        assertTrue(activity.controls.getPaddingBottom() > before);
    }

    @Test public void theChannelPanelSwitchesChannelAndPreviousChannelGoesBack() throws Exception {
        signIn("demo", "demo.pass");
        Playlist.Channel first = Session.channels.get(0), second = Session.channels.get(1);
        // Plays the first channel with no progress item, from position 0.
        main.launchProvider(first, null, 0);
        PlayerActivity activity = settled();
        assertSame(first, activity.liveChannel);
        key(KeyEvent.KEYCODE_DPAD_UP);
        tap("Channels");
        // The panel labels channels through ChannelLabels.title, so the tap label is built the
        // same way.
        tap(ChannelLabels.title(second.name));
        idle(500);
        assertSame(second, activity.liveChannel);
        assertSame(second, Session.playingChannel);
        key(KeyEvent.KEYCODE_DPAD_UP);
        tap("Options");
        // Previous channel returns to the one played before the switch, the first.
        tap("Previous channel");
        idle(500);
        assertSame(first, activity.liveChannel);
    }

    @Test public void backgroundAudioKeepsTheEngineAndIsRefusedUnderAPin() throws Exception {
        play("https://provider.example/live/demo/demo%2Epass/101.ts", "Riverside News 24");
        PlayerActivity activity = settled();
        step("wait:500");
        File pin = new File(activity.getNoBackupFilesDir(), "parental-pin.v1");
        // An empty parental-pin.v1 file in the no-backup folder is enough for background audio to
        // be refused here.
        assertTrue(pin.createNewFile());
        key(KeyEvent.KEYCODE_DPAD_UP);
        tap("Options");
        tap("Background audio");
        assertFalse(BackgroundAudio124.keeping(activity.player));
        assertTrue(pin.delete());
        // Waits for playback to run again before turning background audio on.
        for (int i = 0; i < 50 && !activity.player.isPlaying(); i++) step("wait:50");
        tap("Background audio");
        assertTrue(BackgroundAudio124.keeping(activity.player));
        // Pausing and stopping the front screen must leave the player playing once background
        // audio keeps it; restart and resume put it back for the teardown.
        shown.peek().pause().stop();
        assertTrue(activity.player.isPlaying());
        shown.peek().restart().resume();
    }

    /** Plays harbour's film "Gulls in the Garden" from its page, as Watch now does, and stops it at 1:00. */
    private PlayerActivity watchGullsToOneMinute() throws Exception {
        signIn("harbour", "tide+pool 7");
        tap("Movies");
        rows(main.browseGrid, 0);
        main.browseGrid.performItemClick(null, 0, 0);
        CinemaTest.await("Watch now");
        tap("Watch now");
        PlayerActivity activity = settled();
        assertNull(activity.failureMessage);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Pausing before the seek holds the position at 1:00, and the second settled waits for the
        // seek before Stop saves it.
        activity.player.seekTo(60_000);
        settled();
        key(KeyEvent.KEYCODE_DPAD_UP);
        tap("Stop");
        assertSame(main, follow());
        return activity;
    }

    /** J29: a provider film plays through the media gate, saves where it stopped and resumes there. */
    @Test public void aProviderFilmPlaysSavesItsProgressAndResumes() throws Exception {
        watchGullsToOneMinute();
        tap("Watch now");
        settled();
        // The second Watch now starts from the saved 1:00 and announces it in a toast.
        assertEquals("Resuming at 1:00", ShadowToast.getTextOfLatestToast());
    }

    /** J14: the stopped film shows under Continue watching on Home; holding it removes it. */
    @Test public void continueWatchingShowsTheFilmAndHoldingRemovesIt() throws Exception {
        watchGullsToOneMinute();
        tap("Home");
        find("Continue watching");
        find("Gulls in the Garden").performLongClick();
        idle(200);
        tap("Remove");
        // Once its only film is removed, the section is not shown at all.
        assertThrows(AssertionError.class, () -> find("Continue watching"));
    }

    /** J30: with auto-play off an ended episode stays under one prompt; on, Up next alone starts the next episode in the same player, named there. */
    @Test public void anEpisodeAtItsEndStartsTheNextOne() throws Exception {
        signIn("harbour", "tide+pool 7");
        tap("Series");
        rows(main.browseGrid, 0);
        main.browseGrid.performItemClick(null, 0, 0);
        CinemaTest.await("Season 1\n2 episodes");
        tap("Season 1\n2 episodes");
        ((android.widget.ListView) main.content.findViewWithTag("demand-focus")).performItemClick(null, 0, 0);
        idle(200);
        tap("Play episode");
        PlayerActivity activity = settled();
        String first = Session.playingProgress.mediaId;
        // Open windows before the episode ends, so the end prompt shows as one more.
        int playing = windows().size();
        // Auto-play off (the default): the 40 s episode ends on the fake clock under one prompt, and stays past Up next's 5 s.
        for (int i = 0; i < 200 && windows().size() == playing; i++) { idle(500); Thread.sleep(10); }
        // Six more seconds pass Up next's 5 s countdown; with auto-play off the same episode must
        // still be current.
        idle(6000);
        assertEquals(playing + 1, windows().size());
        assertEquals(first, Session.playingProgress.mediaId);
        tap("Back to series");
        follow();
        // The autonext flag in rivaltv_polish turns auto-play on for the next run.
        main.getSharedPreferences("rivaltv_polish", 0).edit().putBoolean("autonext", true).apply();
        tap("Play episode");
        activity = settled();
        // Auto-play on: Up next alone counts down 5 s, then switches.
        boolean offered = false;
        for (int i = 0; i < 200 && Session.playingProgress.mediaId.equals(first); i++) {
            idle(500);
            Thread.sleep(10);
            // A second prompt must never stack on the first; tree() describes the views if one
            // does.
            assertTrue(tree(), windows().size() <= playing + 1);
            try { offered |= find("Up next") != null; } catch (AssertionError notYet) { }
        }
        assertTrue(offered);
        assertTrue(Session.playingTitle, Session.playingTitle.contains("Burrow Day"));
        // The player's identity label names the new episode, and the same PlayerActivity stays in
        // front.
        assertEquals(Session.playingTitle, activity.identity.getText().toString());
        assertSame(activity, top());
        assertNull(settled().failureMessage);
    }

    @Test public void encryptedDnsResolvesProviderMediaThroughTheDohStandIn() throws Exception {
        signIn("demo", "demo.pass");
        main.show("Privacy");
        tap("Google encrypted DNS for provider playback: OFF");
        tap("Enable");
        // ASKED is read from the stub class as the system class loader holds it, the list this
        // test expects lookups to land in; it is cleared so only this playback's lookups count.
        java.lang.reflect.Field field = Class.forName("tv.ralnenix.stubs.GoogleDns", true, ClassLoader.getSystemClassLoader()).getDeclaredField("ASKED");
        field.setAccessible(true);
        List<?> asked = (List<?>) field.get(null);
        asked.clear();
        // Builds a movie Channel for id 201 as mp4 from the signed-in provider.
        Playlist.Channel film = Session.provider.media("movie", "201", "mp4", "The Quiet Lighthouse", "Films");
        main.launchProvider(film, movie(film.id), 0);
        assertNull(settled().failureMessage);
        assertTrue(asked.contains("provider.example"));
    }

    @Test public void mediaOutsideTheProviderScopeIsRefused() throws Exception {
        signIn("demo", "demo.pass");
        // elsewhere.example is not the provider's host, so the gate refuses before anything plays.
        main.launchProvider(new Playlist.Channel("x", "Elsewhere", "Films", "https://elsewhere.example/movie/demo/demo.pass/1.mp4"), movie("x"), 0);
        assertTrue(settled().failureMessage.startsWith("[PLAY-SCOPE]"));
    }

    @Test public void anHttpErrorGetsAPlainMessage() throws Exception {
        // The wrong password segment makes the stub answer 403, shown as a code and a plain Retry
        // message.
        play("https://provider.example/live/demo/wrong/1.ts", "News One");
        PlayerActivity activity = settled();
        assertTrue(activity.failureMessage, activity.failureMessage.startsWith("[PLAY-HTTP-403]"));
        assertTrue(find("The provider could not supply the stream. Wait a moment, then choose Retry.").isShown());
    }
}
