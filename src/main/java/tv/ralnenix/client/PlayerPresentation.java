package tv.ralnenix.client;

/**
 * Keeps player timing and width rules in a pure utility that PlayerActivity
 * applies to real views.
 */
final class PlayerPresentation {

    /**
     * Controls hide after 4 seconds.
     */
    static final long AUTO_HIDE_MS = 4_000L;

    /**
     * Density-independent panel sizing: full width minus margins on compact
     * screens, a bounded panel of about 42% width on wider screens.
     */
    static int panelWidth(float viewportDp) {
        float width = viewportDp;
        // Below 600 dp the width is the viewport minus 32, and otherwise 42% clamped to 300–400
        // and never above viewport minus 32. The result is never negative. Examples: 400 → 368,
        // 800 → 336, 1200 → 400.
        int max = Math.max(0, Math.min((int) width - 32,
                width < 600f ? (int) width - 32
                        : Math.max(300, Math.min(400, (int) (0.42f * width)))));
        return max;
    }

    /** Seeking needs a seekable, non-empty window; live only when the stream really is live. */
    static boolean showSeek(boolean live, boolean actualLive, boolean seekable, long duration) {
        // A live stream offers seeking only when actualLive is true. A zero or negative duration
        // always hides seeking.
        return seekable && duration > 0L && (!live || actualLive);
    }

    /** Control auto-hide must not hide controls that are the failure affordance. */
    static boolean mayHide(boolean playing, boolean failure) {
        return playing && !failure;
    }

    /** BACK hides visible controls first, unless a failure is shown. */
    static boolean backHidesControls(boolean visible, boolean failure) {
        return visible && !failure;
    }

    /** State-named label for the fill and fit picture modes. */
    static String aspectLabel(boolean fill) {
        return fill ? "Picture: Fill" : "Picture: Fit";
    }
}
