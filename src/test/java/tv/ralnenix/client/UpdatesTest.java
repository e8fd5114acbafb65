/*
 * Each test writes a release description into a temp file, names it in the stubs.updates property,
 * launches the app and reaches Check for updates through Settings. It then polls the view tree or
 * the toasts and asserts one outcome. A newer release must end in an install intent for a content
 * URI. A tampered one must show a checksum error and leave no cached package. An older one must
 * leave a refusal toast.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.ralnenix.client.Start.*;

import android.app.Activity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J56: check for updates against the update stand-in, download and open the installer; a tampered package and an older release are refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdatesTest {
    /**
     * Clearing the property after every test keeps the next test from picking up this test's
     * release file.
     */
    @After public void reset() { System.clearProperty("stubs.updates"); }

    @Test public void aNewerReleaseDownloadsAndOpensTheInstaller() throws Exception {
        Activity activity = updating(2, false);
        until("Quillora 1.1 available");
        tap("Download update");
        android.content.Intent install = null;
        // Polls up to 100 times, each with 200 ms of looper idling plus a 200 ms sleep, so it
        // waits about 40 s at most for the download to finish and the install intent to appear.
        for (int i = 0; i < 100 && (install = shadowOf(activity).getNextStartedActivity()) == null; i++) { idle(200); Thread.sleep(200); }
        assertNotNull(tree(), install);
        // The installer gets a content URI under the app's package name plus ".updates", not a
        // file path.
        assertEquals("content://" + activity.getPackageName() + ".updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test public void tamperedPackageIsRefused() throws Exception {
        Activity activity = updating(2, true);
        until("Quillora 1.1 available");
        tap("Download update");
        until("Update checksum mismatch");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused download also leaves no updates/quillora-update.apk in the cache directory.
        assertFalse(new File(activity.getCacheDir(), "updates/quillora-update.apk").exists());
    }

    @Test public void olderReleaseIsRefused() throws Exception {
        updating(0, false);
        // Steps in 200 ms waits while the latest toast is still the checking message, at most 100
        // times, so only the verdict toast is compared below.
        for (int i = 0; i < 100 && "Checking for Quillora updates…".equals(ShadowToast.getTextOfLatestToast()); i++) step("wait:200");
        assertEquals("The update server lists an older release. Your installed version has been kept.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts RivalTV against the update stand-in offering versionCode version, with installs allowed;
     * then Help & app → Check for updates.
     */
    private static Activity updating(int version, boolean tampered) throws Exception {
        File release = File.createTempFile("updates", ".json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/updates.json")), "UTF-8"));
        // Overwrites versionCode, versionName and tampered in the shared data file. The version >
        // 1 check below treats 2 as newer than the installed release and 0 as older.
        Files.write(release.toPath(), data.put("versionCode", version).put("versionName", "1.1").put("tampered", tampered).toString().getBytes("UTF-8"));
        System.setProperty("stubs.updates", release.getAbsolutePath());
        tv.ralnenix.stubs.Stubs.start();
        Activity activity = launch(true);
        // Lets the shadowed package manager report that the app may request package installs, so
        // the download flow can go on to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The automatic check at the start goes first (the stand-in builds the package once, which takes a few seconds);
        // the newer release it offers is put off, as a tap can't reach Settings under its dialog.
        step("wait:8000");
        // Only a newer release raises the start-up dialog with Later; for version 0 there is
        // nothing to dismiss before tapping Settings.
        if (version > 1) tap("Later");
        tap("Settings"); tap("Help & app"); tap("Check for updates");
        return activity;
    }

    private static void until(String text) throws InterruptedException {
        // Same 100 × (200 ms idle + 200 ms sleep) polling as the install wait; afterwards the text
        // must be found and shown, or the assert fails.
        for (int i = 0; i < 100 && !tree().contains(text); i++) { idle(200); Thread.sleep(200); }
        assertTrue(find(text).isShown());
    }
}
