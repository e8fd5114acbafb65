/*
 * Plays one network source in an embedded LibVLC player drawn on a SurfaceView that is added to
 * the given container. The constructor builds the engine, attaches the surface as video output,
 * sets the media with HTTP headers from the source JSON, and starts playback. New video layouts
 * and container layout changes both call resize(), which letterboxes the surface. Player events
 * become Callback calls. close() tears everything down, and the closed flag it sets also silences
 * later events and resizes.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import tv.ralnenix.client.online.FirestickPlayback038;

public final class VlcSession {
    /**
     * Reports the playback outcome: ready on the Playing event, and failed with a message on a
     * decoder error or on end of source. Neither is called after close().
     */
    public interface Callback {
        void ready();
        void failed(String message);
    }

    private final FrameLayout container;
    private final SurfaceView surface;
    private LibVLC engine;
    private MediaPlayer player;
    private IVLCVout output;
    private int videoWidth;
    private int videoHeight;
    private int sarNum = 1;
    private int sarDen = 1;
    private boolean closed;
    private View.OnLayoutChangeListener layoutListener;

    public VlcSession(Context context, FrameLayout parent, JSONObject source, final Callback callback) {
        container = parent;
        surface = new SurfaceView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // The surface sits centred while resize() shrinks it to the video's aspect.
        params.gravity = Gravity.CENTER;
        container.addView(surface, params);
        // Any RuntimeException or LinkageError, for example an UnsatisfiedLinkError from the
        // native library, closes the partly built session and is rethrown to the caller.
        try {
            ArrayList<String> options = new ArrayList<String>();
            options.add(FirestickPlayback038.cacheOption(context));
            options.add("--no-video-title-show");
            engine = new LibVLC(context, options);
            player = new MediaPlayer(engine);
            output = player.getVLCVout();
            output.setVideoView(surface);
            output.attachViews(new IVLCVout.OnNewVideoLayoutListener() {
                public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sar, int den) {
                    // Visible dimensions are used over the full buffer when reported. Non-positive
                    // aspect parts fall back to 1, so the division in resize() never sees zero.
                    videoWidth = visibleWidth > 0 ? visibleWidth : width;
                    videoHeight = visibleHeight > 0 ? visibleHeight : height;
                    sarNum = sar > 0 ? sar : 1;
                    sarDen = den > 0 ? den : 1;
                    resize();
                }
            });
            layoutListener = new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    resize();
                }
            };
            container.addOnLayoutChangeListener(layoutListener);
            player.setEventListener(new MediaPlayer.EventListener() {
                public void onEvent(MediaPlayer.Event event) {
                    if (closed) return;
                    // End of source goes through failed as well, so the caller handles it like an
                    // error.
                    if (event.type == MediaPlayer.Event.Playing) callback.ready();
                    else if (event.type == MediaPlayer.Event.EncounteredError) callback.failed("Embedded decoder could not play this source");
                    else if (event.type == MediaPlayer.Event.EndReached) callback.failed("Source ended");
                }
            });
            Media media = new Media(engine, Uri.parse(source.optString("url")));
            try {
                media.setHWDecoderEnabled(true, false);
                JSONObject options2 = source.optJSONObject("options");
                // The user agent falls back to Mozilla/5.0 when there is no options object or it
                // lacks the key. A referrer is added only if present.
                media.addOption(":http-user-agent=" + (options2 != null ? options2.optString("http-user-agent", "Mozilla/5.0") : "Mozilla/5.0"));
                if (options2 != null && options2.has("http-referrer")) media.addOption(":http-referrer=" + options2.optString("http-referrer"));
                player.setMedia(media);
            } finally {
                // The local Media is released whether or not setMedia succeeded; play() then uses
                // the media already set on the player.
                media.release();
            }
            player.play();
        } catch (RuntimeException | LinkageError error) { close(); throw error; }
    }

    // Fits the surface inside the container while keeping the video's display aspect ratio.
    private void resize() {
        if (closed || output == null || videoWidth <= 0 || videoHeight <= 0) return;
        int width = container.getWidth(), height = container.getHeight();
        if (width <= 0 || height <= 0) return;
        // LibVLC is given the full container size, while the surface itself is shrunk below to the
        // fitted rectangle.
        output.setWindowSize(width, height);
        // Example: 1920x1080 with 1:1 samples gives aspect 1.78. In a 1280x800 container the
        // height 1280/1.78 = 720 fits, so the surface is 1280x720. In 1000x500 the height 562
        // overflows, so it becomes 888x500.
        double sourceAspect = ((double) videoWidth * sarNum) / ((double) videoHeight * sarDen);
        int targetWidth = width, targetHeight = (int) (width / sourceAspect);
        if (targetHeight > height) {
            targetHeight = height;
            targetWidth = (int) (height * sourceAspect);
        }
        // Both sides are kept at least 1 pixel in case the int cast rounds a very narrow result to
        // zero.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, targetWidth), Math.max(1, targetHeight));
        params.gravity = Gravity.CENTER;
        surface.setLayoutParams(params);
    }

    /**
     * Repeated calls return at once. Each teardown step catches its own exception, so one failure
     * does not skip the rest.
     */
    public void close() {
        if (closed) return;
        closed = true;
        if (player != null) {
            // The event listener is cleared before stop(), so events raised while stopping never
            // reach the callback.
            try { player.setEventListener(null); player.stop(); } catch (Exception ignored) {}
        }
        if (output != null) { try { output.detachViews(); } catch (Exception ignored) {} output = null; }
        try { container.removeOnLayoutChangeListener(layoutListener); container.removeView(surface); } catch (Exception ignored) {}
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
        if (engine != null) { try { engine.release(); } catch (Exception ignored) {} engine = null; }
    }
}
