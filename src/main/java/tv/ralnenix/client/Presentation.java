/*
 * Small predicates and conversions that the home rows and the details page share, so both decide
 * ratings, featured titles and dates the same way.
 */
package tv.ralnenix.client;

/** Catalogue presentation rules shared by the home rows and the details page. */
final class Presentation {
    /** A provider rating from above 0 up to 10, e.g. "7.4"; "0", "N/A" and text are left out. */
    static boolean usefulRating(String value) {
        // The pattern allows one or two digits with up to two decimals, so "7.4" and "10" pass it
        // while "100" does not; "0.0" and "12" pass the pattern but fail the range.
        if (value == null || !value.trim().matches("[0-9]{1,2}(\\.[0-9]{1,2})?")) return false;
        double rating = Double.parseDouble(value.trim());
        return rating > 0 && rating <= 10;
    }

    /**
     * A title may be featured when its name has a letter or digit and is not a section heading
     * such as "### New ###". Also called reflectively with (String).
     */
    static boolean featureable(String name) {
        return name != null && !ChannelLabels.section(name) && name.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    /**
     * Epoch milliseconds from a provider "added" or "last_modified" value, read as Epg.time reads
     * numbers (seconds or milliseconds) and zoned ISO times. 0 means unknown.
     */
    static long date(String value) { return Math.max(0L, Epg.time(value, "")); }
}
