/*
 * Holds the playback profile setting and applies it to the player. playback adds a button whose
 * dialog stores one of three profiles in the "feature_settings193" preferences, and player reads
 * that choice when a player is set up, building a Media3 DefaultLoadControl through reflection.
 * searchKey adds the search-all flag to a copy of a key map.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import tv.ralnenix.client.online.FirestickPlayback038;
import tv.ralnenix.premium.PageTheme;

public final class FeatureSettings193 {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("feature_settings193", Context.MODE_PRIVATE);
    }

    public static boolean all(Context c) {
        // Always true, so searchKey always records true.
        return true;
    }

    public static Map<String, Object> searchKey(Context c, Map<String, ?> old) {
        // The incoming map is copied, not changed.
        Map<String, Object> next = new HashMap<String, Object>(old);
        next.put("rival_search_all193", all(c));
        return next;
    }

    public static void library(final Activity a, LinearLayout s) {
    }

    public static void playback(final Activity a, LinearLayout s) {
        s.addView(TvUi.button(a, "Playback profile", new Runnable() {
            public void run() { profile(a); }
        }));
    }

    private static void profile(final Activity a) {
        String[] labels = {"Auto (current defaults)", "Faster start", "More buffering"};
        // A stored value outside 0 to 2 is clamped, so the dialog always checks one of the three
        // rows.
        int now = Math.max(0, Math.min(2, prefs(a).getInt("buffer_profile", 0)));
        AlertDialog.Builder dialog = new AlertDialog.Builder(a)
                .setTitle("Playback profile")
                .setSingleChoiceItems(labels, now,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // Only stored here; as the toast says, it takes effect on the next
                                // playback.
                                prefs(a).edit().putInt("buffer_profile", which).apply();
                                d.dismiss();
                                Toast.makeText(a, "Saved for next playback.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton("Cancel", null);
        PageTheme.show(dialog);
    }

    public static Object player(Context c, Object exo) {
        // Runs before the profile check, so it applies even when the player keeps its own load
        // control.
        FirestickPlayback038.configure(c, exo);
        int[] durations = PlaybackProfile193.durations(prefs(c).getInt("buffer_profile", 0));
        // No durations means the player keeps its own load control.
        if (durations == null) {
            return exo;
        }
        try {
            Class<?> builder = Class.forName("androidx.media3.exoplayer.DefaultLoadControl$Builder");
            Object b = builder.getConstructor().newInstance();
            // Arguments follow Media3's order: minimum buffer, maximum buffer, buffer before
            // playback starts and buffer after a rebuffer, all in milliseconds.
            builder.getMethod("setBufferDurationsMs", int.class, int.class, int.class, int.class)
                    .invoke(b, durations[0], durations[1], durations[2], durations[3]);
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // Memory class in megabytes, taken as 128 if the service is unavailable, turned into a
            // byte target by PlaybackProfile193.memoryBytes.
            int heap = am != null ? am.getMemoryClass() : 128;
            builder.getMethod("setTargetBufferBytes", int.class)
                    .invoke(b, PlaybackProfile193.memoryBytes(heap));
            // With false, reaching the byte target stops loading even before the time targets are
            // met.
            builder.getMethod("setPrioritizeTimeOverSizeThresholds", boolean.class)
                    .invoke(b, false);
            Object load = builder.getMethod("build").invoke(b);
            Class<?> loadControl = Class.forName("androidx.media3.exoplayer.LoadControl");
            // setLoadControl is looked up on exo's runtime class; if any step fails the exception
            // is swallowed and exo keeps its existing load control.
            exo.getClass().getMethod("setLoadControl", loadControl).invoke(exo, load);
        } catch (Exception ignored) {
        }
        return exo;
    }
}
