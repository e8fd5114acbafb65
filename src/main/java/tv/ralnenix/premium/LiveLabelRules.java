/*
 * Normalises channel labels: strip removes one leading country tag and trailing quality markers,
 * and name turns the stripped label into display case.
 */
package tv.ralnenix.premium;

import java.util.Locale;

final class LiveLabelRules {
    static String strip(String name) {
        if (name == null)
            return "";
        String output = name.trim()
                .replaceFirst("(?i)^(?:\\[(?:uk|gb|ie|irl)\\]\\s*|(?:uk|gb|ie|irl)\\s*[-:|]\\s*)", "");
        // Up to four trailing markers are removed, one per pass: 'UK: BBC One HD 50FPS' becomes
        // 'BBC One HD', then 'BBC One'.
        for (int i = 0; i < 4; i++)
            output = output
                    .replaceFirst("(?i)\\s+(?:uhd|fhd|hd|sd|4k|hevc|h265|h264|50fps|60fps)\\s*$", "")
                    .trim();
        return output;
    }

    static String name(String value) {
        if (value == null)
            return "";
        String text = strip(value);
        StringBuilder output = new StringBuilder();
        // Lower-cases with the UK locale and splits on whitespace; 'sky sports pl' becomes 'Sky
        // Sports PL', because 'pl' is listed.
        for (String word : text.toLowerCase(Locale.UK).split("\\s+")) {
            if (word.isEmpty())
                continue;
            if (output.length() > 0)
                output.append(' ');
            // Known acronyms and short words are upper-cased, the rest capitalised
            if (word.matches("bbc|itv|nfl|nba|ufc|f1|motogp|tnt|rte|usa|uk|eu|pl|vh1|mtv|itvx") || word.length() < 3)
                output.append(word.toUpperCase(Locale.UK));
            else
                output.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return output.toString();
    }
}
