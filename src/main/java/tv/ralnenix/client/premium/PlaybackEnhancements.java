/*
 * Watches a player activity through Bridge to recover failed or stalled playback, and offers the
 * next episode when one ends. Each activity's State lives in a weak map and is created on first
 * use by state. tick is meant to be called repeatedly and resets that State whenever the
 * activity's uri changes. tick decides whether an error or long buffering is retryable, asks
 * PremiumPolicy whether another attempt is allowed, and then calls retryPlayback. When an episode
 * ends, nextPrompt shows a dialog whose Play next button or countdown leads into playNext. created
 * applies the stored quality cap and records a live channel; stop drops the State and dismisses
 * any open prompt.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import tv.ralnenix.premium.PageTheme;

final class PlaybackEnhancements {
    /**
     * uri is the item being tracked, and retries counts attempts since the last reset. waiting and
     * stable are elapsedRealtime marks for when buffering or recovery began and when continuous
     * play began, with 0 meaning unset. prompted keeps the next-episode prompt to once per uri.
     */
    private static final class State {
        String uri = "";
        int retries;
        long waiting;
        long stable;
        boolean prompted;
        AlertDialog prompt;
    }

    private static final Map<Activity, State> states = new WeakHashMap<>();

    private static State state(Activity activity) {
        State value = states.get(activity);
        if (value == null) {
            value = new State();
            states.put(activity, value);
        }
        return value;
    }

    static void created(Activity activity) {
        try {
            applyQuality(activity);
            Object channel = Bridge.get(activity, "liveChannel");
            if (channel != null) Bridge.recent(activity, channel);
        } catch (Exception ignored) {}
    }

    static void applyQuality(Activity activity) {
        try {
            Object player = Bridge.get(activity, "player");
            if (player == null) return;
            // A quality of 1 caps video at 1280x720 and 3 Mbps, and 2 caps it at 1920x1080 and 8
            // Mbps. Any other value, including the default 0, passes Integer.MAX_VALUE, which
            // leaves size and bitrate uncapped.
            int quality = Bridge.prefs(activity).getInt("quality", 0);
            // The current parameters are turned into a builder and changed, then built and set
            // back on the player, so the caps only take effect at the final call.
            Object parameters = Bridge.call(
                    Bridge.call(player, "getTrackSelectionParameters"), "buildUpon");
            Bridge.call(parameters, "setMaxVideoSize",
                    quality == 1 ? 1280 : quality == 2 ? 1920 : Integer.MAX_VALUE,
                    quality == 1 ? 720 : quality == 2 ? 1080 : Integer.MAX_VALUE);
            Bridge.call(parameters, "setMaxVideoBitrate",
                    quality == 1 ? 3_000_000 : quality == 2 ? 8_000_000 : Integer.MAX_VALUE);
            // Turns off forcing the lowest bitrate, so the caps above govern track choice.
            Bridge.call(parameters, "setForceLowestBitrate", false);
            Bridge.call(player, "setTrackSelectionParameters", Bridge.call(parameters, "build"));
        } catch (Exception ignored) {}
    }

    static void tick(Activity activity) {
        try {
            if (!Bridge.alive(activity)) return;
            Object player = Bridge.get(activity, "player");
            if (player == null) return;
            State value = state(activity);
            String uri = Bridge.text(activity, "uri");
            // A new uri dismisses any prompt left from the previous item and clears all counters,
            // so each item starts with zero retries.
            if (!value.uri.equals(uri)) {
                if (value.prompt != null) value.prompt.dismiss();
                value.uri = uri;
                value.retries = 0;
                value.waiting = 0;
                value.stable = 0;
                value.prompted = false;
            }
            // Playback states: 2 = buffering, 3 = ready, 4 = ended
            int playback = ((Number) Bridge.call(player, "getPlaybackState")).intValue();
            boolean ready = Boolean.TRUE.equals(Bridge.call(player, "getPlayWhenReady"));
            long now = SystemClock.elapsedRealtime();
            boolean retryable;
            Object error = Bridge.call(player, "getPlayerError");
            if (error != null) {
                int type = ((Number) Bridge.get(error, "errorCode")).intValue();
                int http = 0;
                Throwable cause = (Throwable) error;
                // Walks at most 8 links of the cause chain. The first throwable with a readable
                // responseCode supplies http; if none has one, http stays 0.
                int depth = 0;
                while (depth++ < 8 && cause != null) {
                    try {
                        http = ((Number) Bridge.get(cause, "responseCode")).intValue();
                        break;
                    } catch (Exception ignored) {
                    }
                    cause = cause.getCause();
                }
                retryable = PremiumPolicy.retryable(type, http);
            } else if (playback == 2 && ready) {
                // Buffering while meant to play becomes retryable after 30 seconds. For example,
                // if buffering starts at 100000 ms, it becomes retryable at 130000 ms.
                if (value.waiting == 0) value.waiting = now;
                retryable = now - value.waiting >= 30_000;
            } else {
                retryable = false;
            }
            // The recover preference defaults to true. Setting waiting here means the elapsed time
            // passed to mayRetry counts from the first tick that saw the error.
            if (retryable && Bridge.prefs(activity).getBoolean("recover", true)) {
                if (value.waiting == 0) value.waiting = now;
                if (PremiumPolicy.mayRetry(value.retries, now - value.waiting, ready,
                        Boolean.TRUE.equals(Bridge.get(activity, "ownsPlayback")))) {
                    // After a retry, waiting restarts at now, so the next window is measured from
                    // this attempt.
                    value.retries++;
                    value.waiting = now;
                    value.stable = 0;
                    // Only for non-live items, the current position is saved, clamped at 0, so the
                    // retry resumes where it stopped.
                    if (Bridge.get(activity, "liveChannel") == null) {
                        Bridge.put(activity, "resumePosition", Math.max(0L,
                                ((Number) Bridge.call(player, "getCurrentPosition"))
                                        .longValue()));
                    }
                    Bridge.fail(activity, "Reconnecting playback · attempt " + value.retries
                            + " of 2");
                    Bridge.call(activity, "retryPlayback");
                    // Returning here skips the stability and end-of-episode checks for this tick.
                    return;
                }
            }
            // Sixty seconds of continuous play clears retries. For example, if play is stable from
            // 0 ms, retries drop back to 0 at 60000 ms. Any break sets stable back to 0, which
            // restarts that clock.
            if (playback == 3 && Boolean.TRUE.equals(
                    Bridge.call(player, "isPlaying"))) {
                value.waiting = 0;
                if (value.stable == 0) value.stable = now;
                if (now - value.stable >= 60_000) value.retries = 0;
            } else {
                value.stable = 0;
            }
            // When playback is not requested and has not ended, the buffering clock resets, so
            // paused time never counts toward the 30 seconds.
            if (!ready && playback != 4) value.waiting = 0;
            if (playback == 4 && !value.prompted) {
                Object identity = Bridge.get(activity, "progressIdentity");
                if (identity != null && Boolean.TRUE.equals(Bridge.get(identity, "episode"))) {
                    // prompted is set before nextPrompt runs, so the lookup happens at most once
                    // per uri even when no dialog appears.
                    value.prompted = true;
                    nextPrompt(activity, value, identity);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the session episode whose playable id equals the identity's mediaId and takes the
     * entry after it. It returns without a dialog if there is no match, the match is the last
     * entry, a season or number is not an integer, or PremiumPolicy.nextEpisode returns 0.
     */
    private static void nextPrompt(Activity activity, State value, Object identity)
            throws Exception {
        @SuppressWarnings("unchecked")
        List<Object> episodes = (List<Object>) Bridge.session("episodes");
        String id = Bridge.text(identity, "mediaId");
        Object current = null;
        Object next = null;
        for (int index = 0; index < episodes.size(); index++) {
            Object item = episodes.get(index);
            if (Bridge.text(Bridge.get(item, "playable"), "id").equals(id)) {
                current = item;
                if (index + 1 < episodes.size()) next = episodes.get(index + 1);
                break;
            }
        }
        if (current == null || next == null) return;
        int currentSeason, currentEpisode, nextSeason, nextEpisode;
        try {
            currentSeason = Integer.parseInt(Bridge.text(current, "season"));
            currentEpisode = Integer.parseInt(Bridge.text(current, "number"));
            nextSeason = Integer.parseInt(Bridge.text(next, "season"));
            nextEpisode = Integer.parseInt(Bridge.text(next, "number"));
        } catch (Exception ignored) {
            return;
        }
        if (PremiumPolicy.nextEpisode(currentSeason, currentEpisode, nextSeason, nextEpisode)
                == 0) return;
        Object upcoming = next;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Next episode")
                .setMessage(Bridge.text(upcoming, "name"))
                .setPositiveButton("Play next", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface e, int w) {
                        playNext(activity, identity, upcoming);
                    }
                })
                .setNegativeButton("Back to series", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface e, int w) {
                        activity.finish();
                    }
                })
                .create();
        value.prompt = dialog;
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the runnable change the count. The runs show 10 down to 1 at
        // one-second intervals, and the following run, with the count at 0, dismisses the dialog
        // and plays the next episode.
        final int[] seconds = new int[]{10};
        final Runnable timer = new Runnable() {
            public void run() {
                // The countdown stops quietly once the dialog is closed, the activity is gone, or
                // the activity no longer owns playback. safeGet keeps a failed lookup from
                // throwing inside the handler.
                if (!dialog.isShowing() || !Bridge.alive(activity)
                        || !Boolean.TRUE.equals(safeGet(activity, "ownsPlayback"))) return;
                if (seconds[0] <= 0) {
                    dialog.dismiss();
                    playNext(activity, identity, upcoming);
                    return;
                }
                dialog.setMessage(Bridge.text(upcoming, "name") + "\nStarting in "
                        + seconds[0] + " seconds");
                seconds[0]--;
                handler.postDelayed(this, 1000);
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface e) {
                // Any dismissal, whether from a button, stop, or a uri change, cancels this
                // handler's pending ticks and clears the stored prompt.
                handler.removeCallbacksAndMessages(null);
                value.prompt = null;
            }
        });
        PageTheme.show(dialog);
        // The countdown starts only when the autonext preference, which defaults to false, is on.
        // Otherwise the dialog waits for a button.
        if (Bridge.prefs(activity).getBoolean("autonext", false)) handler.post(timer);
    }

    private static Object safeGet(Object target, String name) {
        try {
            return Bridge.get(target, name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Progress is saved and the player released before the activity is pointed at the new episode,
     * and beginPlayback comes last. Any exception shows a message telling the user to open the
     * episode from the series list.
     */
    private static void playNext(Activity activity, Object current, Object nextEpisode) {
        try {
            if (!Bridge.alive(activity)
                    || !Boolean.TRUE.equals(Bridge.get(activity, "ownsPlayback"))) return;
            Object media = Bridge.get(nextEpisode, "playable");
            Bridge.call(activity, "saveProgress", true);
            Bridge.call(activity, "releasePlayer");
            // Builds the new progress record by reflection from the current titleId and category
            // and the next episode's id, with the three long values at 0 and the final flag false.
            Constructor<?> builder = Bridge.cls("ViewingProgress$Item").getDeclaredConstructor(
                    boolean.class, String.class, String.class, String.class, long.class,
                    long.class, long.class, boolean.class);
            builder.setAccessible(true);
            Object next = builder.newInstance(true, Bridge.text(current, "titleId"),
                    Bridge.text(media, "id"), Bridge.text(current, "category"),
                    0L, 0L, 0L, false);
            // Clears the resume and last-save fields so the new episode starts at position 0 with
            // fresh save tracking. The Session class fields are then set to mirror the new item.
            Bridge.put(activity, "progressIdentity", next);
            Bridge.put(activity, "resumeRecord", null);
            Bridge.put(activity, "resumePending", false);
            Bridge.put(activity, "resumePosition", 0L);
            Bridge.put(activity, "resumePlay", true);
            Bridge.put(activity, "lastProgressSave", 0L);
            Bridge.put(activity, "lastSavedPosition", 0L);
            Bridge.put(activity, "lastSavedDuration", 0L);
            Bridge.put(activity, "lastSavedEnded", false);
            Bridge.put(activity, "uri", Bridge.text(media, "url"));
            Bridge.put(activity, "title", Bridge.text(media, "name"));
            Bridge.put(Bridge.cls("Session"), "playingChannel", media);
            Bridge.put(Bridge.cls("Session"), "playingUri", Bridge.text(media, "url"));
            Bridge.put(Bridge.cls("Session"), "playingTitle", Bridge.text(media, "name"));
            Bridge.put(Bridge.cls("Session"), "playingProgress", next);
            Bridge.put(Bridge.cls("Session"), "requestedResume", 0L);
            Bridge.call(activity, "beginPlayback");
        } catch (Exception ignored) {
            Bridge.fail(activity, "Open the next episode from the series list.");
        }
    }

    static void stop(Activity activity) {
        // Removing the entry means a later tick for the same activity starts from a new State.
        State value = states.remove(activity);
        if (value != null && value.prompt != null) value.prompt.dismiss();
    }
}
