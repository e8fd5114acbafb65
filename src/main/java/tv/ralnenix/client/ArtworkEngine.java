/*
 * Loads artwork for a binding, first from a per-provider disk cache and then over HTTP, decodes
 * and downsamples it to the binding's role size, and always hands the outcome to binding.finish.
 * Cache files live under the application cache directory, and all disk reads, writes and wipes are
 * serialized on ArtworkDisk137.LOCK. In-flight connections are tracked in a shared map so cancel
 * and cancelAll can disconnect them from another thread. The cacheEpoch counter lets forget
 * invalidate downloads already under way, and a ring of the last 24 timing events feeds
 * diagnostics. Caching needs a context, supplied by attach or taken from a live image in run.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ArtworkEngine {
    private static final long ONE_MB = 1024L * 1024L;
    private static final long LIMIT = 48L * ONE_MB;
    /**
     * Seventy-two hours in milliseconds: 72 * 60 * 60 * 1000 = 259,200,000.
     */
    private static final long AGE = 72L * 60L * 60L * 1000L;
    private static volatile Context context;
    /**
     * Incremented by forget under the disk lock; run snapshots it first and save refuses to write
     * if it changed, so a fetch that straddles forget cannot refill the cache.
     */
    private static volatile int cacheEpoch;
    /**
     * Guarded by the class monitor; run adds an entry once its connection is opened, and run's
     * finally, cancel or cancelAll removes it.
     */
    private static final Map<ArtworkLoader.Binding, HttpURLConnection> active =
            new HashMap<ArtworkLoader.Binding, HttpURLConnection>();
    private static final ArrayDeque<String> events = new ArrayDeque<String>();

    public static synchronized void attach(Context value) {
        // Keeps the application context so the cache directory stays reachable after the activity
        // that supplied it goes away.
        context = value.getApplicationContext();
    }

    private static synchronized void event(String label, long started) {
        // Drops the oldest entry so at most 24 remain; the elapsed time is clamped at zero.
        if (events.size() == 24) events.removeFirst();
        events.addLast(label + ' ' + Math.max(0L, SystemClock.elapsedRealtime() - started) + "ms");
    }

    public static synchronized String diagnostics() {
        StringBuilder text = new StringBuilder("Artwork (URLs and accounts omitted)\n");
        for (String event : events) text.append(event).append('\n');
        return text.toString();
    }

    /**
     * When HomeRail206.placeholder reports it handled the view, nothing else is done; otherwise a
     * gradient with an 8dp corner radius is used, e.g. 16px at density 2.0.
     */
    public static void placeholder(ImageView image) {
        if (HomeRail206.placeholder(image)) return;
        GradientDrawable fallback = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff242731, 0xff15171e});
        fallback.setCornerRadius(8.0f * image.getResources().getDisplayMetrics().density);
        image.setImageDrawable(fallback);
    }

    /**
     * Steps run in order: usability check, URL policy, disk cache, network. Every exit, including
     * each early return, passes through finally, which disconnects, unregisters and calls finish
     * once with the bitmap, null unless decoded, and the retry flag.
     */
    public static void run(ArtworkLoader.Binding binding) {
        boolean tryAgain = false;
        long started = SystemClock.elapsedRealtime();
        // Snapshot taken before any work so save can detect a forget that happened during the
        // download.
        int epoch = cacheEpoch;
        HttpURLConnection connection = null;
        byte[] bytes = null;
        Bitmap bitmap = null;
        File file = null;
        Xtream.Connection origin = null;
        try {
            ImageView screenImage = binding.image.get();
            if (screenImage != null) attach(screenImage.getContext());
            if (!binding.usable()) return;
            // Captured once so the check before saving can detect a provider switch during the
            // download.
            origin = Session.provider;
            ProviderScope scope = origin == null ? null : origin.scope;
            if (!ArtworkPolicy.allowed(binding.url, scope)) {
                event("URL_REJECTED", started);
                return;
            }
            // Null when no context is attached; disk and save both treat null as a miss or no-op.
            file = cacheFile(origin, binding.key);
            bitmap = disk(file, binding.role);
            if (bitmap != null) {
                event("DISK_HIT", started);
                return;
            }
            connection = (HttpURLConnection) ArtworkRedirect206.open(new URL(binding.url));
            // Registered so cancel can disconnect it; a disconnect from another thread makes the
            // blocked read fail and land in a catch below.
            synchronized (ArtworkEngine.class) { active.put(binding, connection); }
            // Redirects are not followed automatically, so a 3xx arrives as a non-200 status and
            // is handled as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "RivalTV-Artwork/0.8.59");
            if (!binding.usable()) return;
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // temporaryStatus decides whether this status earns a quick retry.
                binding.quickRetry = ArtworkCachePolicy.temporaryStatus(status);
                tryAgain = true;
                event("HTTP_" + status, started);
                return;
            }
            if (!ArtworkCachePolicy.imageContentType(connection.getContentType())) {
                tryAgain = true;
                event("CONTENT_TYPE", started);
                return;
            }
            // An unknown length is reported as -1 and passes here; the read loop enforces the 4
            // MiB cap regardless.
            if (connection.getContentLength() > 4194304) {
                tryAgain = true;
                event("TOO_LARGE", started);
                return;
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // A stale binding ends the read with tryAgain still false, so no retry is
                    // requested.
                    if (!binding.usable()) return;
                    // With 4,190,000 bytes buffered, a further 8192-byte read would exceed
                    // 4,194,304 and aborts the download.
                    if (output.size() + read > 4194304) {
                        tryAgain = true;
                        event("TOO_LARGE", started);
                        return;
                    }
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            bytes = output.toByteArray();
            bitmap = decode(bytes, binding.role);
            if (bitmap == null) {
                tryAgain = true;
                event("DECODE", started);
                return;
            }
            // Only caches when the binding is still wanted and the provider is unchanged; the
            // decoded bitmap reaches finish either way.
            if (binding.usable() && Session.provider == origin) {
                save(file, bytes, epoch);
                event("NETWORK_OK", started);
            }
        } catch (SocketTimeoutException timeout) {
            binding.quickRetry = tryAgain = true;
            event("TIMEOUT", started);
        } catch (Exception problem) {
            // Only IOExceptions get a quick retry; other exceptions still retry, but not quickly.
            binding.quickRetry = problem instanceof IOException;
            tryAgain = true;
            event("NETWORK_ERROR", started);
        } finally {
            if (connection != null) connection.disconnect();
            synchronized (ArtworkEngine.class) { active.remove(binding); }
            binding.finish(bitmap, tryAgain);
        }
    }

    /**
     * Decodes in two passes: bounds only, to vet dimensions and pick a power-of-two sample size,
     * then the real decode, followed by a resize to the role's fit. For a 2000x3000 source and a
     * 300x450 role, sample 4 gives 500x750, since 8 would give 250x375.
     */
    private static Bitmap decode(byte[] source, ArtworkBinding.Role role) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (!ArtworkPolicy.dimensions(bounds.outWidth, bounds.outHeight)) return null;
        int sample = 1;
        // Each doubling is taken only while the result stays at least the role size in both
        // dimensions.
        while (bounds.outWidth / (sample * 2) >= role.width
                && bounds.outHeight / (sample * 2) >= role.height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (decoded == null) return null;
        int targetWidth = ArtworkBinding.fitWidth(decoded.getWidth(), decoded.getHeight(), role);
        int targetHeight = ArtworkBinding.fitHeight(decoded.getWidth(), decoded.getHeight(), role);
        if (targetWidth != decoded.getWidth() || targetHeight != decoded.getHeight()) {
            Bitmap resized = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (resized != decoded) decoded.recycle();
            return resized;
        }
        return decoded;
    }

    /**
     * Produces a lowercase hex SHA-256 digest, 64 characters long.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder text = new StringBuilder();
        for (byte item : digest) {
            text.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(item & 0xff)));
        }
        return text.toString();
    }

    /**
     * Scope and key are combined before hashing, so one artwork key under two providers maps to
     * two files; without a provider the scope is "m3u".
     */
    private static File cacheFile(Xtream.Connection origin, String cacheKey) throws Exception {
        Context current;
        synchronized (ArtworkEngine.class) { current = context; }
        if (current == null) return null;
        File directory = new File(current.getCacheDir(), "rivaltv-artwork-v1");
        directory.mkdirs();
        String scope = origin == null ? "m3u" : origin.progressScope();
        return new File(directory, ArtworkCachePolicy.key(scope + '|' + cacheKey) + ".png");
    }

    /**
     * Files failing the freshness or size check, or throwing while read, are deleted; an over-size
     * read returns null but leaves the file.
     */
    private static byte[] diskBytes(File file, ArtworkBinding.Role role) {
        synchronized (ArtworkDisk137.LOCK) {
            if (file == null || !file.isFile()) return null;
            try {
                if (!ArtworkCachePolicy.fresh(file, System.currentTimeMillis(), AGE, 4194304L)) {
                    file.delete();
                    return null;
                }
                InputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 4194304) return null;
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                } finally {
                    input.close();
                }
            } catch (Exception ignored) {
                file.delete();
                return null;
            }
        }
    }

    /**
     * Writes to a temporary file in the same directory and then renames it, so readers under the
     * lock never see a partial image.
     */
    private static void save(File file, byte[] source, int epochSnapshot) {
        synchronized (ArtworkDisk137.LOCK) {
            if (file == null || epochSnapshot != cacheEpoch) return;
            File temporary = null;
            try {
                temporary = File.createTempFile("image-", ".part", file.getParentFile());
                FileOutputStream output = new FileOutputStream(temporary);
                try { output.write(source); } finally { output.close(); }
                // Over-size output or a failed rename discards the temporary file and leaves the
                // cache unchanged.
                if (temporary.length() > 4194304L || !temporary.renameTo(file)) {
                    temporary.delete();
                } else {
                    // Records the write with ArtworkDisk137, passing the 48 MB limit and the
                    // 72-hour age.
                    ArtworkDisk137.saved(file, System.currentTimeMillis(), LIMIT, AGE);
                }
            } catch (Exception ignored) {
                if (temporary != null) temporary.delete();
            }
        }
    }

    /**
     * Disconnects outside the monitor so a slow disconnect does not block other threads; run's
     * finally later removes and disconnects again harmlessly.
     */
    public static void cancel(ArtworkLoader.Binding binding) {
        HttpURLConnection connection;
        synchronized (ArtworkEngine.class) { connection = active.remove(binding); }
        if (connection != null) connection.disconnect();
    }

    public static void cancelAll(ArtworkLoader loader) {
        List<HttpURLConnection> closing = new ArrayList<HttpURLConnection>();
        synchronized (ArtworkEngine.class) {
            Iterator<Map.Entry<ArtworkLoader.Binding, HttpURLConnection>> entries =
                    active.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<ArtworkLoader.Binding, HttpURLConnection> entry = entries.next();
                // Matches loaders by identity, not equals.
                if (entry.getKey().loader == loader) {
                    closing.add(entry.getValue());
                    entries.remove();
                }
            }
        }
        for (HttpURLConnection connection : closing) connection.disconnect();
    }

    /**
     * Holding the disk lock stops reads and saves from interleaving with the wipe, and the epoch
     * bump rejects saves from downloads already in progress.
     */
    public static void forget() {
        synchronized (ArtworkDisk137.LOCK) {
            cacheEpoch++;
            ArtworkDisk137.reset();
            if (context == null) return;
            File directory = new File(context.getCacheDir(), "rivaltv-artwork-v1");
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) file.delete();
            // Takes the class monitor while the disk lock is held, so code holding the class
            // monitor must not wait for the disk lock.
            clearEvents();
        }
    }

    private static void clearEvents() {
        synchronized (ArtworkEngine.class) { events.clear(); }
    }

    /**
     * Re-reads under the lock and deletes only if the bytes still match those that failed to
     * decode, so a file replaced meanwhile by a save survives; the nested lock is reentrant.
     */
    private static void discardSame(File file, ArtworkBinding.Role role, byte[] observed) {
        synchronized (ArtworkDisk137.LOCK) {
            if (Arrays.equals(diskBytes(file, role), observed)) file.delete();
        }
    }

    private static Bitmap disk(File file, ArtworkBinding.Role role) {
        byte[] bytes = diskBytes(file, role);
        if (bytes == null) return null;
        try {
            Bitmap bitmap = decode(bytes, role);
            if (bitmap != null) return bitmap;
        } catch (Exception ignored) {
        }
        // A cached entry that fails to decode is removed so later loads fall through to the
        // network.
        discardSame(file, role, bytes);
        return null;
    }
}
