/*
 * Pure sizing functions that combine TV mode, font scale and content width; none keeps state.
 */
package tv.ralnenix.client;

/**
 * Shared UI sizing rules.
 */
final class SkinLayout {
    static int hero(boolean tv, int screenHeight, float fontScale) {
        int base = ScreenGeometry.hero(tv, screenHeight);
        int reserve = tv ? 240 : 100;
        // Extra height grows with font scale above 1, for example TV at 1.5 adds round(0.5 × 240)
        // = 120; scales below 1 add nothing.
        return base + Math.max(0, Math.round((fontScale - 1f) * reserve));
    }

    static int heroCopy(float contentWidth) {
        // Takes 66% of the width, kept between 240 and 600, so a width of 1000 gives 600.
        return Math.max(240, Math.min(600, Math.round(contentWidth * .66f)));
    }

    static int heroActions(float contentWidth, float fontScale) {
        int candidate = Math.round(232f * fontScale);
        return Math.min(heroCopy(contentWidth) - 36, candidate);
    }

    static int posterLines(boolean tv) { return tv ? 3 : 2; }

    static int detailPoster(boolean tv, boolean portrait) {
        if (tv) return 164;
        return portrait ? 96 : 120;
    }

    static int progress(long positionMs, long durationMs) {
        if (positionMs <= 0 || durationMs <= 0) return 0;
        // Returns progress in thousandths, capped at 1000, for example 30000 of 120000 ms gives
        // 250.
        long value = Math.round(Math.min(1d, positionMs / (double) durationMs) * 1000);
        return (int) Math.max(0, Math.min(1000, value));
    }

    static int playerWidth(String label, float fontScale) {
        // Labels longer than 12 characters get 132, labels starting with "Picture" get 108, and
        // the rest 76; "Picture" at a font scale of 1.2 gives 130.
        int base = label.length() > 12 ? 132 : label.startsWith("Picture") ? 108 : 76;
        return Math.max(48, Math.round(base * Math.max(1f, fontScale)));
    }
}
