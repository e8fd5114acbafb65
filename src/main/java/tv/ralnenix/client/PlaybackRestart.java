/*
 * Provider playback always restarts at 0. Other playback resumes at the saved position, with
 * negatives clamped to 0.
 */
package tv.ralnenix.client;

final class PlaybackRestart {
    private PlaybackRestart() {}

    static long position(boolean provider, long saved) { return !provider ? Math.max(0, saved) : 0; }
}
