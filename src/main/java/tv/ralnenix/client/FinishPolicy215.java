/*
 * Pure presentation rules with no Android dependency: fixed ARGB colour constants, title cleanup,
 * primary-action detection by exact label match, and renaming of a few section headings.
 */
package tv.ralnenix.client;

/** GUI-free presentation rules for titles, labels and colours. */
public final class FinishPolicy215 {
    public static final int BACKGROUND = 0xff0b0c0f;
    public static final int SURFACE = 0xff23252b;
    public static final int FOCUS = 0xff414650;
    public static final int TEXT = 0xfff5f5f7;
    public static final int MUTED = 0xffb7bbc5;
    public static final int DISABLED = 0xff8f949e;

    public static String title(String value) {
        // Null becomes empty. After trimming, a single leading NF or DO prefix followed by a
        // spaced dash is removed, so "NF - Dark" becomes "Dark".
        String title = value == null ? "" : value.trim();
        return title.replaceFirst("^(?:NF|DO)\\s+-\\s+", "");
    }

    public static boolean primary(String label) {
        return "Play".equals(label) || "Play now".equals(label)
                || "Watch now".equals(label) || "Resume".equals(label)
                || "Sign in".equals(label);
    }

    public static String heading(String label) {
        if ("HOT THIS WEEK".equals(label) || "WHAT'S HOT".equals(label))
            return "FEATURED";
        if ("Top 12 Movies".equals(label)) return "Movie picks";
        if ("Top 12 Series".equals(label)) return "Series picks";
        return label;
    }

    /**
     * Returns 1.5 times the inset-reduced width, with both width and result floored at 1. Width
     * 120 with inset 20 gives 150.
     */
    public static int posterHeight(int width, int inset) {
        return Math.max(1, Math.round(Math.max(1, width - inset) * 1.5f));
    }
}
