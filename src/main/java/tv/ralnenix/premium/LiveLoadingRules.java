/*
 * Chooses status text for the live channel list and its programme guide from a loading flag, the
 * visible count and the current message, so a channel load failure message stays on screen instead
 * of being replaced.
 */
package tv.ralnenix.premium;

final class LiveLoadingRules {
    static final String CHANNELS = "Loading channels\u2026";
    static final String GUIDE = "Loading guide\u2026";
    static final String EMPTY = "No channels match. Try another category or clear your search.";
    static final String UNAVAILABLE = "Programme guide unavailable";

    static boolean channelPending(boolean loading, int visibleCount, String message) {
        return !loading && visibleCount == 0
                && (message == null || !message.startsWith("Channels could not be loaded"));
    }

    static String empty(boolean loading, String message) {
        if (loading) return CHANNELS;
        if (message != null && message.startsWith("Channels could not be loaded")) return message;
        return EMPTY;
    }

    /**
     * Only the two guide status strings are swapped by loading state; any other current text, such
     * as real programme data, is returned unchanged.
     */
    static String guide(String current, boolean loading) {
        if (UNAVAILABLE.equals(current) || GUIDE.equals(current)) {
            return loading ? GUIDE : UNAVAILABLE;
        }
        return current;
    }
}
