/*
 * Keeps one process-wide LRU cache of decoded bitmaps, limited to 8 MiB of pixel bytes, plus a
 * decoder that bounds both input and output size. cache registers memory callbacks on first use
 * and clears the whole cache under pressure. decode buffers the stream, checks dimensions, then
 * downsamples by powers of two, and clears the cache if memory runs out.
 */
package tv.ralnenix.client.online;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shared memory cache of decoded Cinema images, plus a size-bounded decoder. */
public final class CinemaImages {
    private static final LruCache<String, Bitmap> cache =
        new LruCache<String, Bitmap>(8 * 1024 * 1024) {
            // Counting each bitmap's byte count makes the limit apply to pixel memory rather than
            // to the number of entries.
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    private static boolean registered;

    /**
     * The synchronized flag registers the callbacks only once; they are registered on the
     * application context.
     */
    public static synchronized LruCache<String, Bitmap> cache(Context context) {
        if (!registered) {
            context.getApplicationContext().registerComponentCallbacks(
                new ComponentCallbacks2() {
                    public void onConfigurationChanged(Configuration config) {}
                    public void onLowMemory() { cache.evictAll(); }
                    public void onTrimMemory(int level) {
                        // Clears the cache at TRIM_MEMORY_RUNNING_LOW and at every higher trim
                        // level.
                        if (level >= TRIM_MEMORY_RUNNING_LOW) cache.evictAll();
                    }
                });
            registered = true;
        }
        return cache;
    }

    /** Reads at most 5 MB and downsamples the image to fit 512x768. */
    public static Bitmap decode(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length, total = 0;
            while ((length = stream.read(buffer)) != -1) {
                // Lets a cancelled load stop between reads; streams over 5 MiB are also abandoned.
                if (Thread.currentThread().isInterrupted()) return null;
                total += length;
                if (total > 5 * 1024 * 1024) return null;
                bytes.write(buffer, 0, length);
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Rejects unreadable images and any side over 8192 pixels before allocating pixels.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                    bounds.outWidth > 8192 || bounds.outHeight > 8192) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the image fits: 2000x3000 becomes 1000x1500 at 2,
            // which is too large, and 500x750 at 4.
            while (bounds.outWidth / options.inSampleSize > 512 ||
                    bounds.outHeight / options.inSampleSize > 768)
                options.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException ignored) {
            return null;
        } catch (OutOfMemoryError ignored) {
            // Free the cached bitmaps before giving up.
            cache.evictAll();
            return null;
        }
    }
}
