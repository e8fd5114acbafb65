/*
 * Checks in order for no provider, then playback, then busy, and returns the first matching
 * message, or null when a refresh may proceed.
 */
package tv.ralnenix.premium;

final class RefreshLibraryRules {
    static String blocked(boolean setup, boolean busy, boolean playback) {
        return !setup ? "Connect your provider in Account before refreshing." : playback ? "Stop playback before refreshing your library." : busy ? "A request is still running. Try Refresh library again when it finishes." : null;
    }
}
