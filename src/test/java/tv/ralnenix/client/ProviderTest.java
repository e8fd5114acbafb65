/*
 * Drives sign-in, playlist import, remembered accounts, sign-out and library refresh through a
 * launched MainActivity, with tv.ralnenix.stubs answering provider calls on real threads. Before
 * each test, the stubs and device keystore are started, the static Session is cleared and the
 * activity is launched. Helpers then fill the form and poll the fake clock and real time until a
 * label or status appears. Counts such as "8 channels" come from the stub data for each account.
 * accountStore.exists() shows whether an account was written to the device.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J3 (sign in), J4 (import a playlist), J5 (remember, restore, forget), J6 (sign out) and J10
 * (refresh) through MainActivity against the Xtream stand-in; then the sign-in rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProviderTest {
    private MainActivity activity;

    @Before public void start() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        // Installed before launch, because launch may read a remembered account at startup (see
        // startupAttempt).
        tv.ralnenix.stubs.DeviceKeystore.install();
        // Clears any session left by another test class, so the launch starts signed out.
        Session.clear();
        activity = (MainActivity) launch(true);
    }

    @After public void clear() { Session.clear(); }

    /** Loops the fake clock until label shows; the stand-in answers on real threads, so real time passes too. */
    private static View await(String label) throws InterruptedException {
        // 150 rounds of 100 ms fake time plus 50 ms real sleep give the worker threads about 7.5
        // seconds of real time.
        for (int i = 0; i < 150; i++) {
            idle(100);
            Thread.sleep(50);
            // find throws AssertionError while the label is absent; that means "not yet", and the
            // loop goes on.
            try { return find(label); } catch (AssertionError notYet) { }
        }
        // One last lookup outside the loop, so a timeout fails with find's own message instead of
        // returning null.
        return find(label);
    }

    private void signIn(String server, String user, String password, boolean remember) {
        activity.show("Library");
        tap("Sign in");
        idle(200);
        // Fields are found by their hint text; the server field's hint is the example address.
        type("https://your-provider.com", server);
        type("Username", user);
        type("Password", password);
        if (remember) tap("Remember this account");
        // performClick instead of tap, so the connect starts without tap's idle time and each
        // caller decides how long to wait.
        activity.loginConnect.performClick();
    }

    private String refused(String server, String user, String password) throws InterruptedException {
        signIn(server, user, password, false);
        // Waits while the activity is busy or the status is still empty, for at most 150 rounds. A
        // form refusal appears at once, but a server refusal arrives from a worker.
        for (int i = 0; i < 150 && (activity.busy || activity.loginFormStatus.length() == 0); i++) { idle(100); Thread.sleep(50); }
        // A refusal leaves the Provider page open and stores no connection.
        assertEquals("Provider", activity.page);
        assertNull(Session.provider);
        return activity.loginFormStatus.getText().toString();
    }

    @Test public void signsInAndShowsTheChannelAndTitleCounts() throws Exception {
        signIn("https://provider.example", "demo", "demo.pass", false);
        // The summary appears only once the account and catalogue have loaded. Without remember,
        // nothing is written to the account store.
        await("8 channels · 4 films · 2 series");
        assertEquals("Library", activity.page);
        assertFalse(activity.accountStore.exists());
    }

    @Test public void importsThePlaylist() throws Exception {
        tap("Import playlist");
        type("Playlist URL (https://…)", "https://provider.example/playlist.m3u");
        tap("Import");
        await("8 channels · 0 films · 0 series");
        assertTrue(Session.importNote, Session.importNote.startsWith("Playlist imported: 8 channels"));
        assertNull(Session.provider);
        for (Playlist.Channel channel : Session.channels) assertFalse(channel.providerLive);
    }

    @Test public void remembersRestoresAndForgetsTheAccount() throws Exception {
        // A server given with its player_api.php path, and a password with a plus sign and a
        // space, must still sign in.
        signIn("https://provider.example/player_api.php", "harbour", "tide+pool 7", true);
        await("3 channels · 2 films · 1 series");
        assertTrue(activity.accountStore.exists());
        // A restart: the process and its session are gone; the remembered account signs in again.
        activity.finish();
        Session.clear();
        activity = (MainActivity) launch(true);
        // startupAttempt shows that the new activity tried the remembered account by itself;
        // nothing here calls signIn.
        assertTrue(activity.startupAttempt);
        await("3 channels · 2 films · 1 series");
        activity.settingsPrivacy();
        idle(100);
        tap("Forget saved account");
        // Forgetting deletes the stored account at once, not at the next start.
        assertFalse(activity.accountStore.exists());
        find("No account is remembered on this device.");
    }

    @Test public void signsOutAndStaysSignedOutAtTheNextStart() throws Exception {
        signIn("https://provider.example", "demo", "demo.pass", true);
        await("Sign out");
        tap("Sign out");
        assertNull(Session.provider);
        find("Import playlist");
        activity.finish();
        activity = (MainActivity) launch(true);
        // Signing out drops the remembered account, so the next launch makes no startup attempt
        // even though remember was ticked.
        assertFalse(activity.startupAttempt);
        assertNull(Session.provider);
    }

    @Test public void refreshesTheLibrary() throws Exception {
        signIn("https://provider.example", "demo", "demo.pass", false);
        await("Refresh library");
        Xtream.Connection before = Session.provider;
        // A click without tap()'s 200 ms: against the local stand-in the refresh can end within them.
        find("Refresh library").performClick();
        // busy is set synchronously by the click, before any worker answers.
        assertTrue(activity.busy);
        await("Library updated");
        // Refresh replaces the connection object instead of updating it, and busy falls back once
        // the refresh is done.
        assertNotSame(before, Session.provider);
        assertFalse(activity.busy);
        assertEquals(8, Session.channels.size());
    }

    @Test public void backgroundRefreshWaitsFifteenMinutesAfterASuccess() throws Exception {
        signIn("https://provider.example", "demo", "demo.pass", false);
        await("Refresh library");
        Xtream.Connection before = Session.provider;
        activity.refreshAll(false, true);
        // The busy and backgroundRefreshing flags show that this call takes the background path.
        assertTrue(activity.busy && activity.backgroundRefreshing);
        for (int i = 0; i < 150 && activity.busy; i++) { idle(100); Thread.sleep(50); }
        assertNotSame(before, Session.provider);
        assertEquals("Library updated", activity.refreshNotice);
        // A second background refresh right after a success starts nothing, so busy stays false.
        activity.refreshAll(false, true);
        assertFalse(activity.busy);
    }

    @Test public void wrongPasswordIsRefused() throws Exception {
        assertTrue(refused("https://provider.example", "demo", "wrong").startsWith("[AUTH]"));
    }

    @Test public void inactiveAndExpiredAccountsAreRefused() throws Exception {
        // The stubs' paused and lapsed accounts produce the two account-status refusals.
        assertTrue(refused("https://provider.example", "paused", "paused.pass").startsWith("[ACCOUNT-STATUS]"));
        assertTrue(refused("https://provider.example", "lapsed", "lapsed.pass").startsWith("[ACCOUNT-EXPIRY]"));
    }

    @Test public void httpNeedsConsentAndEmptyFieldsAreCaught() throws Exception {
        // Plain HTTP without consent and an empty user are caught by the form itself, so no
        // request starts and busy stays false.
        assertTrue(refused("http://provider.example", "demo", "demo.pass").startsWith("[FORM-HTTP]"));
        assertTrue(refused("https://provider.example", "", "demo.pass").startsWith("[FORM-USER]"));
        assertFalse(activity.busy);
    }
}
