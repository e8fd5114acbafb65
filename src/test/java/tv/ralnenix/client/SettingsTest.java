/*
 * Walks the settings pages of a launched activity to check the parental PIN lock, the crash trace
 * shown in diagnostics, and the artwork check over the channel list. Session.channels is static
 * and the artwork test fills it before launch, so the After method resets it to an empty list.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static tv.ralnenix.client.Start.*;

import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J55 settings hub, J9 parental PIN, J58 diagnostics, J59 crash report, J61 UK artwork check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @After public void reset() { Session.channels = Collections.emptyList(); }

    @Test public void pinSetInSettingsLocksRivalTvWhenItComesBack() {
        launch(true);
        tap("Settings"); tap("Account"); tap("Parental controls"); tap("Set a PIN");
        // The PIN is typed twice; the second entry confirms the first.
        type("PIN", "2468"); tap("OK");
        type("PIN", "2468"); tap("OK");
        // "leave:" sends the app away, and when it comes back the PIN prompt must appear.
        step("leave:");
        // A wrong PIN shows the error and keeps the lock in place.
        type("PIN", "1357"); tap("Unlock");
        assertTrue(find("Wrong PIN. Try again.").isShown());
        type("PIN", "2468"); tap("Unlock");
        assertFalse(tree().contains("Unlock"));
        // Unlocking returns to the page that was open before leaving.
        assertEquals("Settings", running.get().page);
    }

    @Test public void crashTraceIsStoredAndShownInDiagnostics() throws Exception {
        launch(true);
        // The exception is left uncaught on its own thread so the app's crash handling records it.
        // join waits until that has run.
        Thread dying = new Thread(() -> { throw new IllegalStateException("private detail"); });
        dying.start(); dying.join();
        tap("Settings"); tap("Help & app"); tap("Diagnostics"); tap("Local playback / refresh diagnostic");
        String shown = tree();
        // The \\n sequences are newlines escaped in the tree text. Only the exception class is
        // kept; its message must not appear.
        assertTrue(shown.contains("LAST JAVA CRASH (class and code locations only)\\njava.lang.IllegalStateException\\n"));
        assertFalse(shown.contains("private detail"));
    }

    @Test public void libraryInformationRunsTheUkArtworkCheck() {
        Session.channels = Arrays.asList(new Playlist.Channel("1", "Harbour One", "UK Entertainment", "https://provider.example/live/1.ts"),
                new Playlist.Channel("2", "Riverside News 24", "News", "https://provider.example/live/2.ts"));
        launch(true);
        tap("Settings"); tap("Advanced settings"); tap("Library information");
        assertTrue(tree().contains("2 channels · 0 films · 0 series"));
        tap("Check UK channel artwork");
        step("wait:500");
        // Only the channel in a UK group is checked, so the count is one. The earlier wait lets
        // the check finish first.
        assertTrue(tree().contains("1 UK channels checked\\n0 have bundled artwork\\n1 have no bundled match"));
        assertTrue(tree().contains("Missing bundled artwork (unique names):\\nHarbour One"));
    }
}
