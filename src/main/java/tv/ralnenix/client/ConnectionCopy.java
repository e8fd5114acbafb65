/*
 * Removes a known bracketed label from the start of a message before display, returning only the
 * text after the label and its single following space.
 */
package tv.ralnenix.client;

/**
 * Strips a leading diagnostic label from connection messages shown to the user.
 */
public final class ConnectionCopy {
    private ConnectionCopy() { }

    /**
     * Matching is exact and case-sensitive. "[AUTH] Bad login" gives "Bad login", a bare "[AUTH]"
     * gives the empty string, and "[AUTH]x", an unlisted label or plain text comes back unchanged.
     * Null stays null.
     */
    public static String display(String value) {
        if (value == null) return null;
        String[] labels = {
            "[ACCOUNT-EXPIRY]", "[ACCOUNT-SCHEMA]", "[ACCOUNT-STATUS]",
            "[API-HTTP]", "[API-NOT-FOUND]", "[API-RATE-LIMIT]", "[AUTH]",
            "[CANCELLED]", "[FORM-HTTP]", "[FORM-PASSWORD]", "[FORM-SERVER]",
            "[FORM-USER]", "[HTTP-AUTH]", "[HTTPS-REDIRECT]", "[NETWORK-ADDRESS]",
            "[NETWORK-CONNECT]", "[NETWORK-DNS]", "[NETWORK-INCOMPLETE]",
            "[NETWORK-INTERRUPTED]", "[NETWORK-IO]", "[NETWORK-PERMISSION]",
            "[NETWORK-PROTOCOL]", "[NETWORK-SOCKET]", "[NETWORK-STATE]",
            "[NETWORK-THREAD]", "[NETWORK-TIMEOUT]", "[NETWORK-TLS]",
            "[PROVIDER-SERVICE]", "[SERVER-SCOPE]"
        };
        for (int i = 0; i < labels.length; i++) {
            if (value.equals(labels[i])) return "";
            if (value.startsWith(labels[i] + " ")) return value.substring(labels[i].length() + 1);
        }
        return value;
    }
}
