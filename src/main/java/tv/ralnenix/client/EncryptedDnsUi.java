/*
 * Keeps one boolean opt-in in private shared preferences and uses it to decide which media access
 * a provider connection builds. `access` reads the flag on every call, so a change only affects
 * accesses created after it. `append` adds a toggle button: turning the setting off takes effect
 * at once, while turning it on first needs confirmation in a themed dialog. After either change
 * the button label is refreshed and a toast is shown. The version helpers build display text from
 * the installed package info.
 */
package tv.ralnenix.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import tv.ralnenix.premium.PageTheme;

/** Optional provider Live/Movie/Series playback DNS control. */
public final class EncryptedDnsUi {
    static final String FILE = "provider_playback_dns";
    static final String KEY = "google_explicit_opt_in";

    /**
     * A missing preference reads as false, so the setting stays off until the dialog's Enable
     * button stores true.
     */
    static boolean enabled(Context c) { return c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY, false); }
    public static MediaAccess access(Context c, Xtream.Connection connection) {
        return enabled(c) ? connection.mediaAccess(new GooglePlaybackDns()) : connection.mediaAccess();
    }
    static String label(Context c) { return "Google encrypted DNS for provider playback: " + (enabled(c) ? "ON" : "OFF"); }
    static void changed(Context c, Button b) {
        b.setText(label(c));
        Toast.makeText(c, "DNS setting saved. Applies when playback is reopened.", Toast.LENGTH_LONG).show();
    }

    public static void append(final Context c, LinearLayout parent) {
        final Button b = new Button(c);
        b.setText(label(c)); b.setFocusable(true);
        parent.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the setting off skips the dialog and saves at once; only enabling asks
                // for confirmation.
                if (enabled(c)) {
                    c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY, false).apply();
                    changed(c, b); return;
                }
                PageTheme.show(new AlertDialog.Builder(c).setTitle("Enable Google encrypted DNS?")
                        .setMessage("Optional, off by default. For provider Live, Movies and Series playback only. Google receives delivery hostnames and your public IP, not your login, stream URLs or media. Private/reserved addresses remain blocked. No system-DNS fallback. Cinema and account sign-in are unchanged. Reopen playback after changing this setting. This may not fix every network.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) { c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply(); changed(c, b); }
                        }));
            }
        });
    }

    /**
     * Any exception from the package lookup falls back to a fixed label instead of propagating.
     */
    public static String versionLabel(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return "RivalTV " + pi.versionName + " / build " + pi.versionCode;
        } catch (Exception ignored) { return "RivalTV (installed version unavailable)"; }
    }
    /**
     * The text ends with "Picture: ", so callers are expected to append the picture details.
     */
    public static String detailsHeader(Context c) { return versionLabel(c) + "\nPicture: "; }
}
