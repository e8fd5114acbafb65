/*
 * Builds the account status text. An expiry field holding a positive epoch-seconds number adds a
 * second line with a medium-style localised date. A missing, non-numeric or out-of-range value
 * leaves the plain label.
 */
package tv.ralnenix.client;

import java.text.DateFormat;
import java.util.Date;

public final class AccountDisplay186 {
    public static String label(Xtream.Account account) {
        String label = "Account active";
        if (account != null) {
            try {
                String expiry = account.expiryDisplay186;
                if (expiry != null) {
                    long seconds = Long.parseLong(expiry);
                    // The upper bound is Long.MAX_VALUE / 1000, so seconds * 1000 cannot overflow
                    // into a wrong date.
                    if (seconds > 0 && seconds <= 9223372036854775L) {
                        Date date = new Date(seconds * 1000L);
                        label = "Account active\nExpires " +
                                DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
                    }
                }
            } catch (Exception ignored) {}
        }
        return label;
    }
}
