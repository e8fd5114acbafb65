/*
 * Signs a member in through MainActivity against the stub control service, then follows that
 * member to catch-up playback, the account and its devices. It also matches the service's refusals
 * by their bracketed codes. The last test calls RegionalLineup.managed directly and compares the
 * surviving names and groups. Every test starts from a fresh TV launch with the stubs and device
 * keystore installed and an empty Session, which is cleared again afterwards.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
 * J2 (member sign-in), J24 (catch-up), J7 (account) and J8 (devices) through MainActivity against the member
 * control stand-in; then the control service's refusals and the lineup policy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberTest {
    private MainActivity activity;

    @Before public void start() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        tv.ralnenix.stubs.DeviceKeystore.install();
        Session.clear();
        activity = (MainActivity) launch(true);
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
     * Returns the form's status text so tests can match its code.
     */
    private String signIn(String user, String password) throws InterruptedException {
        tap("Member sign-in");
        type("Your username", user);
        type("Your password", password);
        // The restyled password field still masks what is typed.
        assertTrue(((android.widget.EditText) find("Your password")).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        activity.loginConnect.performClick();
        // Stops once the form is idle with a non-empty status, or after 150 passes.
        for (int i = 0; i < 150 && (activity.busy || activity.loginFormStatus.length() == 0); i++) { idle(100); Thread.sleep(50); }
        return activity.loginFormStatus.getText().toString();
    }

    @Test public void signsInAsAMemberWithTheManagedLineup() throws Exception {
        signIn("ava.member", "member.pass");
        await("4 channels · 4 films · 2 series");
        // A member sign-in fills both hybrid198 and vod198, and the managed lineup puts Riverside
        // News first.
        assertNotNull(Session.provider.hybrid198);
        assertNotNull(Session.provider.vod198);
        assertEquals("Riverside News", Session.channels.get(0).name);
    }

    /** J24: the member's catch-up channel lists its past programmes, and Watch programme plays the archive. */
    @Test public void aCatchUpProgrammePlaysFromTheArchive() throws Exception {
        signIn("ava.member", "member.pass");
        await("4 channels · 4 films · 2 series");
        tap("Live TV");
        tap("Catch-up TV · 1 channels");
        tap("Riverside News\nUp to 3 days · UK | News");
        // The programme list stands beside Refresh programmes in the catch-up screen.
        ViewGroup screen = (ViewGroup) await("Refresh programmes").getParent();
        ListView programmes = null;
        // The programme list has no label, so it is taken from among the siblings of Refresh
        // programmes.
        for (int i = 0; i < screen.getChildCount(); i++) if (screen.getChildAt(i) instanceof ListView) programmes = (ListView) screen.getChildAt(i);
        // Programmes arrive after the screen is shown, so the first row is awaited before clicking
        // it.
        for (int i = 0; i < 150 && programmes.getCount() == 0; i++) { idle(100); Thread.sleep(50); }
        programmes.performItemClick(null, 0, 0);
        idle(200);
        tap("Watch programme");
        PlayerActivity player = PlayerTest.settled();
        assertNull(player.failureMessage);
        assertTrue(Session.playingUri, Session.playingUri.contains("/timeshift/"));
        player.finish();
        // Brings MainActivity back to the front once the player has finished.
        follow();
    }

    @Test public void showsTheAccountAndItsDevices() throws Exception {
        signIn("ava.member", "member.pass");
        await("4 channels · 4 films · 2 series");
        AccountSettings234.account(activity);
        await("Subscription active");
        find("ava.member");
        find("Expires 30 Jun 2099");
        find("2 simultaneous streams");
        tap("Devices");
        await("Kitchen tablet");
        // The current device is named from its build manufacturer and model and marked as this
        // device.
        find(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "  ·  This device");
    }

    @Test public void aWrongLoginAndAMemberWithoutAppAccessAreRefused() throws Exception {
        assertTrue(signIn("ava.member", "wrong").contains("[STREAMNEST-LOGIN-401] Use the username and password from Customers > App login"));
        // Showing Library between attempts puts the Member sign-in button back on screen.
        activity.show("Library");
        assertTrue(signIn("trial.member", "trial.pass").contains("[STREAMNEST-LOGIN-503] App test access is not available for this member. Check the trial status"));
        activity.show("Library");
        assertTrue(signIn("gone.member", "gone.pass").contains("[STREAMNEST-LOGIN-403]"));
        // No refused sign-in leaves a provider in the Session.
        assertNull(Session.provider);
    }

    private static Playlist.Channel channel(int id, String name, String group) {
        // Each channel gets the id c plus its number and a URL under the provider's live path.
        return new Playlist.Channel("c" + id, name, group, "https://provider.example/live/u/p/" + id + ".ts", "", "", true);
    }

    @Test public void theLineupPolicyFiltersAdultPpvFootballAndRegions() throws Exception {
        List<Playlist.Channel> all = new ArrayList<>();
        all.add(channel(1, "UK: Riverside News HD", "UK | News"));
        all.add(channel(2, "UK: Box Office 1", "UK | Events"));
        all.add(channel(3, "UK: Premier League Matchday", "UK | Sport"));
        all.add(channel(4, "UK: Late XXX", "UK | Night"));
        all.add(channel(5, "US: Metro News", "US | News"));
        all.add(channel(6, "FR: Paris Infos", "FR: Infos"));
        String entries = "\"entries\":[{\"supplierId\":\"1\",\"dispatcharrId\":\"9\",\"name\":\"Riverside News\",\"category\":\"News\"}]";
        List<String> uk = new ArrayList<>();
        // Regions uk with football off keep the listed entry as Riverside News in News and Box
        // Office 1 under PPV & Events; the football, adult, US and French channels are dropped.
        for (Playlist.Channel c : RegionalLineup.managed(all, new JSONObject("{\"schema\":2,\"policy\":{\"regions\":\"uk\",\"football\":false}," + entries + "}"))) uk.add(c.name + "/" + c.group);
        assertEquals(List.of("Riverside News/News", "UK: Box Office 1/UK | PPV & Events"), uk);
        List<String> open = new ArrayList<>();
        // Regions uk-us with adult on and ppv off bring back the adult and football channels under
        // their own groups and keep US News, dropping Box Office and the French channel; the
        // expected list fixes the order too.
        for (Playlist.Channel c : RegionalLineup.managed(all, new JSONObject("{\"schema\":2,\"policy\":{\"regions\":\"uk-us\",\"adult\":true,\"ppv\":false}," + entries + "}"))) open.add(c.name + "/" + c.group);
        assertEquals(List.of("Riverside News/News", "UK: Late XXX/UK | Adult", "UK: Premier League Matchday/UK | Premier League & Football", "US: Metro News/US | News"), open);
    }
}
