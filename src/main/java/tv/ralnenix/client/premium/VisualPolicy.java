/*
 * Pure string helpers that turn raw titles and loading messages into display text.
 */
package tv.ralnenix.client.premium;

import java.util.Locale;

final class VisualPolicy {
    /** Strips a leading language/region tag and a trailing region suffix from a title. */
    static String displayTitle(String title) {
        if (title == null) return "";
        // "UK - News (UK)" becomes "News". The prefix needs whitespace after its separator, so
        // "UK-News" is kept. The suffix is removed only at the very end.
        String out = title
                .replaceFirst("^(?:EN|ENG|UK|US|GB|FR|DE|ES|IT|NL|PL|PT|NF)\\s*[-|:]\\s+", "")
                .replaceFirst("\\s*\\((?:GB|UK|US|EN|ENG|FR|DE|ES)\\)$", "");
        return out.trim();
    }

    /** Maps an internal loading status to a user-facing phase label. */
    static String phase(String internal) {
        if (internal == null) return "Updating your library…";
        // Drops a "Cached library ·" or "Cached library |" prefix, then matches
        // case-insensitively. The first rule that matches wins. For example, "Cached library |
        // Refreshing live TV" becomes "Refreshing channels…". Unmatched text is returned without
        // the prefix.
        String s = internal.replaceFirst("^Cached library\\s*[·|]\\s*", "");
        String k = s.toLowerCase(Locale.ROOT);
        if (k.contains("verifying encrypted library")
                || k.contains("unlocking saved sign-in")) return "Restoring your saved library…";
        if (k.contains("refreshing movie categories")) return "Refreshing films…";
        if (k.contains("refreshing series categories")) return "Refreshing series…";
        if (k.contains("refreshing live")) return "Refreshing channels…";
        if (k.contains("importing live channels")) return "Updating live channels…";
        if (k.contains("encrypted session storage")) return "Saving your library…";
        return s;
    }
}
