/*
 * Once per process, resizes an image cache fetched by reflection to the PosterMemoryRules budget
 * for the maximum heap.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.util.LruCache;

final class PosterMemory {
    private static boolean installed;

    static synchronized void install(Context context) {
        if (installed) return;
        try {
            Class<?> images = Class.forName(
                    "tv.ralnenix.client.online.CinemaImages");
            Object cache = images.getMethod("cache", Context.class)
                    .invoke(null, context.getApplicationContext());
            if (cache instanceof LruCache) {
                ((LruCache) cache).resize(
                        PosterMemoryRules.budget(
                                Runtime.getRuntime().maxMemory()));
                // Set only on success, so a failed lookup or non-LruCache result lets a later call
                // retry.
                installed = true;
            }
        } catch (Exception ignored) {
            // The cache keeps its size if the lookup fails.
        }
    }
}
