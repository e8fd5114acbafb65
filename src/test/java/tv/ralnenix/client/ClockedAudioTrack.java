/*
 * Gives Robolectric an AudioTrack whose playback head advances only with SystemClock uptime.
 * getPlaybackHeadPosition() adds the frames due since its previous call while the track is
 * playing. That count is capped at the parent shadow's position, which is what has been written.
 * flush() rewinds the head to zero and forgets the last reading time.
 */
package tv.ralnenix.client;

import android.media.AudioTrack;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output (robolectric.properties names it): Robolectric's AudioTrack counts every
 * written frame as played at once, so the player raced through media far faster than its clock and
 * flickered between playing and buffering. This one plays as a device does: while playing, its head
 * moves with the clock at the track's sample rate, never past what was written, and a flush starts it
 * again from 0.
 */
@Implements(AudioTrack.class)
public class ClockedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /**
     * played is the head in frames. checked is the uptime of the previous call, or -1 before the
     * first call and after a flush.
     */
    private long played, checked = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        // Frames are elapsed milliseconds times the sample rate, divided by 1000: 20 ms at 48 000
        // Hz adds 960 frames. The first call after a flush only records the time.
        if (checked >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) played += (now - checked) * track.getSampleRate() / 1000;
        checked = now;
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        played = 0;
        checked = -1;
    }
}
