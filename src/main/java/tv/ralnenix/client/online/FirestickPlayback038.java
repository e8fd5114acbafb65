/*
 * Tunes playback for TV devices, which it detects by the current UI mode type or the fire_tv
 * feature. It returns a smaller network-caching option string on TV, and on TV it gives an
 * ExoPlayer builder decoder fallback and a tighter buffer policy.
 */
package tv.ralnenix.client.online;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

/** Fire TV decoder and buffer settings. */
public final class FirestickPlayback038 {

    public static boolean isTv(Context context) {
        Object mode = context.getSystemService(Context.UI_MODE_SERVICE);
        if (mode instanceof UiModeManager
                && ((UiModeManager) mode).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    public static String cacheOption(Context context) {
        return FirestickPlayback038.isTv(context) ? "--network-caching=1000" : "--network-caching=1500";
    }

    /**
     * Takes Object so callers need not reference ExoPlayer types; off TV, or for any other
     * builder, nothing changes. Runtime and linkage errors are swallowed and leave the builder as
     * it was.
     */
    public static void configure(Context context, Object builderObject) {
        try {
            if (!FirestickPlayback038.isTv(context) || !(builderObject instanceof ExoPlayer.Builder)) return;
            ExoPlayer.Builder builder = (ExoPlayer.Builder) builderObject;
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context);
            renderers.setEnableDecoderFallback(true);
            builder.setRenderersFactory(renderers);
            DefaultLoadControl.Builder load = new DefaultLoadControl.Builder();
            // Buffers at least 15 s and at most 30 s, starts after 750 ms and resumes after 2.5 s
            // of rebuffering; with time not prioritised, the 16 MiB byte target can stop loading
            // before those thresholds.
            load.setBufferDurationsMs(15_000, 30_000, 750, 2_500);
            load.setTargetBufferBytes(16 * 1024 * 1024);
            load.setPrioritizeTimeOverSizeThresholds(false);
            builder.setLoadControl(load.build());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

}
