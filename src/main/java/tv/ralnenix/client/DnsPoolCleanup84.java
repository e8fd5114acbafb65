/*
 * Runs OkHttp's ConnectionPool.evictAll off the caller's thread on one shared worker, so eviction
 * requests queue and run one at a time in the order they were submitted.
 */
package tv.ralnenix.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.ConnectionPool;

/** Evicts pooled connections on a single background daemon thread. */
final class DnsPoolCleanup84 {
    /**
     * Holder class: the executor is created on the first call to evict, and its daemon thread does
     * not keep the JVM running.
     */
    private static final class Worker {
        static final ExecutorService EXECUTOR =
                Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "Ralnenix-DNS-cleanup");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    static void evict(final ConnectionPool pool) {
        Worker.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // evictAll closes and removes the pool's idle connections.
                pool.evictAll();
            }
        });
    }
}
