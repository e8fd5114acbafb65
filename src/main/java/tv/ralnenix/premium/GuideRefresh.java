/*
 * Refreshes a TV programme guide kept in a JSON configuration. It downloads the feeds that are due
 * in parallel, merges their rows, and saves the result in the cache directory. refresh works on a
 * copy of the config and asks GuideRefreshRules which feeds are due. It records an attempt time in
 * shared preferences so that calls within RETRY of the last attempt return null, then submits one
 * download per feed to a shared pool. Results are merged as they complete, within a 90-second
 * budget, and each feed that merges is stamped and pushed to the page through publish. Downloading
 * and conversion are reached reflectively through nativeCall.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuideRefresh {
    /**
     * Pairs a feed with the rows its download returned, so the completion loop knows which feed to
     * stamp.
     */
    static final class Result {
        final JSONObject feed, rows;
        Result(JSONObject feed, JSONObject rows) { this.feed = feed; this.rows = rows; }
    }
    /**
     * Three threads and a queue of 12, so at most 15 tasks can be outstanding; with AbortPolicy a
     * further submit throws RejectedExecutionException out of refresh. Idle threads, core ones
     * included, end after 20 seconds.
     */
    private static final ThreadPoolExecutor feeds = new ThreadPoolExecutor(
            3, 3, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(12), new ThreadPoolExecutor.AbortPolicy());
    static { feeds.allowCoreThreadTimeOut(true); }
    /**
     * Invokes a static method of UkGuide by name and exact parameter types, and rethrows the
     * target's own Exception so callers see the real failure; an Error cause leaves the wrapper
     * thrown.
     */
    static Object nativeCall(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("tv.ralnenix.client.UkGuide").getDeclaredMethod(name, types);
        m.setAccessible(true);
        try { return m.invoke(null, args); }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
    }
    /**
     * Acts only when the context's class name is exactly UkLivePage, so subclasses are ignored. It
     * converts the configuration with fromJson and passes the result to publishGuide, looked up by
     * the converted object's runtime class; every failure is swallowed so a refresh carries on.
     */
    static void publish(Context context, JSONObject configuration) {
        try {
            if (!context.getClass().getName().equals("tv.ralnenix.client.UkLivePage")) return;
            Object published = nativeCall("fromJson", new Class<?>[]{JSONObject.class}, configuration);
            Method method = context.getClass().getDeclaredMethod("publishGuide", published.getClass());
            method.setAccessible(true); method.invoke(context, published);
        } catch (Exception ignored) {}
    }
    public static JSONObject refresh(Context context, JSONObject config, boolean force)
            throws Exception {
        long now = System.currentTimeMillis();
        final SharedPreferences attempts = context.getSharedPreferences("premium-uk-guide",
                Context.MODE_PRIVATE);
        long previous = attempts.getLong("attempt", 0);
        // Throttles attempts. For example, previous 1,000,000 and now 1,030,000 gives 30,000 <
        // 60,000, so null. A stored time later than now is ignored, so a clock moved back cannot
        // block refreshes.
        if (previous > 0 && now >= previous
                && now - previous < GuideRefreshRules.RETRY) return null;
        // The toString round trip gives a deep copy, so the caller's config is untouched if
        // refresh fails; a missing "programmes" or "feeds" throws JSONException.
        JSONObject target = new JSONObject(config.toString()),
                programmes = target.getJSONObject("programmes");
        JSONObject fetchedMap = target.optJSONObject("feed_fetched_ms");
        if (fetchedMap == null) { fetchedMap = new JSONObject();
            target.put("feed_fetched_ms", fetchedMap); }
        JSONArray list = target.getJSONArray("feeds");
        java.util.List<JSONObject> due = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject feed = list.getJSONObject(i);
            if (GuideRefreshRules.due(feed, programmes, fetchedMap, now, force)) due.add(feed);
        }
        // When nothing is due, no attempt is recorded.
        if (due.isEmpty()) return null;
        // Rechecks under the class lock so that two callers who both passed the first check do not
        // both download; apply updates the in-memory preferences at once, so the second caller
        // sees the stamp.
        synchronized (GuideRefresh.class) {
            previous = attempts.getLong("attempt", 0);
            if (previous > 0 && now >= previous
                    && now - previous < GuideRefreshRules.RETRY) return null;
            attempts.edit().putLong("attempt", now).apply();
        }
        ExecutorCompletionService<Result> completed = new ExecutorCompletionService<>(feeds);
        java.util.ArrayList<Future<Result>> running = new java.util.ArrayList<>();
        int merged = 0;
        try {
            for (final JSONObject feed : due) running.add(completed.submit(new Callable<Result>() {
                @Override public Result call() throws Exception {
                    JSONObject rows = (JSONObject) nativeCall("download",
                            new Class<?>[]{JSONObject.class, long.class}, feed, now);
                    return new Result(feed, rows);
                }
            }));
            // A single 90-second budget covers all feeds; the loop takes at most one completed
            // future per task and stops early on the deadline or a poll timeout.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            for (int processed = running.size(); processed > 0; processed--) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException("Guide cancelled");
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                Future<Result> ready = completed.poll(remaining, TimeUnit.NANOSECONDS);
                if (ready == null) break;
                // A failed download or merge for one feed is swallowed so the other feeds still
                // merge.
                try {
                    Result value = ready.get();
                    int count = GuideRefreshRules.merge(value.feed, value.rows, programmes, now);
                    if (count > 0) {
                        merged += count;
                        // The fetch stamp is written only when at least one channel merged, so a
                        // feed that yielded nothing stays due.
                        fetchedMap.put(GuideRefreshRules.key(value.feed), now);
                        target.put("fetched_epoch_ms", now);
                        publish(context, target);
                    }
                } catch (Exception ignored) {}
            }
        } finally {
            // Interrupts downloads still running, and purge drops cancelled tasks from the queue
            // so they stop taking its slots.
            for (Future<Result> future : running) if (!future.isDone()) future.cancel(true);
            feeds.purge();
        }
        // With no merges, the cache file is left as it was.
        if (merged == 0) throw new IOException("Guide update unavailable; saved listings retained");
        // Writes to a temp file, syncs it, then renames it over the cache so a half-written cache
        // never replaces the old one; if the rename or write fails, the temp file is deleted and
        // the updated target is still returned.
        File temp = new File(context.getCacheDir(), "uk-guide.tmp"),
                cache = new File(context.getCacheDir(), "premium-uk-guide.json");
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try { out.write(target.toString().getBytes("UTF-8")); out.getFD().sync(); }
            finally { out.close(); }
            if (!temp.renameTo(cache)) temp.delete();
        } catch (IOException ignored) { temp.delete(); }
        return target;
    }
}
