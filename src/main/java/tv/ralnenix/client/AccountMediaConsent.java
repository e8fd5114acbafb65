/*
 * Ties media-over-HTTP permission to the remembered login. apply turns the connection flag on only
 * when the login matches and has the flag set. changed returns a copy of the login with the new
 * flag.
 */
package tv.ralnenix.client;

final class AccountMediaConsent {
    static void apply(Xtream.Connection connection, AccountCipher.Login remembered) {
        connection.httpMedia = remembered != null &&
                connection.matches(remembered) && remembered.mediaHttp;
    }

    static AccountCipher.Login changed(AccountCipher.Login remembered,
                                       Xtream.Connection connection, boolean enabled)
            throws Xtream.Failure {
        // No remembered login, or one for another account, throws instead of carrying the flag
        // over to it.
        if (remembered == null || !connection.matches(remembered)) {
            throw new Xtream.Failure("[MEDIA-CONSENT-SCOPE] Media permission was not saved for a different account.");
        }
        return new AccountCipher.Login(remembered.server, remembered.user,
                remembered.password, remembered.http, enabled);
    }
}
