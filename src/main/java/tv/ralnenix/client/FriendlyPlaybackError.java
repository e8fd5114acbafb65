/*
 * Maps a technical error string to a user-facing sentence by testing its start against a fixed
 * sequence of bracketed tags and returning the first match. Some tags are matched whole, like
 * "[PLAY-TIMEOUT]". Others are matched only by an opening stem such as "[PLAY-AUTH-" or
 * "[PLAY-CODEC/", so any suffix after the stem selects the same message. Null or unmatched input
 * falls through to a generic message.
 */
package tv.ralnenix.client;

/**
 * Short, plain-language playback messages.
 */
final class FriendlyPlaybackError {
    /**
     * Checks run top to bottom and the first matching prefix wins, so a new tag whose text starts
     * with an existing stem must be placed before that stem to be reached.
     */
    static String text(String technical) {
        if (technical != null) {
            // Reachability tags come first and point the viewer to their connection and to Retry.
            if (technical.startsWith("[PLAY-TIMEOUT]")) {
                return "The stream took too long to respond. Check your "
                        + "connection and choose Retry.";
            }
            if (technical.startsWith("[PLAY-DNS]")) {
                return "The stream server could not be reached. Check your "
                        + "connection and choose Retry.";
            }
            // TLS failures suggest checking the device date and time, on which certificate
            // validation depends.
            if (technical.startsWith("[PLAY-TLS]")) {
                return "A secure connection could not be made. Check your "
                        + "device date and time. Choose Details for more "
                        + "information.";
            }
            // Open stem: any tag beginning "[PLAY-AUTH-" lands here, such as "[PLAY-AUTH-403]".
            if (technical.startsWith("[PLAY-AUTH-")) {
                return "Your provider refused access to this stream. Check "
                        + "your subscription or connection limit with your "
                        + "provider.";
            }
            if (technical.startsWith("[PLAY-RATE-LIMIT]")) {
                return "Your provider is limiting requests. Wait a moment, "
                        + "then choose Retry.";
            }
            if (technical.startsWith("[PLAY-NOT-FOUND]")) {
                return "This stream is unavailable at the supplied address. "
                        + "Choose Retry, or try another title.";
            }
            // Session and output tags send the viewer back to the library to reconnect rather than
            // offering Retry.
            if (technical.startsWith("[PLAY-SESSION]")) {
                return "Your library session has closed. Return to the "
                        + "library and reconnect.";
            }
            if (technical.startsWith("[PLAY-OUTPUT]")) {
                return "This playback format is no longer available. Return "
                        + "to the library and reconnect.";
            }
            if (technical.startsWith("[PLAY-ACCOUNT]")) {
                return "Your provider account could not be checked. Choose "
                        + "Retry. If it keeps failing, reconnect your library.";
            }
            // Codec, format and DRM tags use slash stems, so the text after the slash can vary
            // while the same message is chosen.
            if (technical.startsWith("[PLAY-CODEC/")) {
                return "Your device could not play this stream format. Try "
                        + "another available playback format or title.";
            }
            if (technical.startsWith("[PLAY-FORMAT/")) {
                return "The provider response could not be played. Choose "
                        + "Retry, or try another available format.";
            }
            if (technical.startsWith("[PLAY-DRM/")) {
                return "This stream needs protected playback that RivalTV "
                        + "does not support. Use your provider\u2019s official "
                        + "player.";
            }
            if (technical.startsWith("[PLAY-BUFFERING]")) {
                return "Playback is taking longer than expected. Choose "
                        + "Retry, or return to your library.";
            }
            if (technical.startsWith("[PLAY-LIVE-ENDED]")) {
                return "The live stream has stopped. Choose Retry to reopen it.";
            }
            if (technical.startsWith("[PLAY-INCOMPLETE]")) {
                return "The stream connection ended early. Choose Retry to "
                        + "reopen playback.";
            }
            // Connection and network tags differ only in advice: an interruption suggests
            // reopening, and a failure suggests checking the connection.
            if (technical.startsWith("[PLAY-CONNECTION]")) {
                return "The stream connection was interrupted. Choose Retry to "
                        + "reopen playback.";
            }
            if (technical.startsWith("[PLAY-NETWORK]")) {
                return "The stream connection failed. Check your connection "
                        + "and choose Retry.";
            }
            if (technical.startsWith("[PLAY-INTERRUPTED]")) {
                return "Loading was interrupted. Choose Retry to reopen "
                        + "playback.";
            }
            if (technical.startsWith("[PLAY-PROTOCOL]")) {
                return "The stream response could not be read. Choose Retry, "
                        + "or try another title.";
            }
            // Open stem catching any "[PLAY-HTTP-" tag, such as "[PLAY-HTTP-503]", with a
            // wait-and-retry message.
            if (technical.startsWith("[PLAY-HTTP-")) {
                return "The provider could not supply the stream. Wait a "
                        + "moment, then choose Retry.";
            }
            if (technical.startsWith("[PLAY-IO/")) {
                return "The stream could not be loaded. Choose Retry. If it "
                        + "keeps failing, check Details.";
            }
            // The broad "[MEDIA-" stem is checked last among the tags and directs the viewer to
            // Details for the reason.
            if (technical.startsWith("[MEDIA-")) {
                return "This stream could not be opened. Choose Details for "
                        + "the reason, or return to your library.";
            }
        }
        // Reached for null, for text without a known tag, and for a tag that is not at the very
        // start, since matching uses startsWith.
        return "Playback could not start. Choose Retry, or return to your "
                + "library. Details has more information.";
    }
}
