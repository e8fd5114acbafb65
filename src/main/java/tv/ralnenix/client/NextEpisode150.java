/*
 * Switches a running PlayerActivity straight to the next episode of the same title, reaching into
 * the activity's private fields and methods by reflection. advance first checks that the activity,
 * its provider, the Session state and the episode identities all agree. It then saves progress,
 * clears the old listener and media, and rewrites activity fields and Session together. Last, it
 * starts the new item with a fresh listener. BUSY stops overlapping advances for one activity.
 * report unwraps reflection failures and logs them.
 */
package tv.ralnenix.client;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Locale;

import tv.ralnenix.client.online.FirePlayback;
import tv.ralnenix.client.online.NativeCinema;

public final class NextEpisode150 {
    /**
     * Keyed by object identity, so two activity instances never share a slot regardless of equals;
     * guarded by synchronizing on the map itself.
     */
    private static final IdentityHashMap<PlayerActivity, Boolean> BUSY =
            new IdentityHashMap<PlayerActivity, Boolean>();

    /**
     * Looks the field up on every call; a renamed or missing field throws, and advance's outer
     * catch handles it.
     */
    private static Field field(String name) throws Exception {
        Field value = PlayerActivity.class.getDeclaredField(name);
        value.setAccessible(true);
        return value;
    }

    private static Object get(PlayerActivity activity, String name) throws Exception {
        return field(name).get(activity);
    }

    private static void set(PlayerActivity activity, String name, Object value) throws Exception {
        field(name).set(activity, value);
    }

    private static Object call(PlayerActivity activity, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = PlayerActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }

    private static void call(PlayerActivity activity, String name) throws Exception {
        call(activity, name, new Class<?>[0]);
    }

    /**
     * Unwraps nested InvocationTargetExceptions to the real cause. VM errors and ThreadDeath are
     * rethrown; everything else is only logged by class name.
     */
    private static void report(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        if (current instanceof VirtualMachineError) throw (VirtualMachineError) current;
        if (current instanceof ThreadDeath) throw (ThreadDeath) current;
        Log.w("RivalTV", "Next episode: " + current.getClass().getSimpleName());
    }

    public static void advance(PlayerActivity activity, Playlist.Channel next,
                               ViewingProgress.Item item) {
        if (activity == null || next == null || item == null ||
                activity.isFinishing() || activity.isDestroyed()) return;
        // Claims the activity or returns at once if an advance is already running; the finally
        // block always releases the claim, including on the early returns inside the try.
        synchronized (BUSY) {
            if (BUSY.containsKey(activity)) return;
            BUSY.put(activity, Boolean.TRUE);
        }

        // Becomes true once the activity's generation has been changed. Failures before that only
        // log, while later ones also show an error, since playback may already be torn down.
        boolean armed = false;
        try {
            ExoPlayer player = (ExoPlayer) get(activity, "player");
            Xtream.Connection provider = (Xtream.Connection) get(activity, "provider");
            ViewingProgress.Item current = (ViewingProgress.Item) get(activity, "progressIdentity");
            // Proceeds only for provider playback this activity owns, not live TV, where both
            // items are episodes of the same title. The target must be a different episode whose
            // id matches next, and its URL must be in the provider's scope. The provider must be
            // the same object as Session.provider, not merely equal.
            if (player == null || provider == null || provider != Session.provider || !Session.playingProvider ||
                    !Boolean.TRUE.equals(get(activity, "ownsPlayback")) ||
                    get(activity, "liveChannel") != null || current == null ||
                    !current.episode || !item.episode ||
                    !current.titleId.equals(item.titleId) ||
                    current.mediaId.equals(item.mediaId) ||
                    !item.mediaId.equals(next.id) ||
                    !ProviderScope.media(next.url, true, provider)) return;
            boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
            // Acts only when playback has ended or the activity reports being near the end.
            if (!ended && !activity.nearEnd145()) return;

            long ticket = (Long) get(activity, "ticket");
            // A zero ticket, a different Session ticket, or a different Session progress object
            // means another playback took over, so nothing is changed.
            if (ticket == 0L || Session.playingTicket != ticket ||
                    Session.playingProgress != current) return;

            // The new listener is built with generation plus one, matching the value stored in the
            // activity below.
            int generation = ((Integer) get(activity, "generation")) + 1;
            // The player's own listener class is reused so the new item is tracked like any other.
            Class<?> type = Class.forName("tv.ralnenix.client.PlayerActivity$5");
            Constructor<?> constructor = type.getDeclaredConstructor(
                    PlayerActivity.class, ExoPlayer.class, int.class);
            constructor.setAccessible(true);
            Player.Listener listener = (Player.Listener) constructor.newInstance(
                    activity, player, generation);

            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(next.url)
                    .setMediaId(next.id);
            String mime = NativeCinema.mime(next.url);
            if (!mime.isEmpty()) builder.setMimeType(mime);
            // The path check ignores any query string, and an .m3u8 path overrides whatever type
            // NativeCinema.mime chose with the HLS type.
            String path = Uri.parse(next.url).getPath();
            if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
                builder.setMimeType("application/x-mpegURL");
            }
            MediaItem media = builder.build();

            // A failed save is logged but does not stop the switch.
            try {
                call(activity, "saveProgress", new Class<?>[]{boolean.class}, Boolean.TRUE);
            } catch (Exception exception) {
                report(exception);
            }
            AutoNext116.cancel(activity);
            call(activity, "cancelCheck");
            Player.Listener stale = (Player.Listener) get(activity, "listener125");
            set(activity, "generation", generation);
            armed = true;
            // The old listener is removed before stop and clear, so it does not react to the old
            // item being torn down.
            if (stale != null) player.removeListener(stale);
            set(activity, "listener125", null);
            set(activity, "resumePending", Boolean.TRUE);
            player.stop();
            player.clearMediaItems();
            set(activity, "progressIdentity", item);
            Session.playingProgress = item;
            Session.playingChannel = next;
            set(activity, "uri", next.url);
            Session.playingUri = next.url;
            set(activity, "title", next.name);
            Session.playingTitle = next.name;
            set(activity, "resumeRecord", null);
            set(activity, "resumePending", Boolean.FALSE);
            set(activity, "lastSavedEnded", Boolean.FALSE);
            // Resets every per-item position, timing and save counter so nothing carries over from
            // the previous episode.
            for (String key : new String[]{"resumePosition", "lastProgressSave",
                    "lastSavedPosition", "lastSavedDuration", "bufferingSince"}) {
                set(activity, key, 0L);
            }
            Session.requestedResume = 0L;
            set(activity, "resumePlay", Boolean.TRUE);
            set(activity, "failureMessage", null);
            set(activity, "recoveryNotice", Boolean.FALSE);
            ((PlaybackHealth) get(activity, "playbackHealth"))
                    .reset(SystemClock.elapsedRealtime());
            // Hides an error left from the previous item and shows a starting message.
            View error = (View) get(activity, "errorPane");
            if (error != null) error.setVisibility(View.GONE);
            TextView status = (TextView) get(activity, "status");
            if (status != null) status.setText("Starting next episode…");
            set(activity, "listener125", listener);
            // The new listener is attached before the media item is set and prepared, so it sees
            // the new item's state changes from the start.
            player.addListener(listener);
            // Starts the new episode at position zero; the resume fields were cleared above.
            player.setMediaItem(media, 0L);
            player.prepare();
            player.setPlayWhenReady(true);
            FirePlayback.attach(activity, player, next.name);
            TvFeatures176.note(activity);
            call(activity, "revealControls");
        } catch (Throwable failure) {
            report(failure);
            // Nothing was torn down before armed, and a finishing or destroyed activity needs no
            // message, so only the log remains.
            if (!armed || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                set(activity, "resumePending", Boolean.FALSE);
                call(activity, "showFailure", new Class<?>[]{String.class},
                        "The next episode could not start. Choose Retry or Back.");
            } catch (Throwable stale) {
                report(stale);
                Toast.makeText(activity,
                        "The next episode could not start. Please retry.",
                        Toast.LENGTH_LONG).show();
            }
        } finally {
            // Always frees this activity for a later advance, whether it succeeded, returned early
            // or failed.
            synchronized (BUSY) {
                BUSY.remove(activity);
            }
        }
    }

    private NextEpisode150() {
    }
}
