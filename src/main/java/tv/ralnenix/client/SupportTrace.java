/*
 * Records allowlisted lifecycle, provider and cache events into a bounded trace kept in private
 * shared preferences, and shows it in a dialog with Copy and Clear. Each event goes through
 * record, which numbers activities and providers, reads the stored text, lets SupportTraceCore
 * append and trim it, and writes it back; record and Clear both lock on the class. Methods without
 * an Activity use the last one recorded, held weakly, and drop the event when none is alive.
 * Failures are swallowed, so tracing never interrupts the caller.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import tv.ralnenix.premium.PageTheme;

/** Bounded local lifecycle trace with an in-app viewer. */
final class SupportTrace {
    /**
     * Numbers each activity instance the first time it is seen; numbering restarts with the
     * process.
     */
    private static int activitySequence;
    private static int providerSequence;
    private static final SupportTraceCore core = new SupportTraceCore();
    /**
     * Weak keys keep the map from holding finished activities in memory.
     */
    private static final WeakHashMap<Activity, Integer> activities = new WeakHashMap<>();
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<Object> previousProvider = new WeakReference<>(null);
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("local_support_trace", Context.MODE_PRIVATE);
    }
    private static synchronized void record(Activity activity, String event) {
        try {
            // Rejected events return before any state changes, so lastActivity only tracks
            // accepted events.
            if (activity == null || !SupportTraceCore.allowed(event)) return;
            lastActivity = new WeakReference<>(activity);
            Integer currentActivity = activities.get(activity);
            if (currentActivity == null) {
                currentActivity = ++activitySequence;
                activities.put(activity, currentActivity);
            }
            Xtream.Connection provider = Session.provider;
            // Compared by identity, so a new connection object counts as a new provider. Example:
            // providers A, A, B give p=1 same=false, p=1 same=true, p=2 same=false; a null
            // provider gives p=0.
            boolean same = provider != null && previousProvider.get() == provider;
            if (provider != null && !same) providerSequence++;
            previousProvider = new WeakReference<>(provider);
            boolean library = Session.channels != null && !Session.channels.isEmpty();
            SharedPreferences preferences = preferences(activity);
            // Passing the stored text lets the core reload earlier lines once its memory is empty.
            String stored = core.add(
                preferences.getString("events", ""), event, currentActivity,
                provider == null ? 0 : providerSequence, same, library, Session.playbackActive);
            // commit blocks until written, inside the class lock, so two records never interleave
            // their read, append and write.
            preferences.edit().putString("events", stored).commit();
        } catch (Throwable ignored) {
        }
    }

    /** Records a cache event against the most recently seen activity. */
    static void cacheEvent(String event) { record(lastActivity.get(), event); }

    /** Records a cache failure by its reason category. */
    static void cacheFailure(Throwable failure, boolean save) {
        // A reason category missing from the allowlist makes record drop the event.
        try { cacheEvent((save ? "CACHE_SAVE_FAIL_" : "CACHE_RESTORE_FAIL_")
                + CacheTraceReason.reason(failure)); } catch (Throwable ignored) {}
    }

    static void saveAttempt() { cacheEvent("CACHE_SAVE_ATTEMPT"); }

    static void saveOk() { cacheEvent("CACHE_SAVE_OK"); }

    /**
     * Only a missing store is recorded.
     */
    static void saveStore(Object store) {
        if (store == null) cacheEvent("CACHE_SAVE_STORE_UNAVAILABLE");
    }

    /**
     * Records only when remembered is false.
     */
    static void saveRemembered(boolean remembered) {
        if (!remembered) cacheEvent("CACHE_SAVE_NOT_REMEMBERED");
    }

    static void saveMismatch() { cacheEvent("CACHE_SAVE_ACCOUNT_MISMATCH"); }

    static void saveFailure(Throwable failure) { cacheFailure(failure, true); }

    static void restoreFailure(Throwable failure) { cacheFailure(failure, false); }

    static void restoreAttempt() { cacheEvent("CACHE_RESTORE_ATTEMPT"); }

    static void restoreStore(Object store) {
        if (store == null) cacheEvent("CACHE_RESTORE_STORE_UNAVAILABLE");
    }

    static void restoreResult(Object snapshot) {
        cacheEvent(snapshot == null ? "CACHE_RESTORE_MISSING" : "CACHE_RESTORE_OK");
    }

    static void accountFailure() { cacheEvent("CACHE_ACCOUNT_READ_FAIL"); }

    static void restoreClear() { cacheEvent("CACHE_RESTORE_CLEAR"); }

    static void mainCreate(Activity activity) { record(activity, "MAIN_CREATE"); }
    static void mainStart(Activity activity) { record(activity, "MAIN_START"); }
    static void mainStop(Activity activity) { record(activity, "MAIN_STOP"); }
    static void mainDestroy(Activity activity) { record(activity, "MAIN_DESTROY"); }
    static void playerCreate(Activity activity) { record(activity, "PLAYER_CREATE"); }
    static void playerFinish(Activity activity) { record(activity, "PLAYER_FINISH"); }
    static void playerDestroy(Activity activity) { record(activity, "PLAYER_DESTROY"); }
    static void stopButton(Activity activity) { record(activity, "STOP_BUTTON"); }
    static void stopAction(Activity activity) { record(activity, "STOP_ACTION"); }
    static void startup(Activity activity) { record(activity, "STARTUP_REQUEST"); }
    static void noSnapshot(Activity activity) { record(activity, "STARTUP_NO_SNAPSHOT"); }
    static void snapshot(Activity activity) { record(activity, "STARTUP_SNAPSHOT_PUBLISH"); }
    static void signin(Activity activity) { record(activity, "SIGNIN_PUBLISH"); }
    static void playLaunch(Activity activity) { record(activity, "PLAY_LAUNCH"); }
    static void cancel(Activity activity) { record(activity, "PROVIDER_CANCEL"); }
    static void fullPublish(Activity activity) { record(activity, "FULL_PUBLISH"); }
    static void fullStarted(Activity activity) { record(activity, "FULL_STARTED"); }
    static void autoRequest(Activity activity, boolean initial) {
        record(activity, initial ? "INITIAL_REQUEST" : "AUTO_REQUEST");
    }
    static void autoDecision(boolean refresh) {
        record(lastActivity.get(), refresh ? "AUTO_ALLOWED" : "AUTO_BLOCKED");
    }

    static void restoreDecision(boolean restore) {
        record(lastActivity.get(), restore ? "RESTORE_ALLOWED" : "RESTORE_BLOCKED");
    }

    /**
     * Initial wins: initial true gives FULL_INITIAL whatever startup is.
     */
    static void fullRequest(Activity activity, boolean initial, boolean startup) {
        record(activity, initial ? "FULL_INITIAL" : startup ? "FULL_BACKGROUND" : "FULL_MANUAL");
    }

    /**
     * Adds a button that opens the diagnostic dialog; a failure leaves the body without it.
     */
    static void append(Activity activity, LinearLayout body) {
        try {
            Button button = new Button(activity);
            button.setText("Local playback / refresh diagnostic");
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { show(activity); }
            });
            body.addView(button);
        } catch (Throwable ignored) {
        }
    }

    private static void show(Activity activity) {
        try {
            // Reads the persisted events, so the dialog also shows lines written by earlier
            // processes.
            String trace = preferences(activity).getString("events", "")
                + ReliabilityDiagnostics.text();
            String version = "installed version unavailable";
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Any lookup failure keeps the placeholder version text.
                version = info.versionName + " / build " + info.versionCode;
            } catch (Throwable ignored) {
            }
            // Built once, so Copy places exactly the text shown, even if events arrive while the
            // dialog is open.
            String output = "LOCAL SUPPORT TRACE — " + version + "\n"
                + "Last 48 events only. Process/activity/provider numbers are temporary local labels, not account identifiers. "
                + "No credentials, URLs, hosts or content. No upload. Clear before reproducing; then play and press Stop once.\n\n"
                + trace + Crash143.read(activity) + PlaybackTrace154.read(activity);
            TextView text = new TextView(activity);
            text.setText(output);
            text.setTextSize(14f);
            text.setTextIsSelectable(true);
            text.setPadding(16, 16, 16, 16);
            ScrollView scroll = new ScrollView(activity);
            scroll.setFocusable(true);
            scroll.addView(text);
            PageTheme.show(new AlertDialog.Builder(activity)
                .setTitle("Local playback / refresh diagnostic")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .setNeutralButton("Copy", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText(
                                    "RivalTV local diagnostic", output));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                })
                .setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Both stores must be emptied: with only the preference cleared, the
                            // next record would write the old in-memory lines back.
                            synchronized (SupportTrace.class) {
                                core.clear();
                                PlaybackTrace154.clear(activity);
                                preferences(activity).edit().remove("events").commit();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }));
            scroll.requestFocus();
        } catch (Throwable ignored) {
        }
    }
}
