/*
 * Drives PinLock234 through a minimal guarded Activity under Robolectric. A saved PIN must not
 * appear as plain text on disk, must raise a lock dialog on each resume, and must hold back the
 * screen's own resume work until the right PIN is typed. It also checks that background audio is
 * allowed with no PIN and refused once one is saved.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J9: the parental PIN locks guarded screens on resume and refuses background audio. */
@RunWith(RobolectricTestRunner.class)
public class PinLock234Test {
    /** A guarded screen as the app's own are: onResume runs resumeAfterPin234() only when guard passes. */
    public static class Guarded extends Activity {
        /**
         * Counts how many times guard let the resume work through.
         */
        int resumed;
        @Override protected void onResume() { super.onResume(); if (PinLock234.guard(this)) resumeAfterPin234(); }
        public void resumeAfterPin234() { resumed++; }
    }

    @Test public void wrongPinKeepsTheScreenLockedTheRightOneResumesIt() throws Exception {
        ActivityController<Guarded> screen = Robolectric.buildActivity(Guarded.class).create();
        assertTrue(PinLock234.save(screen.get(), "2468"));
        // Each byte is read as one ISO-8859-1 character, so any file content can be searched for
        // the PIN's digits as text.
        for (File f : screen.get().getNoBackupFilesDir().listFiles())
            assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("2468"));
        Guarded a = screen.start().resume().visible().get();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertEquals(0, a.resumed);
        // A wrong PIN leaves the count at zero and the dialog up.
        enter(lock, "1357");
        assertEquals(0, a.resumed);
        assertTrue(lock.isShowing());
        enter(lock, "2468");
        assertEquals(1, a.resumed);
        assertFalse(lock.isShowing());
        // Leaving the screen locks it again.
        screen.pause().stop().start().resume();
        assertEquals(1, a.resumed);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void backgroundAudioIsRefusedUnderAPin() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PinLock234.allowBackground(a));
        assertTrue(PinLock234.save(a, "2468"));
        assertFalse(PinLock234.allowBackground(a));
    }

    /**
     * Types the PIN into the dialog's first EditText, presses its first Button, and idles the main
     * looper so the click's effects run before the test checks them.
     */
    private static void enter(Dialog lock, String pin) {
        View root = lock.getWindow().getDecorView();
        ((EditText) find(root, EditText.class)).setText(pin);
        find(root, Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first view of the given type; null if there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View found = find(((ViewGroup) v).getChildAt(i), type); if (found != null) return found; }
        return null;
    }
}
