/*
 * Formats player text: tidies channel names, rebuilds live status lines around that name, and
 * sizes the side panel from the screen width.
 */
package tv.ralnenix.premium;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PlayerLabels {
    private static final Pattern REGION = Pattern.compile("^\\s*\\[[A-Za-z]{2,3}\\]\\s*");
    private static final Pattern EDGE = Pattern.compile("^[#*=~_\\s]+|[#*=~_\\s]+$");
    private static final Pattern SPACE = Pattern.compile("\\s+");

    /**
     * For "## [UK] SKY SPORTS NEWS 2 ##", the edge marks and the "[UK]" prefix are stripped,
     * giving "Sky Sports News 2". All-caps words of four or more letters are title-cased, while
     * shorter ones such as "BBC" stay as they are. If stripping leaves nothing, the trimmed input
     * is returned.
     */
    public static String name(String value) {
        if (value == null) return "";
        String result = EDGE.matcher(value).replaceAll("");
        result = REGION.matcher(result).replaceFirst("");
        result = EDGE.matcher(result).replaceAll("");
        result = SPACE.matcher(result).replaceAll(" ").trim();
        if (result.isEmpty()) return value.trim();
        String[] parts = result.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : parts) {
            if (word.equals("SKY")) word = "Sky";
            else if (word.length() > 3 && word.equals(word.toUpperCase(Locale.ROOT)) &&
                !word.matches(".*[0-9].*") && word.matches("[A-Z]+"))
                word = word.substring(0, 1) + word.substring(1).toLowerCase(Locale.ROOT);
            if (out.length() > 0) out.append(' ');
            out.append(word);
        }
        return out.toString();
    }

    /**
     * "LIVE · 1080p | Timeshift available" becomes "LIVE  <name>  ·  1080p  ·  Timeshift".
     * Statuses without "LIVE" at the start or without "|" pass through unchanged.
     */
    public static String status(String status, String title) {
        if (status == null) return "";
        if (status.startsWith("LIVE") && status.contains("|")) {
            String resolution = status.substring(0, status.indexOf('|'))
                .replaceFirst("^LIVE\\s*[·•]?\\s*", "").trim();
            String history = status.contains("Timeshift available") ? "  ·  Timeshift" : "";
            return "LIVE  " + name(title) + "  ·  " + resolution + history;
        }
        return status;
    }

    /**
     * Aims for 38% of the screen, kept between 300 and 380 and never wider than the screen minus
     * 32. A width of 1000 gives 380, and a width of 300 gives 268.
     */
    public static int panelWidth(float screen) {
        float floor = Math.min(300f, screen - 32f);
        float target = Math.max(floor, Math.min(380f, screen * 0.38f));
        return Math.round(Math.min(screen - 32f, target));
    }
}
