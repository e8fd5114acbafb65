/*
 * Drives the Sports page of a launched activity against the sports data served by
 * tv.ralnenix.stubs. It covers football by league and day, matchday follows and hidden scores, the
 * F1 standings, calendar, results, live timing, replay, session picking and live-access tokens.
 * Data arrives on worker threads, so each tap is followed by a step("wait:…") before the view tree
 * is searched as text. F1Data keeps its token in a static field that outlives a test, so it is
 * reset by reflection afterwards.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * J40–J45 through the Sports page, against the stand-ins' football scores and F1 sources
 * (stubs/data/football.json, f1.json).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SportsTest {
    @Before public void stubs() { tv.ralnenix.stubs.Stubs.start(); }

    /** The personal OpenF1 token lives in a static field for the app session; each test starts without one. */
    @After public void noToken() throws Exception {
        // The field is private, so it is made accessible and set to the empty string, the state
        // each test starts from.
        java.lang.reflect.Field token = Class.forName("tv.ralnenix.client.sports.F1Data").getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, "");
    }

    /**
     * A plain substring search over the text that tree() returns for the current views.
     */
    private static boolean shows(String text) { return tree().contains(text); }

    /** J41: the league and day chosen are the ones asked for; a day without fixtures says so. */
    @Test public void footballFollowsTheChosenLeagueAndDay() {
        MainActivity activity = (MainActivity) launch(true);
        tap("Sports");
        tap("Football");
        step("wait:1500");
        // The first league shown holds one club's fixture and not the other's. After choosing La
        // Liga the league code becomes "PD" and the two swap.
        assertTrue(shows("Arsenal FC") && !shows("Real Madrid CF"));
        tap("La Liga");
        step("wait:1500");
        assertEquals("PD", activity.footballLeague);
        assertTrue(shows("Real Madrid CF") && !shows("Arsenal FC"));
        tap("Previous day");
        step("wait:1500");
        // One day back is a date with no fixtures in the stub data, and the page must say so
        // instead of staying blank.
        assertTrue(shows("No fixtures on this date"));
    }

    /** J42: Matchday opens first; a followed team's match says so and hidden scores stay hidden. */
    @Test public void matchdayFollowsATeamAndHidesScores() {
        launch(true);
        tap("Sports");
        step("wait:3000");
        // Matchday is the first view without choosing a tab. "5 of 5 leagues" means every league's
        // data arrived within the wait.
        assertTrue(shows("Your matchday") && shows("5 of 5 leagues"));
        tap("Arsenal FC");
        tap("Follow Arsenal FC");
        // Following marks the match row at once, and hiding scores shows the hidden note.
        assertTrue(shows("· Following"));
        tap("Filters");
        tap("Hide scores");
        assertTrue(shows("Scores hidden"));
    }

    /** J40, J43: My sports opens the F1 race centre; standings run in points order; calendar and results. */
    @Test public void raceCentreStandingsCalendarAndResults() {
        launch(true);
        tap("Sports");
        tap("My sports");
        tap("F1 race centre");
        // The accessibility description shows that the F1 tab is selected once the race centre
        // opens.
        assertTrue(shows("desc=\"F1, selected\""));
        tap("Drivers");
        step("wait:1500");
        String drivers = tree();
        // Drivers are compared by where they appear in the tree text, so the first must come
        // before the second and the second before the third.
        assertTrue(drivers.indexOf("Cato Lindqvist") > 0 && drivers.indexOf("Cato Lindqvist") < drivers.indexOf("Ada Everett")
                && drivers.indexOf("Ada Everett") < drivers.indexOf("Bruno Ortiz"));
        tap("Calendar");
        step("wait:1500");
        assertTrue(shows("Next Grand Prix · Desert Lights Grand Prix") && shows("Qualifying: "));
        tap("Results");
        step("wait:1500");
        assertTrue(shows("Latest result · Highland Grand Prix") && shows("Fastest lap: Everett"));
    }

    /** J46: the race centre finds the F1 channel among the provider's channels and starts it inline, through the provider's access check. */
    @Test public void theRaceCentreFindsTheF1ChannelAndStartsItInline() throws Exception {
        launch(true);
        // Signing in first gives the race centre provider channels to search for an F1 one.
        signIn("supplier.one", "supplier.pass");
        tap("Sports");
        tap("My sports");
        tap("F1 race centre");
        // Polls up to 50 times, 200 ms apart, because the channel search finishes some time after
        // the page opens.
        for (int i = 0; i < 50 && !shows("\"Watch live\""); i++) step("wait:200");
        tap("Watch live");
        // The check runs on a worker; this build has no HLS module, so the player then says it can't open.
        assertTrue(tree(), shows("Checking channel access…") || shows("Unable to open the video player"));
    }

    /** J44: the live race's timing tower fills gaps and tyres; the recorded lap replays. */
    @Test public void liveTimingShowsGapsAndTyresThenReplaysALap() {
        launch(true);
        tap("Sports");
        tap("F1");
        // The long wait lets the session, timing rows and tyre stints all load before the header
        // is checked.
        step("wait:8000");
        assertTrue(shows("Harbour · Race · "));
        // Each row shows a compound of its driver's stints (stubs/data/f1.json); which one depends on the hour.
        assertTrue(tree().matches("(?s).*desc=\"ADE · Ada EVERETT, position 1, gap 0\"\\s+TextView \"1\"\\s+TextView \"ADE · Ada EVERETT\"\\s+TextView \"0\"\\s+TextView \"(MEDIUM|HARD)\".*"));
        // Which car runs second depends on the hour (the stub's race starts at midnight UTC).
        assertTrue(tree().matches("(?s).*, position 2, gap [0-9.]*[1-9][0-9.]*\".*"));
        tap("Play recorded lap");
        step("wait:1500");
        // The replay banner replaces the live header once the recorded lap starts.
        assertTrue(shows("REPLAY · recorded "));
    }

    /** J44: a session picked by hand stays until "Return to live session" goes back to the latest one. */
    @Test public void aPickedSessionReturnsToTheLiveOne() {
        launch(true);
        tap("Sports");
        tap("F1");
        step("wait:3000");
        tap("Session");
        step("wait:1500");
        // The qualifying label ends in a time that is not fixed, so it is read from the tree
        // instead of written out.
        tap(qualifying());
        step("wait:3000");
        assertTrue(shows("Harbour · Qualifying · "));
        tap("Return to live session");
        step("wait:3000");
        // Returning drops the picked session and hides the return button again.
        assertTrue(shows("Harbour · Race · ") && !shows("Return to live session"));
    }

    private static String qualifying() {
        // Captures the whole quoted label that starts with the qualifying prefix, and fails the
        // test if none is shown.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(Harbour · Qualifying · [^\"]*)\"").matcher(tree());
        assertTrue(m.find());
        return m.group(1);
    }

    /** J45: a too-short token is refused; a personal token connects straight to OpenF1 and its live feed. */
    @Test public void liveAccessRefusesAShortTokenAndConnectsWithAPersonalOne() {
        launch(true);
        tap("Sports");
        tap("F1");
        step("wait:2000");
        tap("Live access");
        type("Optional personal OpenF1 token", "too-short");
        tap("Connect");
        // The short token is refused with a toast before any connection starts, and the dialog is
        // opened again for the second try.
        assertEquals("Enter a valid access token.", ShadowToast.getTextOfLatestToast());
        tap("Live access");
        type("Optional personal OpenF1 token", "openf1-personal-token-2026");
        tap("Connect");
        step("wait:6000");
        // A live banner with a position age shows that the feed answered with the personal token.
        assertTrue(shows("LIVE · position age "));
    }
}
