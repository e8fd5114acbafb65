/*
 * Builds a subtitle track label: clean strips control and format characters, rejects text
 * containing a slash and caps it at 100 characters, and name prefers the locale's display name for
 * a valid language tag.
 */
package tv.ralnenix.client;

import java.util.Locale;
import java.util.MissingResourceException;

/** Converts subtitle metadata into a selectable language name with a safe fallback. */
final class SubtitleLabel {
    static String clean(String value) {
        if (value == null) return "";
        String trimmed = value.replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
        return trimmed.contains("://") || trimmed.contains("/")
                ? "" : trimmed.substring(0, Math.min(100, trimmed.length()));
    }

    static String name(String code, String raw, int ordinal, Locale locale) {
        String language = clean(code);
        String label = clean(raw);
        String displayed = "";
        if (
            language.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*")
                && !language.equalsIgnoreCase("und")
        ) {
            Locale track = Locale.forLanguageTag(language);
            try {
                // getISO3Language throws MissingResourceException for languages without a
                // three-letter code, sending the tag to the fallback.
                track.getISO3Language();
                displayed = track.getDisplayName(locale);
                if (
                    displayed.equalsIgnoreCase(language)
                        || displayed.equalsIgnoreCase(track.getLanguage())
                ) displayed = "";
            } catch (MissingResourceException ignored) {
                displayed = "";
            }
        }
        // Example: code "fr" with raw "Forced" in an English locale gives "French · Forced"; with
        // neither usable, ordinal 3 gives "Subtitle track 3".
        if (displayed.isEmpty()) return label.isEmpty() ? "Subtitle track " + ordinal : label;
        return !label.isEmpty()
                && !label.equalsIgnoreCase(displayed)
                && !label.equalsIgnoreCase(language)
                ? displayed + " · " + label : displayed;
    }
}
