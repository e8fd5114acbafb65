/*
 * Shuts an ExoPlayer down by stopping it and clearing its media items, then releasing it; a
 * RuntimeException from either step is logged and swallowed so the other still runs, and a null
 * player is ignored.
 */
package tv.ralnenix.client;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

/** Stops the player and clears its playlist before release. */
public final class StreamShutdown160 {
    public static void release(ExoPlayer player) {
        if (player == null) return;
        stopAndClear(player);
        player.release();
    }
    public static void stopAndClear(ExoPlayer player) {
        if (player == null) return;
        try { player.stop(); } catch (RuntimeException exception) { warn("Player stop", exception); }
        try { player.clearMediaItems(); } catch (RuntimeException exception) { warn("Player clear", exception); }
    }
    private static void warn(String action, RuntimeException exception) {
        // Only the exception's class name is logged, not its message.
        Log.w("RivalTV", action + ": " + exception.getClass().getSimpleName());
    }
}
