/*
 * Reduces a channel name to the lookup key for bundled logos, folding accents, case, spacing and
 * punctuation so that spelling variants of one channel share a key.
 */
package tv.ralnenix.premium;

final class LiveLogoRules {
    static String key(String name) {
        if (name == null) return "";
        String key = java.text.Normalizer.normalize(LiveLabelRules.strip(name), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\bplus\\s*1\\b", "+1")
                .replaceAll("[^a-z0-9+]", "");
        // Digit channel numbers become words: a key of "bbc2hd" becomes "bbctwohd". The character
        // at index 3 is the digit because the pattern anchors "bbc" at the start.
        if (key.matches("bbc[1-4].*")) {
            String[] words = {"one", "two", "three", "four"};
            key = "bbc" + words[key.charAt(3) - '1'] + key.substring(4);
        }
        if (key.matches("rte[12](\\+1)?")) {
            key = "rte" + (key.charAt(3) == '1' ? "one" : "two") + (key.endsWith("+1") ? "+1" : "");
        }
        if (key.matches("virginmedia[1-4](\\+1)?")) {
            String[] words = {"one", "two", "three", "four"};
            key = "virginmedia" + words[key.charAt(11) - '1'] + (key.endsWith("+1") ? "+1" : "");
        }
        if (key.equals("bbcnewsuk")) return "bbcnews";
        if (key.equals("skysportsmainevents")) return "skysportsmainevent";
        if (key.equals("skysportspl")) return "skysportspremierleague";
        return key;
    }
}
