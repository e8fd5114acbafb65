/*
 * Validates the provider sign-in form and returns the first problem as a tagged message for the
 * user, or null when every field passes. The checks run in a fixed order: server present,
 * plain-HTTP consent, server shape through Xtream.server, username and password present, then
 * their lengths. Because of that order the user sees one message at a time. The three-argument
 * overload treats HTTP as not consented.
 */
package tv.ralnenix.client;

import java.util.Locale;

final class ProviderForm {
    static String problem(String serverValue, String usernameValue, String passwordValue) {
        // With allowHttp false, any server beginning with http: is reported as FORM-HTTP.
        return problem(serverValue, usernameValue, passwordValue, false);
    }

    // The server checked is the value typed into the form.
    static String problem(String serverValue, String usernameValue, String passwordValue, boolean allowHttp) {
        String server = serverValue;
        // A server of only whitespace counts as empty.
        if (server == null || server.trim().isEmpty()) {
            return "[FORM-SERVER] Enter the HTTPS server base supplied by your provider. Put username and password in their separate fields below.";
        }
        if (server.trim().toLowerCase(Locale.ROOT).startsWith("http:") && !allowHttp) {
            return "[FORM-HTTP] HTTP is not supported without explicit consent. Ask your provider for HTTPS (preferred), or select Allow HTTP and confirm the risk. HTTP exposes login details and viewing traffic on the network.";
        }
        try {
            // Only whether Xtream.server throws matters here; its return value is discarded.
            Xtream.server(server, allowHttp);
        } catch (Xtream.Failure ignored) {
            return "[FORM-SERVER] Use only a valid server base or player_api.php address, without query parameters, embedded credentials or fragments. HTTPS is preferred; HTTP requires consent. Do not paste a complete playlist/login URL.";
        }
        // Username and password are not trimmed, so a single space passes this check.
        if (usernameValue == null || usernameValue.isEmpty()) {
            return "[FORM-USER] Enter the provider username. It is separate from the server address.";
        }
        if (passwordValue == null || passwordValue.isEmpty()) {
            return "[FORM-PASSWORD] Enter the provider password in the masked field.";
        }
        // The length limits apply only after the empty checks: 512 characters passes and 513
        // fails.
        if (usernameValue.length() > 512) {
            return "[FORM-USER] Username is too long. Maximum 512 characters; check that a complete URL was not pasted.";
        }
        if (passwordValue.length() > 512) {
            return "[FORM-PASSWORD] Password is too long. Maximum 512 characters; check the account details privately.";
        }
        return null;
    }
}
