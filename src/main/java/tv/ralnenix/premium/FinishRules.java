package tv.ralnenix.premium;

/** Small sizing and status rules. */
public final class FinishRules {
    /** True for guide status texts that are to be handled quietly. */
    public static boolean quietGuide(String status) {
        // Exact, case-sensitive match; null returns false.
        return "Programme guide unavailable".equals(status)
                || "Guide unavailable".equals(status)
                || "Loading guide…".equals(status);
    }

    /** Control height for the given font scale; grows only above a scale of 1.3. */
    public static int controlHeight(float fontScale) {
        // The negated test also sends NaN to the 40 branch. A scale of 1.5 gives ceil(26 × 1.5 ×
        // 1.25 + 8) = ceil(56.75) = 57.
        if (!(fontScale > 1.3f)) return 40;
        return Math.max(48, (int) Math.ceil(26f * fontScale * 1.25d + 8d));
    }

    /** Category rail width, scaled with the font scale between 1 and 1.4 and capped at 240. */
    public static int categoryWidth(float fontScale) {
        // The scale is clamped to 1–1.4, so widths run from 180 to 240 (1.4 gives 252, which is
        // capped). A scale of 1.2 gives 216. NaN rounds to 0.
        return Math.min(240, Math.round(180f * Math.max(1f, Math.min(1.4f, fontScale))));
    }

    /** Fixed width for known control labels, or 0 when none applies. */
    public static int controlWidth(String label) {
        // A null label throws NullPointerException here; the later checks compare constants
        // against the label instead.
        if (label.equals("UK & Ireland")) return 128;
        if ("Provider".equals(label) || "Provider channels".equals(label)) return 96;
        if ("Guide".equals(label)) return 76;
        if ("Filters".equals(label)) return 80;
        if ("VPN".equals(label)) return 68;
        return 0;
    }
}
