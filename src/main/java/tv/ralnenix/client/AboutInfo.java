/*
 * Holds the fixed text for the about screen: attribution for the bundled sample film, notices on
 * provider content and device compatibility, a one-line app description and the playback library's
 * licence note. It also holds three web addresses, for the sample's source, its licence and the
 * film. Every member is a static constant, and the private constructor means nothing creates or
 * changes an instance.
 */
package tv.ralnenix.client;

final class AboutInfo {
    static final String SAMPLE =
            "Big Buck Bunny © 2008 Blender Foundation. Creative Commons Attribution 3.0. " +
            "Original closing credits retained; bundled H.264/AAC re-encode.";
    static final String CONTENT =
            "Connect a provider or import a playlist you are authorised to use. " +
            "RivalTV does not include a subscription or provide channel access. " +
            "Content availability and viewing rights are the responsibility of your provider and account holder. " +
            "A licensed sample film is included for trying the player.";
    static final String COMPATIBILITY =
            "Playback depends on your Android or Fire OS version, supported formats, " +
            "network and provider access. Availability may vary by region. " +
            "RivalTV is not Firestick-certified.";
    static final String DESCRIPTION =
            "Live TV, movies and series from your connected provider.";
    static final String MEDIA3 =
            "AndroidX Media3 / ExoPlayer · Apache License 2.0. Source attribution and build notes accompany this package.";
    /**
     * The three address constants are plain strings; nothing in this class opens or checks them.
     */
    static final String SOURCE_URL = "https://peach.blender.org/about/";
    static final String LICENCE_URL = "https://creativecommons.org/licenses/by/3.0/";
    static final String FILM_URL = "https://www.bigbuckbunny.org";

    private AboutInfo() {}
}
