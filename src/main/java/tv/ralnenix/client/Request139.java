/*
 * Supervises a running request from the main thread. watch schedules a tick each second that
 * passes the captured generation and start time to MainActivity.tickRequest139, and ticking stops
 * once it returns false or the activity is gone. As a click listener, it asks the activity to
 * recover with a cancellation message.
 */
package tv.ralnenix.client;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

/** Ticks the activity once a second while a request runs; a click cancels the request. */
public final class Request139 implements Runnable, View.OnClickListener {
    /**
     * A weak reference, so a pending tick does not keep the activity reachable.
     */
    private WeakReference<MainActivity> host;
    private int generation;
    private long started;
    private Handler handler;

    public Request139(MainActivity activity) {
        host = new WeakReference<MainActivity>(activity);
        // The generation is captured once and handed to every tick.
        generation = activity.requestGeneration139();
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the elapsed time.
        started = SystemClock.elapsedRealtime();
        // The handler is on the main looper, so ticks run on the UI thread whichever thread built
        // this.
        handler = new Handler(Looper.getMainLooper());
    }

    public static void watch(MainActivity activity) {
        Request139 supervisor = new Request139(activity);
        // The first tick comes one second after watch; the supervisor is not returned, so only its
        // scheduled ticks keep it going.
        supervisor.handler.postDelayed(supervisor, 1_000L);
    }

    public void onClick(View ignored) {
        MainActivity activity = host.get();
        if (activity != null) activity.recoverRequest139("Request cancelled. Your saved account and existing library are unchanged.");
    }

    public void run() {
        MainActivity activity = host.get();
        if (activity != null && activity.tickRequest139(generation, started)) {
            handler.postDelayed(this, 1_000L);
        }
    }
}
