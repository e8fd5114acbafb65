/*
 * Launches MainActivity through the shared Start helpers, once in TV form and once in phone form,
 * and checks the launcher alias, the navigation each form builds and the page each tap leads to.
 * Tests that reach the stub services call Stubs.start and Session.clear first, so no earlier
 * session carries over. The About test walks Settings down to Credits and back out with the Back
 * key, checking the page name at each level.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J1 (start on TV and phone) and J57 (Settings → Help & app → About, Credits & licences). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test public void startsOnTvWithTheRailAndTheEmptyLibrary() {
        MainActivity activity = (MainActivity) launch(true);
        // On the TV form the TvLauncher alias must end up enabled at start-up; the phone test
        // checks the opposite.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, "tv.ralnenix.client.TvLauncher")));
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("studio-tv-sidebar"));
        assertEquals("Library", activity.page);
        // With no provider signed in, the library shows the import note instead of any content.
        assertTrue(find(Session.importNote).isShown());
        tap("Sign in");
        assertEquals("Provider", activity.page);
    }

    @Test public void startsOnPhoneWithBottomTabs() {
        MainActivity activity = (MainActivity) launch(false);
        // The manifest leaves the TV alias disabled; on a phone it is never enabled.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, "tv.ralnenix.client.TvLauncher")));
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("studio-bottom-navigation"));
        assertTrue(find(Session.importNote).isShown());
        tap("Movies");
        // The tab switch completes only after the fake clock moves, so the page is read after a
        // short idle.
        idle(100);
        assertEquals("Movies", activity.page);
    }

    /** On a phone the library screen settles after a provider sign-in (its restylers relaid it out on every pass). */
    @Test public void signsInOnPhoneAndReachesTheLibrary() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        // Starting from no session makes this sign-in the only one; the second clear leaves none
        // for later tests.
        Session.clear();
        launch(false);
        signIn("demo", "demo.pass");
        assertTrue(CinemaTest.await("8 channels · 4 films · 2 series").isShown());
        Session.clear();
    }

    /** J26 on a phone: Live TV opens the UK library (the default with no provider), which settles and lists its channels (its restylers relaid it out on every pass). */
    @Test public void opensTheUkLibraryOnPhone() {
        tv.ralnenix.stubs.Stubs.start();
        Session.clear();
        launch(false);
        tap("Live TV");
        assertTrue(find("Riverside One").isShown());
    }

    @Test public void aboutAndCreditsShowTheirTextsAndBackReturns() {
        MainActivity activity = (MainActivity) launch(true);
        tap("Settings");
        tap("Help & app");
        tap("About RivalTV");
        assertTrue(find(AboutInfo.CONTENT).isShown());
        tap("Credits & licences");
        assertTrue(find(AboutInfo.SAMPLE).isShown());
        // Each Back pops one level: Credits returns to About, then About returns to Library, where
        // the test began.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("About", activity.page);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Library", activity.page);
    }
}
