/*
 * Binds remote artwork to ImageViews. Each bind stores a Binding as the view's tag and shows a
 * cached bitmap at once, or a placeholder. An uncached Binding waits for a pre-draw pass that
 * finds the view on screen, then joins a two-thread pool. Workers check the byte-sized LRU cache
 * and the failure cooldown before handing off to ArtworkEngine. finish stores the bitmap and posts
 * it to the main thread, where a fallback URL or one delayed retry may follow. A generation
 * counter is raised on every cancel and invalidates all bindings and prefetches made before it.
 */
package tv.ralnenix.client;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.ralnenix.client.premium.SharpStyle;

final class ArtworkLoader {

    /**
     * All view updates, plus the delayed prefetch and retry runnables, go through the main looper.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two fixed threads with a bounded queue of 16; once the queue is full, execute throws
     * RejectedExecutionException, which callers catch and treat as not enqueued.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Bounded at 16 MiB measured in bitmap bytes, so one 1000x1500 ARGB_8888 poster (6,000,000
     * bytes) fills more than a third of it.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(16 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    final ArtworkBinding.Failures failures = new ArtworkBinding.Failures();
    /**
     * View-less prefetch bindings; a prefetch run starts at most two, and any visible bind drops
     * them.
     */
    private final ArrayList<Binding> speculative = new ArrayList<>(2);
    private Object owner;
    private volatile boolean paused;
    /**
     * Copied into each Binding as its ticket; a mismatch marks that Binding stale.
     */
    private volatile int generation;
    /**
     * Read under the loader's lock to disconnect the download of the active Binding when it is
     * removed or scrolls off screen.
     */
    private volatile HttpURLConnection active;
    private volatile Binding activeBinding;
    /**
     * The delayed prefetch task, held so it can be removed from the handler or rescheduled.
     */
    private Runnable warming;

    /**
     * Switching to a different owner object wipes the cache, the failures and pending work;
     * passing the same owner again does nothing.
     */
    void session(Object o) {
        if (owner != o) {
            clear();
            owner = o;
        }
    }

    void resume() {
        paused = false;
    }

    /**
     * Raising generation under the lock makes every existing Binding fail its ticket checks;
     * queued runnables are dropped and an in-flight connection is disconnected.
     */
    void cancelRequests() {
        ArtworkEngine.cancelAll(this);
        synchronized (this) {
            generation++;
            cancelPrefetch();
            worker.getQueue().clear();
            HttpURLConnection connection = active;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Beyond cancelling, this empties the memory cache and the failure record and forgets the
     * owner.
     */
    synchronized void clear() {
        cancelRequests();
        cache.evictAll();
        failures.clear();
        owner = null;
    }

    /**
     * paused is set before clearing so that bind, prefetch and usable() stop starting work; resume
     * only lifts the flag and does not rebind any view.
     */
    void pause() {
        paused = true;
        clear();
    }

    /**
     * shutdownNow interrupts the workers, and the executor cannot take tasks afterwards.
     */
    void close() { pause(); worker.shutdownNow(); }

    void bind(ImageView view, String raw) {
        bind(view, raw, ArtworkBinding.Role.POSTER);
    }

    /**
     * Binds the primary URL, then handles WIDE artwork that was not served as a bitmap from cache:
     * a disallowed primary is rebound straight to the fallback, otherwise the fallback is kept on
     * the Binding for finish to use after a failure.
     */
    void bindHero(ImageView view, String url, ArtworkBinding.Role role, String fallback) {
        bind(view, url, role);
        if (role != ArtworkBinding.Role.WIDE || view.getDrawable() instanceof BitmapDrawable
                || paused || !ArtworkPolicy.allowed(fallback,
                Session.provider == null ? null : Session.provider.scope)) return;
        Object tag = view.getTag();
        // When the fallback equals the primary URL, no fallback is recorded, since it would repeat
        // the same request.
        if (tag instanceof Binding && !fallback.equals(url)) {
            Binding binding = (Binding) tag;
            binding.fallbackUrl = fallback;
            if (!ArtworkPolicy.allowed(url, Session.provider == null
                    ? null : Session.provider.scope)) {
                bind(view, fallback, ArtworkBinding.Role.WIDE);
                return;
            }
        }
        // A cached wide fallback is shown at once while the primary loads; posterFallback makes
        // the later primary result use CENTER_CROP as well.
        Bitmap cached = cache.get(ArtworkBinding.key(fallback, ArtworkBinding.Role.WIDE));
        if (cached != null && view.getTag() instanceof Binding) {
            Binding binding = (Binding) view.getTag();
            binding.posterFallback = true;
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(cached);
            SharpStyle.image(view);
        }
    }

    /**
     * Replaces any earlier Binding on the view so its pending load cannot paint over this one;
     * uncached loads wait for onPreDraw to confirm visibility.
     */
    void bind(ImageView view, String url, ArtworkBinding.Role role) {
        // The URL is rewritten for the role before keying, so the cache key follows the rewritten
        // URL.
        url = Polish174.artworkUrl(url, role);
        Object old = view.getTag();
        if (old instanceof Binding) ((Binding) old).remove();
        Binding binding = new Binding(view, url, role);
        view.setTag(binding);
        if (!ArtworkPolicy.allowed(url, Session.provider == null ? null : Session.provider.scope)) {
            resetPlaceholder(view); return;
        }
        Bitmap cached = cache.get(binding.key);
        if (cached != null) { view.setImageBitmap(cached); SharpStyle.image(view); return; }
        resetPlaceholder(view);
        if (paused) return;
        // A visible bind cancels speculative prefetches so they don't hold the two worker threads.
        prioritizeVisible();
        // The listener is added to the root view's observer and runs before each draw until remove
        // takes it off.
        binding.anchor.getViewTreeObserver().addOnPreDrawListener(binding);
    }

    private void resetPlaceholder(ImageView view) {
        view.setImageDrawable(null);
        ArtworkEngine.attach(view.getContext()); ArtworkEngine.placeholder(view);
    }

    synchronized void cancelPrefetch() {
        if (warming != null) { ui.removeCallbacks(warming); warming = null; }
        // Iterates over a copy because remove() also takes the binding out of speculative.
        for (Binding binding : new ArrayList<>(speculative)) binding.remove();
        speculative.clear();
    }

    /**
     * Unlike cancelPrefetch, a pending warming task is pushed back to a full 750 ms from now
     * rather than dropped, so prefetching resumes once visible loads stop arriving.
     */
    synchronized void prioritizeVisible() {
        for (Binding binding : new ArrayList<>(speculative)) binding.remove();
        speculative.clear();
        if (warming != null) { ui.removeCallbacks(warming); ui.postDelayed(warming, 750L); }
    }

    /**
     * After 750 ms without a cancel, queues at most two allowed poster URLs that are new, uncached
     * and not cooling down. Example: candidates A, A, B, C with none cached queue A and B; the
     * second A is skipped by seen and C by the limit.
     */
    synchronized void prefetch(String... candidates) {
        cancelPrefetch();
        if (paused || Session.playbackActive) return;
        // The captured generation lets the delayed task give up if a cancel happened in the
        // meantime.
        int ticket = generation;
        warming = () -> {
            synchronized (this) {
                warming = null;
                if (ticket != generation || paused || Session.playbackActive) return;
                HashSet<String> seen = new HashSet<>();
                for (String candidate : candidates) {
                    if (speculative.size() >= 2) break;
                    if (!ArtworkPolicy.allowed(candidate, Session.provider == null
                            ? null : Session.provider.scope)) continue;
                    String key = ArtworkBinding.key(candidate, ArtworkBinding.Role.POSTER);
                    if (!seen.add(key) || cache.get(key) != null
                            || failures.cooling(key, SystemClock.elapsedRealtime())) continue;
                    Binding binding = new Binding(null, candidate, ArtworkBinding.Role.POSTER);
                    speculative.add(binding);
                    // A full queue rejects the task; the binding is removed so it does not keep a
                    // slot in speculative.
                    try { worker.execute(binding); } catch (RejectedExecutionException error) {
                        binding.remove();
                    }
                }
            }
        };
        ui.postDelayed(warming, 750L);
    }

    /**
     * RUNNING_LOW or any higher level empties the cache; RUNNING_MODERATE halves it, so 12 MiB in
     * use trims to 6 MiB; lower levels leave it alone.
     */
    void trim175(int level) {
        if (cache == null) return;
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) cache.evictAll();
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) cache.trimToSize(cache.size() / 2);
    }

    /**
     * One load attempt for one view and URL, acting both as the pre-draw listener that tracks
     * visibility and as the Runnable run on a worker. A Binding with a null view is a prefetch: it
     * starts out visible and has no anchor.
     */
    final class Binding implements ViewTreeObserver.OnPreDrawListener, Runnable {
        final WeakReference<ImageView> image;
        final String url;
        final ArtworkBinding.Role role;
        final String key;
        final View anchor;
        final int ticket = generation;
        final ArtworkLoader loader = ArtworkLoader.this;
        volatile boolean valid = true;
        volatile boolean visible;
        volatile boolean enqueued;
        volatile boolean canceledAttempt;
        /**
         * The fields below are touched only on the main thread: retried allows one delayed retry
         * per Binding, and quickRetry picks 3 s over 31 s.
         */
        boolean retried;
        boolean quickRetry;
        String fallbackUrl;
        boolean posterFallback;

        Binding(ImageView image, String url, ArtworkBinding.Role role) {
            this.image = new WeakReference<>(image);
            this.url = url;
            this.role = role;
            key = ArtworkBinding.key(url, role);
            anchor = image == null ? null : image.getRootView();
            visible = image == null;
        }

        boolean usable() {
            // Prefetch bindings pass the visibility part at once, because visible starts true for
            // them.
            return valid && visible && ticket == generation && !paused;
        }

        /**
         * Removes every link: the engine work, the queue entry, the pre-draw listener, the
         * speculative slot and, if this Binding owns the active download, the connection.
         * canceledAttempt then keeps finish from caching a result that arrives anyway.
         */
        void remove() {
            ArtworkEngine.cancel(this);
            valid = false; visible = false; worker.remove(this);
            if (anchor != null) {
                ViewTreeObserver observer = anchor.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
            }
            synchronized (ArtworkLoader.this) {
                speculative.remove(this);
                if (activeBinding == this) {
                    canceledAttempt = true;
                    HttpURLConnection connection = active;
                    if (connection != null) connection.disconnect();
                }
            }
        }

        /**
         * Always returns true so drawing goes on. A stale or detached binding removes itself; a
         * view that scrolls off screen has its queued or running load withdrawn but keeps
         * listening, so scrolling back enqueues it again.
         */
        @Override public boolean onPreDraw() {
            ImageView view = image.get();
            if (view == null || view.getTag() != this || ticket != generation
                    || paused) {
                remove(); return true;
            }
            Rect bounds = new Rect();
            // getGlobalVisibleRect returns false when the view is fully clipped, so only a
            // non-empty on-screen rectangle counts.
            visible = view.isShown() && view.getGlobalVisibleRect(bounds)
                    && bounds.width() > 0 && bounds.height() > 0;
            if (!visible) {
                ArtworkEngine.cancel(this);
                if (worker.remove(this)) enqueued = false;
                synchronized (ArtworkLoader.this) {
                    if (activeBinding == this) {
                        canceledAttempt = true;
                        HttpURLConnection connection = active;
                        if (connection != null) connection.disconnect();
                    }
                }
                return true;
            }
            // enqueued keeps the Binding to one queue entry across many frames.
            if (!enqueued) {
                try {
                    prioritizeVisible(); enqueued = true; worker.execute(this);
                } catch (RejectedExecutionException error) {
                    enqueued = false;
                }
            }
            return true;
        }

        @Override public void run() {
            // The checks run again because state may have changed while queued; a cache entry
            // filled by another binding is served directly, and keys still cooling down after a
            // failure are skipped.
            if (!usable()) { enqueued = false; return; }
            // Reset so that a cancel from an earlier attempt does not block this one.
            canceledAttempt = false;
            Bitmap cached = cache.get(key);
            if (cached != null) { finish(cached, false); return; }
            if (failures.cooling(key, SystemClock.elapsedRealtime())) {
                finish(null, false); return;
            }
            ArtworkEngine.run(this);
        }

        void finish(Bitmap result, boolean recordFailure) {
            synchronized (ArtworkLoader.this) {
                // A result is cached only while the binding is current and not cancelled; a null
                // result records a failure only when recordFailure is set.
                if (usable() && !canceledAttempt) {
                    if (result != null) cache.put(key, result);
                    else if (recordFailure)
                        failures.record(key, SystemClock.elapsedRealtime());
                }
            }
            // Prefetch bindings have no view, so they only fill the cache and then free their
            // slot.
            if (anchor == null) { remove(); return; }
            ui.post(() -> {
                ImageView view = image.get();
                if (view == null || !ArtworkBinding.current(this, view.getTag(), ticket,
                        generation, true) || paused) {
                    remove(); return;
                }
                // Off screen or cancelled: clearing enqueued and invalidating lets the next
                // pre-draw try again.
                if (!visible || canceledAttempt) { enqueued = false; view.invalidate(); return; }
                if (result != null) {
                    if (posterFallback) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageBitmap(result); SharpStyle.image(view);
                }
                if (result != null) { remove(); return; }
                // On failure, a recorded fallback URL replaces this binding; otherwise one retry
                // is posted, and a second failure ends the binding.
                String fallback = fallbackUrl;
                if (fallback != null) { bind(view, fallback, ArtworkBinding.Role.WIDE); return; }
                if (!retried) {
                    retried = true;
                    ui.postDelayed(new ArtworkRetry(this),
                            quickRetry ? 3_000L : 31_000L);
                } else remove();
            });
        }
    }
}
