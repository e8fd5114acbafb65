/*
 * Connects an Android MediaSession to a Media3 Player for each Activity, so media keys and remote
 * transport controls reach the player. attach creates the session and registers callbacks that run
 * on the main looper and turn commands into player calls. publish pushes the current state, and
 * title and duration metadata, into the session. Callers run attach first, call update after the
 * player changes, and call detach to release the session.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Exposes player playback through an Android MediaSession for media keys and remote controls. */
public final class FirePlayback {

    /**
     * Keys are held weakly, so an Activity that is garbage collected drops out of the map.
     */
    private static final Map<Activity, Holder> sessions = new WeakHashMap<>();

    /**
     * The player is held through a WeakReference. The closed flag lets callbacks that arrive after
     * detach find no player. lastDuration starts at Long.MIN_VALUE so the first publish sends
     * metadata.
     */
    private static final class Holder {
        final WeakReference<Player> player;
        final MediaSession session;
        final String title;
        boolean closed;
        long lastDuration = Long.MIN_VALUE;

        Holder(Activity activity, Player player, String title) {
            this.player = new WeakReference<>(player);
            // A null title is replaced by a fixed default, so the metadata title is never null.
            this.title = title == null ? "RivalTV" : title;
            this.session = new MediaSession(activity.getApplicationContext(),
                "RivalTV");
        }
    }

    /**
     * Returns null for a missing holder, a detached holder or a player that has been collected;
     * every callback and publish checks for this before using the player.
     */
    private static Player get(Holder holder) {
        return holder == null || holder.closed ? null : holder.player.get();
    }

    private static void publish(Holder holder) {
        Player player = get(holder);
        if (player == null) return;
        try {
            int state = player.getPlaybackState();
            // Media3 states are mapped as buffering to buffering, ended to stopped and idle to
            // none. Only the ready state is split into playing or paused, using isPlaying.
            int sessionState = state == Player.STATE_BUFFERING
                ? PlaybackState.STATE_BUFFERING
                : state == Player.STATE_ENDED
                    ? PlaybackState.STATE_STOPPED
                    : state == Player.STATE_IDLE
                        ? PlaybackState.STATE_NONE
                        : player.isPlaying()
                            ? PlaybackState.STATE_PLAYING
                            : PlaybackState.STATE_PAUSED;
            // Rewind, fast-forward and seek-to are offered only for a seekable item. A live or
            // unseekable item gets play, pause and stop only.
            long actions = player.isCurrentMediaItemSeekable()
                ? PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_REWIND
                | PlaybackState.ACTION_FAST_FORWARD
                | PlaybackState.ACTION_SEEK_TO
                : PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_STOP;
            // Speed is 1 while playing and 0 otherwise. With the elapsedRealtime timestamp this
            // lets controllers move the position forward themselves between updates. A negative
            // position is reported as 0.
            holder.session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(sessionState,
                    Math.max(0L, player.getCurrentPosition()),
                    player.isPlaying() ? 1f : 0f,
                    SystemClock.elapsedRealtime())
                .build());

            long duration = player.getDuration();
            // Metadata is rebuilt only when the duration changes, not on every publish. An unknown
            // or non-positive duration is left out, so only the title is sent.
            if (duration != holder.lastDuration) {
                MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, holder.title);
                if (duration > 0) metadata.putLong(MediaMetadata.METADATA_KEY_DURATION,
                    duration);
                holder.session.setMetadata(metadata.build());
                holder.lastDuration = duration;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Clamps the target into range. For example, rewinding 10 s from 4000 ms asks for -6000 and
     * seeks to 0, and asking for 65000 on a 60000 ms item seeks to 60000. With no known duration
     * only the lower bound applies. Unseekable items are ignored, and publish runs after the seek
     * so the session shows the new position.
     */
    private static void seek(Holder holder, long requested) {
        Player player = get(holder);
        if (player == null || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        long target = Math.max(0L, requested);
        if (duration > 0) target = Math.min(target, duration);
        player.seekTo(target);
        publish(holder);
    }

    public static void attach(Activity activity, Object controller,
        final String title) {
        // Any earlier session for this Activity is released first, so there is at most one per
        // Activity. A controller that is not a Player leaves the Activity with no session.
        detach(activity);
        if (!(controller instanceof Player)) return;
        try {
            final Holder holder = new Holder(activity, (Player) controller,
                title);
            // The holder is stored before setup finishes so the catch block's detach can find and
            // release a half-built session.
            sessions.put(activity, holder);
            holder.session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            holder.session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() {
                    Player player = get(holder);
                    if (player != null) { player.play(); publish(holder); }
                }
                @Override public void onPause() {
                    Player player = get(holder);
                    if (player != null) { player.pause(); publish(holder); }
                }
                // Stop only pauses; the player is neither stopped nor released.
                @Override public void onStop() { onPause(); }
                @Override public void onSeekTo(long pos) { seek(holder, pos); }
                // Fast-forward and rewind step 10 s from the current position, and seek does the
                // clamping.
                @Override public void onFastForward() {
                    Player player = get(holder);
                    if (player != null) seek(holder, player.getCurrentPosition()
                        + 10_000L);
                }
                @Override public void onRewind() {
                    Player player = get(holder);
                    if (player != null) seek(holder, player.getCurrentPosition()
                        - 10_000L);
                }
                // Keys outside the six media keys return false so other handling still sees them.
                @Override public boolean onMediaButtonEvent(Intent intent) {
                    KeyEvent event = intent.getParcelableExtra(
                        Intent.EXTRA_KEY_EVENT);
                    if (event == null) return false;
                    int key = event.getKeyCode();
                    if (key != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        && key != KeyEvent.KEYCODE_MEDIA_PLAY
                        && key != KeyEvent.KEYCODE_MEDIA_PAUSE
                        && key != KeyEvent.KEYCODE_MEDIA_STOP
                        && key != KeyEvent.KEYCODE_MEDIA_REWIND
                        && key != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        return false;
                    }
                    // Key-up events and auto-repeats are consumed but do nothing, so one press
                    // gives one action.
                    if (event.getAction() != KeyEvent.ACTION_DOWN
                        || event.getRepeatCount() != 0) return true;
                    Player player = get(holder);
                    if (player == null) return true;
                    if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // The toggle reads getPlayWhenReady rather than isPlaying, so a player
                        // that is buffering with play requested is paused instead of played again.
                        if (player.getPlayWhenReady()) onPause(); else onPlay();
                    } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) onPlay();
                    else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE
                        || key == KeyEvent.KEYCODE_MEDIA_STOP) onPause();
                    else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) onRewind();
                    else onFastForward();
                    return true;
                }
            }, new Handler(Looper.getMainLooper()));
            // State is published before the session becomes active, so controllers see current
            // state as soon as they connect.
            publish(holder);
            holder.session.setActive(true);
        } catch (RuntimeException ignored) {
            // Any runtime failure during setup removes and releases whatever was created.
            detach(activity);
        }
    }

    public static void update(Activity activity) {
        // Does nothing when the Activity has no session or it was detached, because publish
        // handles a null or closed holder.
        publish(sessions.get(activity));
    }

    public static void detach(Activity activity) {
        Holder holder = sessions.remove(activity);
        if (holder == null) return;
        // closed is set before release so callbacks that are already queued ignore the player.
        // Failures during release are swallowed.
        holder.closed = true;
        try {
            holder.session.setActive(false);
            holder.session.setCallback(null);
            holder.session.release();
        } catch (RuntimeException ignored) {}
    }
}
