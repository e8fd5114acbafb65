/*
 * Finds one live channel entry in a row collection on a cached worker thread, and reports it to
 * callbacks on the main thread. request either answers from the last finished search, queues the
 * callback behind a search already running for the same rows, or cancels that search and starts a
 * new one. The worker first searches the categories whose keys look like regional sport or racing
 * groups, then the whole list. finish is reached both from the worker's posted result and from a
 * timer shortly after the deadline. All state is static and guarded by the class lock, and each
 * search owns a generation ticket.
 */
package tv.ralnenix.premium;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Resolves the Sky Sports F1 channel off the UI thread, giving up after a fixed deadline. */
final class F1ChannelLookup {
    /**
     * Receives the matching entry or null, plus whether the deadline had passed when the answer
     * arrived.
     */
    interface Result { void ready(Object channel, boolean timedOut); }

    static final Handler UI = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORK = Executors.newCachedThreadPool();
    /**
     * Weak references let the row collection and the found entry be collected; once cleared, the
     * cache test fails and a fresh search runs.
     */
    private static WeakReference<Object> catalogue = new WeakReference<>(null);
    private static WeakReference<Object> cached = new WeakReference<>(null);
    private static boolean complete;
    private static int generation;
    private static Future<?> task;
    private static final ArrayList<Result> waiting = new ArrayList<>();

    static void request(final Object rows, final Result callback) {
        synchronized (F1ChannelLookup.class) {
            if (rows != null && catalogue.get() == rows && complete && cached.get() != null) {
                final Object found = cached.get();
                // A cache hit is still posted rather than called directly, so callers always
                // receive answers on the main thread after request returns.
                UI.post(new Runnable() { public void run() { callback.ready(found, false); } });
                return;
            }
            // Same rows with a search still running: the callback just joins the queue and is
            // answered by that search's finish.
            if (catalogue.get() == rows && !complete && task != null) {
                waiting.add(callback);
                return;
            }
            // Any other case replaces the search; cancel(true) interrupts the old worker, and its
            // queued callbacks are dropped unanswered.
            if (task != null) task.cancel(true);
            waiting.clear();
            catalogue = new WeakReference<>(rows);
            cached = new WeakReference<>(null);
            complete = false;
            waiting.add(callback);
            // The ticket lets finish ignore results from searches that were superseded by a later
            // request.
            final int ticket = ++generation;
            final long deadline = SystemClock.elapsedRealtime() + 6000;
            task = WORK.submit(new Runnable() { public void run() {
                Object answer = null;
                try {
                    if (rows instanceof List<?>) {
                        List<?> list = (List<?>) rows;
                        try {
                            Object counts = InlineF1Player.call(rows, "counts");
                            if (counts instanceof Map<?, ?>) for (Object key : ((Map<?, ?>) counts).keySet()) {
                                String s = String.valueOf(key).toLowerCase(Locale.ROOT);
                                // A key must name a region (uk, ireland, gb) and a sport (sport,
                                // formula, f1); "UK Sports" passes, "UK Movies" does not.
                                if (!((s.contains("uk") || s.contains("ireland") || s.contains("gb")) && (s.contains("sport") || s.contains("formula") || s.contains("f1")))) continue;
                                Object categorized = InlineF1Player.call(rows, "category", key);
                                if (categorized instanceof List<?>) answer = find((List<?>) categorized, deadline);
                                if (answer != null) break;
                            }
                        } catch (Exception ignored) {}
                        // If no category produced a match, or the category step threw, the full
                        // list is scanned against the same deadline.
                        if (answer == null) answer = find(list, deadline);
                    }
                } catch (Exception ignored) {}
                final Object finalAnswer = answer;
                UI.post(new Runnable() { public void run() {
                    finish(ticket, finalAnswer, SystemClock.elapsedRealtime() >= deadline);
                }});
            }});
            // This backstop fires 500 ms after the deadline, so a hung worker still answers
            // everyone with null and timedOut true.
            UI.postDelayed(new Runnable() { public void run() { finish(ticket, null, true); } }, 6500);
        }
    }

    static Object find(List<?> list, long deadline) throws Exception {
        for (Object live : list) {
            // Checking each item lets cancel(true) and the 6-second deadline stop long scans
            // early, returning null.
            if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() >= deadline) return null;
            if (!"skysportsf1".equals(LiveLogoRules.key(String.valueOf(StudioShell.f(live, "name"))))) continue;
            Object url = StudioShell.f(live, "url");
            // The name must normalise exactly to the wanted key, and the url must be a String
            // longer than 5 characters.
            if (url instanceof String && ((String) url).length() > 5) return live;
        }
        return null;
    }

    static void finish(int ticket, Object answer, boolean late) {
        ArrayList<Result> calls;
        synchronized (F1ChannelLookup.class) {
            // Only the first finish of the current ticket counts; the backstop arriving after a
            // real answer is ignored here.
            if (ticket != generation || complete) return;
            complete = true;
            cached = new WeakReference<>(answer);
            if (task != null) task.cancel(true);
            task = null;
            // Callbacks are copied and run outside the lock, so a callback that calls request
            // again cannot deadlock.
            calls = new ArrayList<>(waiting);
            waiting.clear();
            // Never keep a timed-out empty answer for that catalogue, so a later request searches again.
            if (late && answer == null) catalogue.clear();
        }
        for (Result c : calls) c.ready(answer, late);
    }
}
