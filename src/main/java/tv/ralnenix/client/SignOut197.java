/*
 * Keeps one boolean "signed out" flag in a private preferences file: pause sets it, resume clears
 * it, and button hides the sign-out button while it is set.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public final class SignOut197 {
    private static final String NAME = "session_choice197", KEY = "signed_out";

    public static boolean paused(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void pause(Context context) {
        // commit writes to disk before returning, whereas apply in resume returns before the write
        // completes.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).commit();
    }

    public static void resume(Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY, false).apply();
    }

    public static void button(Context context, Button button) {
        button.setText("Sign out");
        button.setVisibility(paused(context) ? View.GONE : View.VISIBLE);
    }
}
