/*
 * Forwards Media3 player events to the PlayerActivity that created it, only while that activity
 * still holds the same engine and generation and is not finishing. current() is checked on every
 * callback. An engine replaced by beginPlayback, or released by a retry, channel switch or output
 * switch, therefore cannot update the new playback's status, health, first-frame handling or error
 * pane.
 */
package tv.ralnenix.client;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import tv.ralnenix.client.online.PlaybackStartup;

/**
 * The player's listener, bound to one engine and one generation: callbacks from an engine or
 * generation the activity has since replaced are ignored.
 */
final class PlayerActivity$5 implements Player.Listener {
    final PlayerActivity owner;
    final ExoPlayer player;
    final int generation;

    PlayerActivity$5(PlayerActivity owner, ExoPlayer player, int generation) {
        this.owner = owner; this.player = player; this.generation = generation;
    }

    private boolean current() { return owner.player == player && owner.generation == generation && !owner.isFinishing(); }

    @Override public void onPlaybackStateChanged(int state) { if (current()) owner.stateChanged(player, generation, state); }
    @Override public void onIsPlayingChanged(boolean playing) { if (current()) owner.playingChanged(playing); }
    @Override public void onRenderedFirstFrame() { if (current()) PlaybackStartup.firstFrame(owner); }
    @Override public void onPlayerError(PlaybackException error) { if (current()) owner.playerError(error); }
}
