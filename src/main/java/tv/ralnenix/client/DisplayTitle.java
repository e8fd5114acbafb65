package tv.ralnenix.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Presentation-only cleanup for feed titles. */
final class DisplayTitle {
    private static final Pattern PREFIX = Pattern.compile(
            "^(?:EN|ENG|ENGLISH)\\s*[-:|]\\s*(\\S.*)$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COUNTRY = Pattern.compile(
            "\\s*\\((?:US|UK|GB|EN)\\)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Only a four-digit year from 1900 to 2099 in parentheses counts.
     */
    private static final Pattern YEAR = Pattern.compile("\\((?:19|20)\\d{2}\\)");

    /**
     * Null gives ""; for example "EN - Heat (1995) (US)" becomes "Heat (1995)".
     */
    public static String label(String raw) {
        if (raw == null) return "";
        String title = raw.trim();
        Matcher prefix = PREFIX.matcher(title);
        boolean matched = prefix.matches();
        if (matched) title = prefix.group(1).trim();

        /* A country suffix is removed only after an EN prefix or when a
           release-year marker is present in the title. */
        if (matched || YEAR.matcher(title).find()) {
            title = COUNTRY.matcher(title).replaceFirst("").trim();
        }
        // If stripping leaves nothing, as for "EN: (US)", the trimmed raw title is returned.
        return title.length() == 0 ? raw.trim() : title;
    }
}
