/*
 * Reads an HTTP status from an exception's cause chain, decides from it whether to skip the device
 * player, and picks a short explanation for the user.
 */
package tv.ralnenix.client;

/** Converts HTTP playback failures into routing decisions and user messages. */
public final class PlaybackFailure {
    private PlaybackFailure() {}

    /**
     * Matches by simple class name only and reads a public responseCode field reflectively. If
     * reading fails, the walk moves on to the next cause. Returns 0 when nothing matches within 12
     * levels.
     */
    public static int httpCode(Throwable failure) {
        for (int depth = 0; failure != null && depth < 12; depth++, failure = failure.getCause()) {
            if (failure.getClass().getSimpleName().equals("InvalidResponseCodeException")) {
                try {
                    return failure.getClass().getField("responseCode").getInt(failure);
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * Any status from 400 to 599 inclusive skips the device player. A 0 result from httpCode does
     * not.
     */
    public static boolean skipDevicePlayer(int httpCode) {
        return httpCode >= 400 && httpCode <= 599;
    }

    /**
     * Unlisted statuses, such as 500 or 418, fall through to the generic server-failure text.
     */
    public static String explanation(int httpCode) {
        if (httpCode == 401 || httpCode == 403) return "Access refused; a valid authorised source is required.";
        if (httpCode == 404 || httpCode == 410) return "The source is missing or has been removed.";
        if (httpCode == 429) return "The server is limiting requests; try again later.";
        return "The source server failed; trying another saved source if available.";
    }
}
