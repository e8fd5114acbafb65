/*
 * Treats a URL as web playback only when it is non-null and passes Playlist.isHttps.
 */
package tv.ralnenix.client;

/** Playback outside a provider session is web playback: HTTPS only. */
final class PlaylistWeb187 {
    private PlaylistWeb187() {}

    // Plain HTTP is never web playback; it plays only inside a consented provider scope.
    static boolean isWeb(String url) { return url != null && Playlist.isHttps(url); }
}
