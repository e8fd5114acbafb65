/*
 * Wraps a player activity's release: release runs the activity's own releasePlayerLegacy148 by
 * reflection and, only if that throws, recover takes the player down piece by piece. The player,
 * listener, MediaAccess and PlayerView are read before the normal release, so recover still has
 * them even if the failed release cleared those fields. Each cleanup step has its own try, so a
 * failure is logged and the later steps still run, while VirtualMachineError and ThreadDeath are
 * rethrown. An identity map keyed by activity makes a nested release for the same activity return
 * at once.
 */
package tv.ralnenix.client;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;

import tv.ralnenix.client.online.CinemaFlow;
import tv.ralnenix.client.online.FirePlayback;

/** Step-by-step fallback cleanup for when the player's normal release fails. */
public final class PlayerRelease148 {
    /**
     * Compares activities by reference, not equals; every access synchronizes on the map itself.
     */
    private static final IdentityHashMap<PlayerActivity, Boolean> RELEASING =
            new IdentityHashMap<>();

    private PlayerRelease148() {
    }

    interface Step { void run() throws Throwable; }

    static void report(String stage, Throwable throwable) {
        // Unwraps nested InvocationTargetExceptions so the log shows the class of the real cause.
        while (throwable instanceof InvocationTargetException
                && throwable.getCause() != null) throwable = throwable.getCause();
        if (throwable instanceof VirtualMachineError) throw (VirtualMachineError) throwable;
        if (throwable instanceof ThreadDeath) throw (ThreadDeath) throwable;
        // Only the stage and the exception's simple class name are logged, not its message.
        Log.w("RivalTV", "Player cleanup " + stage + ": "
                + throwable.getClass().getSimpleName());
    }

    private static void step(String stage, Step step) {
        try { step.run(); } catch (Throwable throwable) { report(stage, throwable); }
    }

    private static Field field(String name) throws Exception {
        Field result = PlayerActivity.class.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    /**
     * Logs and returns null on failure, so a missing field looks the same as a field holding null.
     */
    private static Object read(PlayerActivity activity, String name) {
        try { return field(name).get(activity); }
        catch (Exception error) { report(name, error); return null; }
    }

    private static void write(PlayerActivity activity, String name, Object value) {
        step(name, () -> field(name).set(activity, value));
    }

    private static void call(PlayerActivity activity, String name) throws Exception {
        Method method = PlayerActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(activity);
    }

    /**
     * Runs the normal release; if it throws, reports it and falls back to the
     * step-by-step cleanup. Nested calls for the same activity are ignored.
     */
    public static void release(PlayerActivity activity) {
        synchronized (RELEASING) {
            // A call for an activity already being released returns without doing anything.
            if (RELEASING.containsKey(activity)) return;
            RELEASING.put(activity, Boolean.TRUE);
        }
        ExoPlayer old = (ExoPlayer) read(activity, "player");
        Player.Listener listener = (Player.Listener) read(activity, "listener125");
        MediaAccess access = (MediaAccess) read(activity, "mediaAccess");
        PlayerView picture = (PlayerView) read(activity, "picture");
        try { call(activity, "releasePlayerLegacy148"); } catch (Throwable normal) {
            try {
                report("normal release", normal);
                recover(activity, old, listener, access, picture);
            } finally {
                // The marker is removed on both paths, so a later release for the same activity
                // runs normally.
                synchronized (RELEASING) { RELEASING.remove(activity); }
            }
            return;
        }
        synchronized (RELEASING) { RELEASING.remove(activity); }
    }

    private static void recover(PlayerActivity activity, ExoPlayer old,
                                Player.Listener listener, MediaAccess access,
                                PlayerView picture) {
        Object generation = read(activity, "generation");
        if (generation instanceof Integer) {
            write(activity, "generation", ((Integer) generation) + 1);
        }
        // The activity's fields are cleared first, while the rest of cleanup works on the local
        // copies captured in release.
        write(activity, "player", null);
        write(activity, "listener125", null);
        write(activity, "mediaAccess", null);
        write(activity, "hideScheduled", Boolean.FALSE);

        step("auto-next", () -> AutoNext116.cancel(activity));
        step("cinema session", () -> CinemaFlow.detach(activity));
        step("remote session", () -> FirePlayback.detach(activity));
        // Each named method is invoked with no arguments; a missing or failing one is only logged.
        for (String method : new String[]{"dismissAudio", "dismissSubtitles",
                "cancelLiveInfo", "cancelCheck"}) {
            step(method, () -> call(activity, method));
        }
        Handler handler = (Handler) read(activity, "handler");
        if (handler != null) {
            // Removes the ticker and hideControls runnables from the activity's handler when they
            // are set.
            for (String name : new String[]{"ticker", "hideControls"}) {
                Runnable runnable = (Runnable) read(activity, name);
                if (runnable != null) step("timer", () -> handler.removeCallbacks(runnable));
            }
        }
        // The listener is detached before the player is paused and released.
        if (old != null && listener != null) {
            step("listener", () -> old.removeListener(listener));
        }
        if (access != null) step("media transport", access::clear);
        if (picture != null) step("original surface", () -> picture.setPlayer(null));
        if (old != null) {
            // Position and play-when-ready are saved before pause, so resumePlay keeps the state
            // from before this cleanup.
            step("resume position",
                    () -> write(activity, "resumePosition", old.getCurrentPosition()));
            step("resume state",
                    () -> write(activity, "resumePlay", old.getPlayWhenReady()));
            step("pause", old::pause);
            step("stop", () -> StreamShutdown160.stopAndClear(old));
            step("release", old::release);
            // Only when the provider field is set does the same elapsedRealtime value go both to
            // lastMediaRelease and to Session.playbackLease.mediaReleased.
            if (read(activity, "provider") != null) {
                long now = SystemClock.elapsedRealtime();
                write(activity, "lastMediaRelease", now);
                Session.playbackLease.mediaReleased(now);
            }
        }
    }
}
