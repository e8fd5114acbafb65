/*
 * Static helpers that look up the classes CinemaImages and PosterFiles by name at runtime. read
 * and write pass a fixed subdirectory of the app cache, the URL and the current time to
 * PosterFiles. Failures are absorbed: get falls back to a fresh local cache, read returns null and
 * write does nothing.
 */
package tv.ralnenix.client.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.lang.reflect.Method;

/** Reaches the shared poster caches through reflection, with a local memory fallback. */
final class SharedPosterCache {
  static LruCache<String, Bitmap> get(Context context) {
    try {
      return (LruCache<String, Bitmap>) Class.forName("tv.ralnenix.client.online.CinemaImages").getMethod("cache", Context.class).invoke(null, context);
    } catch (Exception ignored) {
      // The cache is built anew on each failed lookup, so callers do not share it. Sizes are
      // counted in bitmap bytes against an 8 MiB (8 × 1024 × 1024) budget.
      return new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
      };
    }
  }

  /**
   * Returns null when the class or method cannot be found or the call throws, so null does not
   * tell a cache miss apart from a lookup failure.
   */
  static byte[] read(Context context, String url) {
    try {
      Class<?> type = Class.forName("tv.ralnenix.client.online.PosterFiles");
      Method method = type.getDeclaredMethod("read", File.class, String.class, long.class);
      method.setAccessible(true);
      return (byte[]) method.invoke(null, new File(context.getCacheDir(), "cinema-posters-v1"), url, System.currentTimeMillis());
    } catch (Exception ignored) { return null; }
  }

  static void write(Context context, String url, byte[] bytes) {
    try {
      Class<?> type = Class.forName("tv.ralnenix.client.online.PosterFiles");
      Method method = type.getDeclaredMethod("write", File.class, String.class, byte[].class, long.class);
      method.setAccessible(true);
      method.invoke(null, new File(context.getCacheDir(), "cinema-posters-v1"), url, bytes, System.currentTimeMillis());
    } catch (Exception ignored) {}
  }
}
