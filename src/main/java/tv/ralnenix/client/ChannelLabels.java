/*
 * Cleans provider channel names for display. A name with three or more hashes at each end is a
 * section header. Trailing symbol garnish is stripped, and a trailing quality token can be
 * extracted, or removed together with an English or UK prefix. Casing is then normalised for a few
 * BBC and London words.
 */
package tv.ralnenix.client;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChannelLabels {
    private static final Pattern SECTION =
            Pattern.compile("^\\s*#{3,}.*#{3,}\\s*$");
    private static final Pattern PREFIX = Pattern.compile(
            "(?i)^\\s*(?:UK|EN|ENG|ENGLISH)\\s*[:|]\\s*");
    private static final Pattern QUALITY = Pattern.compile(
            "(?i)\\s+(4K|UHD|FHD|HD|SD)\\s*$");
    private static final Pattern TAIL =
            Pattern.compile("[\\s◉⊙◎•●○®™]+$");
    private static final Pattern HASH = Pattern.compile("^#+\\s*|\\s*#+$");
    private static final Pattern ONE =
            Pattern.compile("(?i)\\bBBC ONE\\b");
    private static final Pattern TWO =
            Pattern.compile("(?i)\\bBBC TWO\\b");
    private static final Pattern LONDON =
            Pattern.compile("(?i)\\bLONDON\\b");

    public static boolean section(String name) {
        return name != null && SECTION.matcher(name).matches();
    }

    public static String quality(String name) {
        // Section headers never report a quality, and trimming garnish first lets "News HD ●"
        // yield HD.
        if (name == null || section(name)) return "";
        Matcher match = QUALITY.matcher(trim(name));
        return match.find()
                ? match.group(1).toUpperCase(Locale.US)
                : "";
    }

    private static String trim(String name) {
        return TAIL.matcher(name).replaceAll("").trim();
    }

    /** Remove provider garnish from a display name. */
    public static String title(String name) {
        if (name == null) return "";
        boolean section = section(name);
        String clean = trim(name);
        if (section) clean = HASH.matcher(clean).replaceAll("");
        else clean = QUALITY.matcher(PREFIX.matcher(clean)
                .replaceFirst("")).replaceFirst("");
        clean = clean.trim();
        clean = ONE.matcher(clean).replaceAll("BBC One");
        clean = TWO.matcher(clean).replaceAll("BBC Two");
        clean = LONDON.matcher(clean).replaceAll("London");
        // When stripping leaves nothing, as with a bare "### ###", the raw name is returned
        // instead of an empty title.
        return clean.isEmpty() ? name : clean;
    }
}
