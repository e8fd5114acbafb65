/*
 * Serves catalogue network responses through a lazily built on-disk MetadataDisk039 cache, keyed
 * by request path and token. init must run first to supply a context. Until then, or if building
 * the cache throws, load fetches directly without caching. Fetching calls MovieData.networkGet
 * through reflection and rethrows its real exception.
 */
package tv.ralnenix.client.online;

import android.content.Context;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CatalogueDisk039 {
    private static volatile Context app; private static MetadataDisk039 disk; private static volatile Method network;
    public static void init(Context context) { if (context != null) app = context.getApplicationContext(); }
    private static synchronized MetadataDisk039 cache() {
        // Built at most once under the class lock; the numeric arguments are passed to
        // MetadataDisk039 as they stand.
        if (disk == null && app != null) disk = new MetadataDisk039(new File(app.getCacheDir(), "catalogue-response-v39"), new MetadataDisk039.Clock() {
            public long now() { return System.currentTimeMillis(); }
        }, 3 * 60_000L, 8 * 1024 * 1024L, 512 * 1024, 96);
        return disk;
    }
    public static String load(final String path, final String token) throws Exception {
        MetadataDisk039.Loader loader = new MetadataDisk039.Loader() { public String load() throws Exception { return fetch(path, token); } };
        MetadataDisk039 active = null; try { active = cache(); } catch (RuntimeException ignored) {}
        return active == null ? loader.load() : active.get(MetadataDisk039.key(path, token), loader);
    }
    private static String fetch(String path, String token) throws Exception {
        Method method = network;
        // The Method is looked up once and kept in a volatile field. Concurrent first calls may
        // each look it up, and the last one stored is used.
        if (method == null) { method = Class.forName("tv.ralnenix.client.online.MovieData")
                .getDeclaredMethod("networkGet", String.class, String.class); method.setAccessible(true); network = method; }
        try { return method.invoke(null, path, token).toString(); }
        catch (InvocationTargetException error) {
            // Unwrapping the reflective wrapper lets callers see the network error itself.
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw error;
        }
    }
}
