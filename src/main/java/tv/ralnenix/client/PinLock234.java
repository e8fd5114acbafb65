/*
 * Keeps an optional parental PIN as a salted PBKDF2 digest in one file, and gates activities on
 * it. init registers lifecycle callbacks once per application, so the shared unlocked flag is
 * cleared when the last started activity stops outside a configuration change. A screen calls
 * guard on resume: it either carries on, or is covered by a full-screen lock dialog tracked in
 * locks. The settings, choose and ask dialogs chain through Check callbacks to set, change or
 * remove the PIN. A correct entry at the lock sets unlocked and calls the activity's
 * resumeAfterPin234 by reflection, and whether a PIN exists is decided only by whether the file
 * exists.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Parental PIN. Like the remembered account, it lives only in the no-backup directory, and never as
 * text: the file holds a random salt and the PBKDF2 digest of the PIN. Guarded screens ask for it
 * on resume once RivalTV has left the screen; background audio is refused while a PIN is set.
 */
public final class PinLock234 {
    /**
     * ARGB colours for the lock screen: BG fills it, TEXT is used for the heading and the PIN
     * field, and MUTED for prompts and the field hint.
     */
    static final int BG = 0xFF111820, TEXT = 0xFFF5F7FA, MUTED = 0xFFB6C1CD;
    // PBKDF2WithHmacSHA1 is the variant every supported release (minSdk 21) has.
    private static final int ITERATIONS = 20000, SALT = 16, DIGEST = 20;
    /** The application whose screens were unlocked. Cleared when its last started activity stops. */
    private static Application unlocked;
    /**
     * The application whose lifecycle callbacks are registered. init compares against it, so a
     * second call for the same application registers nothing more.
     */
    private static Application watched;
    /**
     * The activities of the watched application that are between onStart and onStop. It is backed
     * by a WeakHashMap, so an activity no longer referenced elsewhere drops out without an
     * explicit remove.
     */
    private static final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /** The lock dialog showing over each activity, so a second resume does not stack another. */
    private static final Map<Activity, Dialog> locks = new WeakHashMap<Activity, Dialog>();

    /**
     * Validates one dialog entry. It returns null to accept and close the dialog, or the message
     * to show while the dialog stays open with its field cleared.
     */
    private interface Check { String accept(String pin); }

    /**
     * Watches the application's activities once, so the unlock lapses when RivalTV leaves the
     * screen. A configuration change restarts an activity without leaving and keeps it.
     */
    public static void init(Activity activity) {
        final Application app = activity.getApplication();
        // Later calls for the same Application instance, such as the one at the start of every
        // guard, return here; a different instance starts a fresh registration.
        if (watched == app) return;
        watched = app;
        started.clear(); // only this application's activities count
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) { started.add(a); }
            // The unlock lapses only when no started activity remains and the last stop is not a
            // rotation or other configuration change. Moving between two screens starts the new
            // one before the old one stops, so started never empties there and the PIN is not
            // asked again.
            public void onActivityStopped(Activity a) { started.remove(a); if (started.isEmpty() && !a.isChangingConfigurations() && unlocked == app) unlocked = null; }
            public void onActivityCreated(Activity a, Bundle state) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            // Drops the lock dialog of a destroyed activity, so a recreated activity gets its own.
            public void onActivityDestroyed(Activity a) { locks.remove(a); }
        });
    }

    /**
     * True when the screen may carry on: no PIN is set, or it was entered since RivalTV last came
     * to the screen. Otherwise the screen stays covered by the lock until the right PIN is
     * entered, which then runs the activity's own resumeAfterPin234().
     */
    public static boolean guard(Activity a) {
        // guard calls init itself, so a screen need not call it separately.
        init(a);
        // Passes when no PIN file exists, or when the unlock set by lock or choose is still held
        // for this application.
        if (!set(a) || unlocked == a.getApplication()) return true;
        Dialog shown = locks.get(a);
        // Shows a lock only if none is up for this activity and the activity is not finishing, so
        // a repeated resume reuses the showing dialog. Either way it returns false, so the caller
        // holds back its own resume work until resumeAfterPin234 runs.
        if ((shown == null || !shown.isShowing()) && !a.isFinishing()) lock(a);
        return false;
    }

    /** Background audio keeps playing past the lock, so it is refused while a PIN is set. */
    public static boolean allowBackground(Activity a) {
        // Only the existence of the PIN file counts here, not whether the screen is unlocked.
        if (!set(a)) return true;
        Toast.makeText(a, "Background audio is off while a parental PIN is set.", Toast.LENGTH_LONG).show();
        return false;
    }

    /** Account → Parental controls: set a PIN, or change or remove it after entering the current one. */
    public static void settings(final Activity a) {
        // Reads the PIN state once when the sheet opens, and the buttons below are chosen from it.
        final boolean on = set(a);
        LinearLayout body = column(a);
        body.addView(text(a, on ? "A PIN is set. RivalTV asks for it when it comes back to the screen, and background audio is off."
                : "Set a PIN to lock RivalTV whenever it comes back to the screen. Background audio is off while a PIN is set.", 14, MUTED));
        // A one-element array lets the button lambdas, created before the dialog exists, dismiss
        // it. d[0] is assigned before the dialog is shown, so it is set by the time any button can
        // be clicked.
        final AlertDialog[] d = new AlertDialog[1];
        if (!on) button(body, "Set a PIN", () -> { d[0].dismiss(); choose(a); });
        else {
            // Changing needs the current PIN first. On a match the check opens the New PIN dialog
            // and returns null, so this prompt closes.
            button(body, "Change PIN", () -> { d[0].dismiss(); ask(a, "Change PIN", "Enter your current PIN.", pin -> { if (!matches(a, pin)) return "Wrong PIN. Try again."; choose(a); return null; }); });
            button(body, "Remove PIN", () -> { d[0].dismiss(); ask(a, "Remove PIN", "Enter your current PIN.", pin -> {
                if (!matches(a, pin)) return "Wrong PIN. Try again.";
                // remove reports failure when the file still exists after the delete, and the
                // prompt then stays open with this message.
                if (!remove(a)) return "The PIN could not be removed.";
                Toast.makeText(a, "PIN removed", Toast.LENGTH_SHORT).show(); return null; }); });
        }
        d[0] = new AlertDialog.Builder(a).setTitle("Parental controls").setView(body).setNegativeButton("Back", null).create();
        d[0].show();
    }

    /** New PIN, then the same again. Whoever sets it is present, so the lock starts the next time RivalTV leaves the screen. */
    private static void choose(final Activity a) {
        ask(a, "New PIN", "Choose 4 to 8 digits.", pin -> {
            // For example, "1234" and "12345678" pass, while "123" or "12a4" get this message and
            // a cleared field.
            if (!pin.matches("[0-9]{4,8}")) return "Use 4 to 8 digits.";
            // The confirm dialog opens while this check then returns null, which closes the New
            // PIN dialog. A mismatch keeps only the confirm dialog open, with the first PIN held
            // in the closure.
            ask(a, "Confirm PIN", "Enter the new PIN again.", again -> {
                if (!again.equals(pin)) return "The PINs don't match. Try again.";
                if (!save(a, pin)) return "The PIN could not be saved.";
                // Marks the application unlocked, so whoever just set the PIN is not locked out at
                // once.
                unlocked = a.getApplication();
                Toast.makeText(a, "PIN set", Toast.LENGTH_SHORT).show(); return null; });
            return null;
        });
    }

    /** A PIN field whose OK keeps the dialog open, cleared, with the check's message until the check accepts (null). */
    private static void ask(Activity a, String title, String prompt, final Check check) {
        LinearLayout body = column(a);
        final TextView note = text(a, prompt, 14, MUTED);
        final EditText pin = field(a);
        body.addView(note); body.addView(pin);
        // OK gets a null listener here because the dialog's default click handling would dismiss
        // it. The real listener is attached after show.
        final AlertDialog d = new AlertDialog.Builder(a).setTitle(title).setView(body).setPositiveButton("OK", null).setNegativeButton("Back", null).create();
        // Runs the check on the typed text. Null closes the dialog; any message clears the field,
        // replaces the prompt and refocuses the field.
        final Runnable submit = () -> { String problem = check.accept(pin.getText().toString()); if (problem == null) d.dismiss(); else { pin.setText(""); note.setText(problem); pin.requestFocus(); } };
        // The keyboard's action key submits too. A null event comes from a soft-keyboard action;
        // for a hardware key only the key-up submits, so one press does not submit twice.
        pin.setOnEditorActionListener((v, action, event) -> { if (event == null || event.getAction() == KeyEvent.ACTION_UP) submit.run(); return true; });
        d.show();
        // getButton returns the button only once the dialog is shown. Replacing its listener here
        // means a click no longer dismisses the dialog automatically.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit.run());
        pin.requestFocus();
    }

    /**
     * Covers the whole screen. A wrong PIN leaves it up; Back closes the screen, which stays
     * locked.
     */
    private static void lock(final Activity a) {
        // A full-screen, title-less theme, so nothing of the screen behind stays visible.
        final Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout body = column(a); body.setGravity(Gravity.CENTER); body.setBackgroundColor(BG);
        body.addView(text(a, "Parental controls", 26, TEXT));
        final TextView note = text(a, "Enter your PIN to continue.", 15, MUTED);
        final EditText pin = field(a); pin.setTextColor(TEXT); pin.setHintTextColor(MUTED);
        body.addView(note); body.addView(pin, new LinearLayout.LayoutParams(dp(a, 260), -2));
        final Runnable submit = () -> {
            // On a match it unlocks the application, forgets and closes this dialog, then calls
            // the activity's resumeAfterPin234 so the activity continues what guard held back.
            if (matches(a, pin.getText().toString())) { unlocked = a.getApplication(); locks.remove(a); d.dismiss(); resume(a); }
            else { pin.setText(""); note.setText("Wrong PIN. Try again."); pin.requestFocus(); }
        };
        Button open = button(body, "Unlock", submit);
        open.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 260), -2));
        pin.setOnEditorActionListener((v, action, event) -> { if (event == null || event.getAction() == KeyEvent.ACTION_UP) submit.run(); return true; });
        // Back cancels the dialog: the lock is forgotten and the activity finishes. unlocked stays
        // unset, so the next guarded screen locks again.
        d.setOnCancelListener(x -> { locks.remove(a); a.finish(); });
        d.setContentView(body);
        // Recorded before show, so a guard call arriving while the dialog appears finds it.
        locks.put(a, d);
        d.show();
        pin.requestFocus();
    }

    /**
     * getDeclaredMethod: resumeAfterPin234 must be declared on the activity's own class. A screen
     * without one simply carries on.
     */
    private static void resume(Activity a) {
        // Any failure is swallowed: no such method, no access, or an exception thrown inside the
        // method. Unlocking therefore never crashes the screen.
        try { Method m = a.getClass().getDeclaredMethod("resumeAfterPin234"); m.setAccessible(true); m.invoke(a); } catch (Exception ignored) { }
    }

    /**
     * Builds a new AtomicFile on each call over the same path in the no-backup directory. Its
     * startWrite, finishWrite and failWrite replace the file as a unit.
     */
    private static AtomicFile file(Context c) { return new AtomicFile(new File(c.getNoBackupFilesDir(), "parental-pin.v1")); }

    /**
     * Presence of the base file alone decides this; the file's content is checked only by matches.
     */
    static boolean set(Context c) { return file(c).getBaseFile().exists(); }

    // Layout: version byte 1, 16-byte salt, 20-byte digest. A fresh salt on every save.
    static boolean save(Context c, String pin) {
        AtomicFile f = file(c); FileOutputStream out = null;
        try {
            byte[] salt = new byte[SALT]; new SecureRandom().nextBytes(salt);
            byte[] digest = digest(pin, salt);
            // write(int) writes the low byte of 1 as the version, so the file is 1 + 16 + 20 = 37
            // bytes. finishWrite commits it, and any exception rolls back through failWrite and
            // returns false.
            out = f.startWrite(); out.write(1); out.write(salt); out.write(digest); f.finishWrite(out);
            return true;
        } catch (Exception e) { if (out != null) f.failWrite(out); return false; }
    }

    /** A missing, damaged or unreadable file matches nothing. */
    static boolean matches(Context c, String pin) {
        try {
            byte[] stored = file(c).readFully();
            // Expects exactly 37 bytes that start with version 1; anything else is rejected.
            if (stored.length != 1 + SALT + DIGEST || stored[0] != 1) return false;
            // Derives the digest again with the stored salt (bytes 1 to 16) and compares it with
            // bytes 17 to 36. MessageDigest.isEqual does the comparison without stopping at the
            // first difference.
            return MessageDigest.isEqual(Arrays.copyOfRange(stored, 1 + SALT, stored.length), digest(pin, Arrays.copyOfRange(stored, 1, 1 + SALT)));
        } catch (Exception e) { return false; }
    }

    /**
     * The result is whether the file is gone afterwards, not the delete call's own outcome.
     */
    static boolean remove(Context c) { file(c).delete(); return !set(c); }

    private static byte[] digest(String pin, byte[] salt) throws GeneralSecurityException {
        // The key length is in bits: 20 * 8 = 160, the HMAC-SHA1 output size, so getEncoded
        // returns the 20 bytes that are stored.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, DIGEST * 8);
        // clearPassword runs even when derivation throws, wiping the spec's copy of the PIN
        // characters.
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(); } finally { spec.clearPassword(); }
    }

    /**
     * Converts density-independent units to pixels, rounded: 260 at density 2.0 gives 520 px.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    private static LinearLayout column(Context c) { LinearLayout b = new LinearLayout(c); b.setOrientation(LinearLayout.VERTICAL); b.setPadding(dp(c, 22), dp(c, 12), dp(c, 22), dp(c, 12)); return b; }

    private static TextView text(Context c, String s, int size, int color) { TextView t = new TextView(c); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(c, 5), 0, dp(c, 7)); return t; }

    private static EditText field(Context c) {
        EditText e = new EditText(c); e.setHint("PIN"); e.setSingleLine(true);
        // A numeric keypad with masked entry.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return e;
    }

    private static Button button(LinearLayout parent, String title, final Runnable action) {
        // setAllCaps(false) keeps the titles as written, and focusable lets remote or D-pad
        // navigation reach the button.
        Button b = new Button(parent.getContext()); b.setText(title); b.setAllCaps(false); b.setFocusable(true);
        b.setOnClickListener(v -> action.run()); parent.addView(b, new LinearLayout.LayoutParams(-1, -2)); return b;
    }
}
