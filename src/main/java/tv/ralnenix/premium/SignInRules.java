/*
 * Maps sign-in status messages to the form field they concern, supplies each field's hint text,
 * and sizes input fields for the device type and font scale.
 */
package tv.ralnenix.premium;

import java.util.Locale;

public final class SignInRules {
    public static int fieldError(String message) {
        if (message == null) return -1;
        // Matching ignores case and surrounding spaces; null and unrecognised messages give -1.
        String value = message.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("[form-server]") || value.startsWith("use only a valid server")
                || value.startsWith("enter the https server")) return 0;
        if (value.startsWith("[form-user]") || value.startsWith("username is too long")
                || value.startsWith("enter the provider username")) return 1;
        if (value.startsWith("[form-password]") || value.startsWith("password is too long")
                || value.startsWith("enter the provider password")) return 2;
        return -1;
    }

    public static String fieldHint(int index) {
        // Any index other than 0 or 1 gets the password hint.
        return index == 0 ? "Check the server address supplied by your provider."
                : index == 1 ? "Check your provider username." : "Check your provider password.";
    }

    public static int fieldHeight(boolean tv, float fontScale) {
        // Base height in dp, raised only when the scaled text needs more room; for example, a
        // phone at scale 1.5 gives max(52, 57) = 57, and a TV at 1.3 gives max(44, 42) = 44.
        int base = tv ? 44 : 52;
        int grown = Math.round((tv ? 32 : 38) * fontScale);
        return Math.round(Math.max(base, grown));
    }
}
