/*
 * Normalizes text for accent-, case- and punctuation-insensitive search and matches query tokens
 * against it. matches needs every non-empty token to appear as a substring of the normalized text
 * or, for tokens of five or more characters, to be within one edit or adjacent swap of one of its
 * words.
 */
package tv.ralnenix.client;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Search190 {
    static final Pattern MARKS = Pattern.compile("\\p{M}+");
    static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    public static String normalize(String value) {
        if (value == null) return "";
        // NFKD splits accented letters into base letter plus mark so the marks can be stripped
        // next, turning "Café" into "cafe".
        String folded = Normalizer.normalize(value, Normalizer.Form.NFKD);
        folded = MARKS.matcher(folded).replaceAll("").toLowerCase(Locale.US)
                .replace("'", "").replace("\u2019", "");
        // Each run of non-letters and non-digits becomes one space, so "Spider-Man: 2" becomes
        // "spider man 2".
        return SEPARATORS.matcher(folded).replaceAll(" ").trim();
    }

    public static String[] tokens(String query) {
        String normalized = normalize(query);
        return normalized.length() == 0 ? new String[0] : normalized.split(" ");
    }

    // True when the words differ by at most one edit or one adjacent swap.
    public static boolean near(String wanted, String word) {
        if (wanted.length() < 5 || word.length() < 5 || Math.abs(wanted.length() - word.length()) > 1) {
            return false;
        }
        int distance = 0;
        int i = 0;
        int j = 0;
        while (i < wanted.length() && j < word.length()) {
            if (wanted.charAt(i) == word.charAt(j)) { i++; j++; continue; }
            if (++distance > 1) return false;
            // Equal lengths with crossed characters count as one swap, so "matrix" against
            // "matirx" uses a single edit.
            if (wanted.length() == word.length()
                    && i + 1 < wanted.length()
                    && wanted.charAt(i) == word.charAt(j + 1)
                    && wanted.charAt(i + 1) == word.charAt(j)) {
                i += 2; j += 2;
            } else if (wanted.length() > word.length()) i++;
            else if (wanted.length() < word.length()) j++;
            else { i++; j++; }
        }
        // Unconsumed characters at either end count as edits, covering one extra letter at the
        // tail.
        return distance + (wanted.length() - i) + (word.length() - j) <= 1;
    }

    public static boolean matches(String haystack, String[] needles) {
        String normalized = normalize(haystack);
        if (needles == null || needles.length == 0) return false;
        String[] words = null;
        boolean matched = false;
        for (String raw : needles) {
            String needle = normalize(raw);
            if (needle.length() == 0) continue;
            if (normalized.contains(needle)) { matched = true; continue; }
            // A token shorter than five characters must match as a substring; there is no fuzzy
            // fallback.
            if (needle.length() < 5) return false;
            if (words == null) words = normalized.split(" ");
            boolean fuzzy = false;
            for (String word : words) if (near(needle, word)) { fuzzy = true; break; }
            if (!fuzzy) return false;
            matched = true;
        }
        // Stays false when every token normalized to empty.
        return matched;
    }

    public static boolean matchesQuery(String haystack, String query) {
        return matches(haystack, tokens(query));
    }
}
