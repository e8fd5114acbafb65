/*
 * A Robolectric test that can also run from the command line: it builds MainActivity as a TV or a
 * phone, then plays a list of steps against it. Each step (tap, hold, type, key, swipe, wait,
 * leave, crash, restart) drives the views, and follow() then acts as the system by popping
 * finished activities, starting the app's own activities and services, and ending stopped
 * services. The deque shown, the map services and the field running carry this state between
 * steps, so launch() must run before any step. After every step report() prints the window trees,
 * toasts and notifications and writes a PNG. Other tests reuse the same static helpers.
 */
package tv.ralnenix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: builds MainActivity under Robolectric, then acts as the device's screen and remote.
 * mvn -q test-compile exec:exec@start -Dqualifiers=tv|phone -Dsteps="tap:About;key:BACK;wait:500"
 * Steps: tap:LABEL (text or content description), type:FIELD=VALUE (hint or current text),
 * key:NAME (any KeyEvent key, e.g. DPAD_UP, ENTER, BACK, MEDIA_PLAY_PAUSE, CHANNEL_UP), wait:MS (fake clock and real time),
 * restart (close the app and start it again, as after a reboot: the session is gone, stored data stays),
 * swipe:LABEL=left|right (a finger drawn sideways across the view, e.g. the featured carousel), hold:LABEL (a long press).
 * leave: (to the launcher and back: the screen in front stops, then resumes), crash:MESSAGE (a thread dies with an uncaught exception).
 * After the start and each step it prints every visible window as a tree, the toasts shown and the app's notifications,
 * and writes target/start/N.png; after the start, also the launcher alias enabled. A tap lands in the top window only.
 * Tests use the same helpers; each action lets 200 ms of the fake clock pass, as a user waits for the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Runs the JUnit class itself, so a plain main launch works; each failure's trace is printed
     * and the exit code is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Any qualifiers value other than "phone" gives a TV, so an unset or misspelt property still
     * launches as a TV.
     */
    @Test public void run() throws Exception {
        tv.ralnenix.stubs.Stubs.start();
        tv.ralnenix.stubs.DeviceKeystore.install();
        String qualifiers = System.getProperty("qualifiers", "tv");
        Activity activity = launch(!"phone".equals(qualifiers));
        File out = new File("target/start");
        out.mkdirs();
        report(activity, new File(out, "0.png"), "start");
        PackageManager packages = activity.getPackageManager(); // the launcher alias LauncherIdentity left enabled (or the manifest's)
        // MATCH_DISABLED_COMPONENTS lists disabled aliases too; a real activity (targetActivity
        // null) gets state -1, which matches neither test, so only aliases can print. An alias
        // counts as enabled when set so explicitly, or when left at the default and the manifest
        // enables it.
        for (ActivityInfo alias : packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
            int state = alias.targetActivity == null ? -1 : packages.getComponentEnabledSetting(new ComponentName(activity, alias.name));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && alias.enabled)
                System.out.println("(launcher alias enabled: " + alias.name + ")");
        }
        // Blank pieces are skipped and n counts only real steps, so "tap:About;;key:BACK;" writes
        // 1.png and 2.png.
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            if (step.trim().equals("restart")) { // the app is closed and its process ends; the device keeps its data
                while (!shown.isEmpty()) shown.pop().pause().stop().destroy();
                // Every activity is destroyed before the session is cleared, and only then is a
                // fresh MainActivity launched; stored data is not touched.
                Session.clear(); activity = launch(!"phone".equals(qualifiers));
            } else { step(step.trim()); activity = follow(); }
            // The PNG number follows the step's position among non-blank steps; the trimmed step
            // text titles the report.
            report(activity, new File(out, (++n) + ".png"), step.trim());
        }
    }

    /**
     * Controller of the MainActivity that launch() built last; the "play" step calls into it even
     * while another activity is on top.
     */
    static org.robolectric.android.controller.ActivityController<MainActivity> running;

    /** Sets the device up as a TV (landscape, television UI mode) or a phone, then starts MainActivity. */
    static Activity launch(boolean tv) {
        // A new start: what a previous one left open (a test's player, say) closes, as the old process would have.
        while (!shown.isEmpty()) try { shown.pop().pause().stop().destroy(); } catch (RuntimeException closed) { }
        // The old service controllers are only forgotten here, not destroyed.
        services.clear();
        // At xhdpi (2x) the TV screen is 1920×1080 px; at xxhdpi (3x) the phone is 1233×2673 px.
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television-xhdpi" : "w411dp-h891dp-port-xxhdpi");
        // A screen draws at most one frame each 16 ms, as a device's display does (Robolectric's default is 1 ms).
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A device's clock is set: Android's own clocks (TextClock, DigitalClock) read the time of day as HeaderClock does, not the epoch.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The UI mode type is set to match the qualifiers, so code that asks UiModeManager gets
        // the same answer as resource selection.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName());
        // Robolectric installs the app unsigned; a device's build is signed, here with the stand-ins' key as the update stand-in's releases are.
        try {
            // The certificate file must sit next to the trust store named by
            // javax.net.ssl.trustStore; a read failure becomes an IllegalStateException and no
            // activity is launched.
            byte[] certificate = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("stubs.crt"));
            // The installed package's signatures are replaced by one built from those bytes, so
            // signature checks read that certificate.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new android.content.pm.Signature[] { new android.content.pm.Signature(certificate) };
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        // The host's own last handler: Android ends the process; here the start carries on.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> System.out.println("(the process would end here: " + failure + ")"));
        // setup() takes the activity through create, start and resume and makes it visible; focus
        // is given afterwards, as a device's window manager would.
        running = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
        shown.push(running);
        // 300 ms in 50 ms slices lets the first frames and posted work run before the caller looks
        // at the screen.
        idle(300);
        return shown.peek().get();
    }

    /** The app's activities on screen, top first: launch() puts MainActivity there, follow() the ones it starts. */
    static final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
    /** The app's services running, by class name: follow() starts and ends them. */
    static final Map<String, ServiceController<? extends android.app.Service>> services = new HashMap<>();

    /**
     * Acts as the system after a step: finished activities leave (the one below comes back, with the window focus), and an
     * activity of the app that the top one started comes up over it with the intent it was given.
     */
    static Activity follow() {
        // The bottom activity is never popped, even when it finishes. Each pop restarts the one
        // below and gives it focus, and the loop repeats while finished activities keep surfacing.
        while (shown.size() > 1 && shown.peek().get().isFinishing()) { shown.pop().pause().stop().destroy(); shown.peek().restart().resume().windowFocusChanged(true); idle(300); }
        // A service the app starts runs, as the system runs it (BackgroundAudio124's notification comes from it); one it stops (stopService, stopSelf) ends.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The started-service queue is drained, one intent per pass; a class is created only
            // once and gets a start command for every intent.
            String name = service.getComponent().getClassName();
            try { if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), service).create()); }
            catch (ClassNotFoundException e) { throw new AssertionError(e); }
            // Every start is delivered with flags 0 and start id 1.
            services.get(name).withIntent(service).startCommand(0, 1);
        }
        // A stop for a service that is not in the map is ignored.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; )
            if (services.containsKey(service.getComponent().getClassName())) services.remove(service.getComponent().getClassName()).destroy();
        // Services that called stopSelf are destroyed and leave the map in the same pass.
        services.values().removeIf(service -> { boolean stopped = shadowOf(service.get()).isStoppedBySelf(); if (stopped) service.destroy(); return stopped; });
        // Only the top activity's queue is read, one intent per call; the recursion below picks up
        // any further ones.
        Intent next = shadowOf(shown.peek().get()).getNextStartedActivity();
        // Only components in the app's own package prefix are built as activities; an intent with
        // no component or another package's class falls through to the message below.
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().startsWith("tv.ralnenix.")) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The old top is paused, loses focus and is stopped before the new one is set up,
                // in the order a device uses.
                shown.peek().pause().windowFocusChanged(false).stop();
                shown.push(Robolectric.buildActivity(type, next).setup().windowFocusChanged(true));
                idle(300);
            } catch (ClassNotFoundException e) { throw new AssertionError(e); }
            // The new top may already have finished or started another activity, so the whole pass
            // runs again.
            return follow();
        }
        if (next != null) {
            // Another app's screen: the start names it. On the device's "install unknown apps" screen the user allows this app.
            System.out.println("(the device opens " + next.getAction() + (next.getDataString() == null ? "" : " " + next.getDataString()) + ")");
            // For the unknown-sources settings action, the package manager is set to allow package
            // installs, as though the user agreed.
            if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction()))
                shadowOf(shown.peek().get().getPackageManager()).setCanRequestPackageInstalls(true);
        }
        return shown.peek().get();
    }

    /**
     * The verb is everything before the first colon and the argument everything after, so an
     * argument may itself hold colons; a step without a colon makes substring throw.
     */
    static void step(String step) {
        int colon = step.indexOf(':');
        String verb = step.substring(0, colon), arg = step.substring(colon + 1);
        switch (verb) {
            case "tap": tap(arg); break;
            case "hold": // a long press on the view showing label, or its nearest ancestor that takes one; on a list's row, the list's item long-click
                // The walk climbs parents until one is long-clickable or is a row of an
                // AdapterView; when neither turns up, nothing is pressed but the clock still moves
                // on.
                for (View v = find(arg); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.isLongClickable()) { v.performLongClick(); break; }
                    if (v.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) v.getParent(); int position = list.getPositionForView(v);
                        if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position)); break; }
                }
                idle(200);
                break;
            // Split at the first '=': "type:Password=a=b" fills Password with "a=b", so a field
            // label cannot contain '='.
            case "type": type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            // A name KeyEvent does not know becomes KEYCODE_UNKNOWN and ends the run with an
            // exception instead of pressing nothing.
            case "key": { int code = KeyEvent.keyCodeFromString(arg); if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + arg);
                key(code); break; }
            // Split at the last '=', so the first part may contain '=' and the second may not.
            case "play": running.get().play(arg.substring(0, arg.lastIndexOf('=')), arg.substring(arg.lastIndexOf('=') + 1)); idle(200); break;
            // Only an argument ending in "=left" swipes left; any other direction swipes right.
            case "swipe": swipe(arg.substring(0, arg.lastIndexOf('=')), arg.endsWith("=left")); break;
            case "wait": // the user waits: the fake clock and the background threads (real time) go on, and what the app starts comes up
                // Time passes in 50 ms slices, each with a follow() and a 50 ms real sleep:
                // wait:500 is 10 slices, and wait:120 rounds up to 3 slices (150 ms). An interrupt
                // ends the wait early.
                for (long t = 0; t < Long.parseLong(arg); t += 50) { idle(50); follow(); try { Thread.sleep(50); } catch (InterruptedException e) { return; } }
                break;
            // The same controller is stopped and brought back, so the activity instance and its
            // views survive, as they do on a return from the launcher.
            case "leave": { ActivityController<? extends Activity> top = shown.peek(); top.pause().windowFocusChanged(false).stop(); idle(200); top.restart().resume().windowFocusChanged(true); idle(200); break; }
            case "crash": {
                // The thread's exception reaches the default handler set in launch(), which prints
                // a line instead of ending the run; join() waits until that has happened.
                Thread dying = new Thread(() -> { throw new IllegalStateException(arg); });
                dying.start();
                try { dying.join(); } catch (InterruptedException e) { return; }
                idle(200);
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Moves the fake clock on in small steps, so posted work and animations run. */
    static void idle(long ms) {
        // The clock moves in whole 50 ms slices, rounded up: idle(120) advances 150 ms. The final
        // idle() runs whatever is due at the new time, and idle(0) runs only that.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible windows, bottom first (the activity, then dialogs and popups). */
    static List<View> windows() {
        // Detached or hidden roots are left out, so a dismissed dialog no longer counts as a
        // window.
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) shown.add(root);
        return shown;
    }

    /** The shown view whose text, content description or hint is label, topmost window first. */
    static View find(String label) {
        List<View> roots = windows();
        // Roots are walked from the last (top) window down, so a label shown both in a dialog and
        // behind it resolves to the dialog's view.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), label);
            if (found != null) return found;
        }
        throw new AssertionError("nothing shows \"" + label + "\"\n" + tree());
    }

    private static View find(View view, String label) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return null;
        // A match is on the content description, the exact TextView text or its hint; the search
        // is depth-first and a parent is checked before its children.
        if (label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || label.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing label in the top window, as a finger can: its nearest clickable ancestor, or the list row it stands in. */
    static void tap(String label) {
        List<View> roots = windows();
        // Unlike find(), only the top window is searched, so a label covered by a dialog fails
        // here.
        View view = find(roots.get(roots.size() - 1), label);
        if (view == null) throw new AssertionError("the top window shows no \"" + label + "\"\n" + tree());
        // At each level the row check comes first, so a clickable row of a list still gets the
        // list's item click and not its own performClick.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle(200);
                return;
            }
            // A disabled clickable view is passed over and the walk goes on to its ancestors.
            if (v.isClickable() && v.isEnabled()) { v.performClick(); idle(200); return; }
        }
        throw new AssertionError("\"" + label + "\" can't be tapped");
    }

    /** Waits (fake clock and real time) until the grid holds its rows up to position: a poster grid reads them off the main thread, and ignores a click on one not read yet. */
    static void rows(AdapterView<?> grid, int position) throws InterruptedException {
        // p advances past each row already read; i counts waits, up to 150 of 100 ms fake and 50
        // ms real time, about 15 s of the fake clock, before the test fails with the tree.
        for (int i = 0, p = 0; p <= position; )
            if (grid.getItemAtPosition(p) != null) p++;
            else if (i++ < 150) { idle(100); Thread.sleep(50); }
            else throw new AssertionError("the grid has not read row " + p + "\n" + tree());
    }

    /** The provider sign-in at the stand-in (provider.example), until the session holds the provider. */
    static void signIn(String user, String password) throws InterruptedException {
        // Fields are found by their hints; the session is then polled up to 150 times (100 ms fake
        // and 50 ms real each) until a provider is set.
        tap("Sign in");
        type("https://your-provider.com", "https://provider.example");
        type("Username", user);
        type("Password", password);
        tap("Connect library");
        for (int i = 0; i < 150 && Session.provider == null; i++) { idle(100); Thread.sleep(50); }
        if (Session.provider == null) throw new AssertionError("not signed in\n" + tree());
    }

    static void type(String field, String value) {
        View view = find(field);
        if (!(view instanceof EditText)) throw new AssertionError("\"" + field + "\" is not a field");
        // Focus moves to the field before the text changes, as a user's tap into it would.
        view.requestFocus();
        ((EditText) view).setText(value);
        idle(200);
    }

    /** Draws a finger sideways across the view showing label: towards the left or the right. */
    static void swipe(String label, boolean left) {
        View view = find(label);
        long now = android.os.SystemClock.uptimeMillis();
        // For a left swipe on a 1000 px wide view, x goes 800 → 500 → 200 at half height;
        // coordinates are the view's own, since events go straight to it.
        float from = view.getWidth() * (left ? 0.8f : 0.2f), to = view.getWidth() * (left ? 0.2f : 0.8f), y = view.getHeight() / 2f;
        // All three events share the same down time, with event times 0, 50 and 100 ms after it.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, to, y, 0));
        idle(200);
    }

    /** Presses a remote key on the topmost window: as on a device, a key leaves touch mode and an arrow the window leaves unused moves the focus. */
    static void key(int code) {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        // The private ensureTouchMode(false) of the window's ViewRootImpl is called through
        // reflection to leave touch mode; if the method cannot be reached, the key press fails
        // with IllegalStateException.
        try { java.lang.reflect.Method leave = android.view.ViewRootImpl.class.getDeclaredMethod("ensureTouchMode", boolean.class); leave.setAccessible(true); leave.invoke(top.getViewRootImpl(), false); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        // Only the four D-pad arrows map to a focus direction; every other key gets 0 and never
        // moves the focus here.
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
        // Only the down event's result decides the fallbacks; the up event is sent whatever
        // happened.
        boolean handled = top.dispatchKeyEvent(down);
        if (!handled && direction != 0 && top.findFocus() != null) {
            View focused = top.findFocus(), next = focused.focusSearch(direction); // ViewRootImpl's focus navigation
            // When the search finds no other view or the view refuses focus, dispatchUnhandledMove
            // lets the views act on the arrow themselves.
            if (next == null || next == focused || !next.requestFocus(direction)) top.dispatchUnhandledMove(focused, direction);
        }
        top.dispatchKeyEvent(up);
        // A media key the window leaves goes, as the system sends it, to the app's active media session (FirePlayback's).
        if (!handled && KeyEvent.isMediaSessionKey(code))
            for (Object holder : ((Map<?, ?>) ReflectionHelpers.getStaticField(tv.ralnenix.client.online.FirePlayback.class, "sessions")).values()) {
                android.media.session.MediaSession session = ReflectionHelpers.getField(holder, "session");
                if (!session.isActive()) continue;
                // The inner callback is reached through two nested mCallback fields, and down then
                // up are each sent as an ACTION_MEDIA_BUTTON intent.
                android.media.session.MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
                for (KeyEvent event : new KeyEvent[] { down, up }) callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
            }
        idle(200);
    }

    /**
     * Windows print bottom first, each as an indented tree of its visible views.
     */
    static String tree() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) tree(root, "", out);
        return out.toString();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        // Unlike find(), this checks only the view's own visibility; an invisible or gone view
        // drops out together with its subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // An anonymous class has an empty simple name, so its full name is printed instead.
        out.append(indent).append(view.getClass().getSimpleName().isEmpty() ? view.getClass().getName() : view.getClass().getSimpleName());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Newlines are escaped so each view stays on one printed line.
            if (text.getText().length() > 0) out.append(" \"").append(text.getText().toString().replace("\n", "\\n")).append('"');
            if (text.getHint() != null) out.append(" hint=\"").append(text.getHint()).append('"');
        }
        // A TextView's description is printed only when it differs from its text, so the same
        // words are not shown twice.
        if (view.getContentDescription() != null && !(view instanceof TextView && view.getContentDescription().toString().contentEquals(((TextView) view).getText())))
            out.append(" desc=\"").append(view.getContentDescription()).append('"');
        if (view instanceof Checkable && ((Checkable) view).isChecked()) out.append(" [checked]");
        if (view.isSelected()) out.append(" [selected]");
        if (view.isFocused()) out.append(" [focused]");
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) tree(group.getChildAt(i), indent + "  ", out);
        }
    }

    /** Draws every window where it stands on the screen. */
    static void png(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A decor view not yet laid out has size 0, and createBitmap throws on a zero width or
        // height, so the bitmap is at least 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            // Robolectric lays every window out at 0,0: place dialogs and popups by their gravity.
            Rect at = new Rect(0, 0, root.getWidth(), root.getHeight());
            // The decor stays at 0,0; another window is placed by its gravity. For example, a
            // centred 400×200 dialog on a 1920×1080 bitmap lands at 760,440.
            if (root != decor && root.getLayoutParams() instanceof WindowManager.LayoutParams)
                Gravity.apply(((WindowManager.LayoutParams) root.getLayoutParams()).gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), at);
            // save and restore keep one window's translation from shifting the next.
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        // PNG is lossless, so the quality value 100 does not change the output.
        try (FileOutputStream stream = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); }
    }

    /**
     * Counts the toasts already printed; it is static, so it carries over from one report to the
     * next.
     */
    private static int toastsSeen;

    private static void report(Activity activity, File file, String step) throws Exception {
        System.out.println("=== " + step + " (" + file + ")");
        System.out.print(tree());
        // The toasts shown since the last step, then the app's notifications as they stand.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only toasts past toastsSeen are printed, so each one appears once; the text is read from
        // the shadow's field "text".
        for (; toastsSeen < toasts.size(); toastsSeen++) System.out.println("(toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text") + ")");
        // Notifications print as they stand at every report: the title, a dot, the text, then each
        // action's title in brackets.
        for (Notification note : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            if (note.actions != null) for (Notification.Action action : note.actions) actions.append(" [").append(action.title).append(']');
            System.out.println("(notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + note.extras.getCharSequence(Notification.EXTRA_TEXT) + actions + ")");
        }
        png(activity, file);
    }
}
