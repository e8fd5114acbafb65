/*
 * Builds audio track labels on top of the subtitle naming, and status text for audio track
 * choices.
 */
package tv.ralnenix.client;

import java.util.Locale;

final class AudioLabel {

    static String name(String language, String supplied, int ordinal, Locale display) {
        String label = SubtitleLabel.name(language, supplied, ordinal, display);
        // A generic subtitle fallback becomes generic audio wording; any other label L becomes "L
        // · Track N".
        if (label.equals("Subtitle track " + ordinal)) return "Audio track " + ordinal;
        return label + " \u00b7 Track " + ordinal;
    }

    static String status(int supported, int unsupported, boolean loading) {
        // Supported tracks take precedence over unsupported ones, which take precedence over
        // loading.
        return supported > 0 ? "Audio language"
                : unsupported > 0 ? "Audio tracks are not supported on this device"
                : loading ? "Checking audio availability\u2026" : "No audio tracks available";
    }
}
