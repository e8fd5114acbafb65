/*
 * Defers a stream launch by 3250 ms and then hands this object back to
 * MainActivity.retryLaunch155. Each object is filled by one of two factories: provider sets
 * channel, identity and position, while direct sets uri and title. The sequence, provider and
 * ticket are copied when the object is built, not when it runs.
 */
package tv.ralnenix.client;

import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Retries a stream launch once the previous playback has had time to finish. */
public final class Launch155 implements Runnable {
    public String uri, title;
    public int sequence;
    public Playlist.Channel channel;
    public ViewingProgress.Item identity;
    public long position;
    public Xtream.Connection provider;
    public long ticket;
    /**
     * A weak reference lets the pending callback outlive the activity without keeping it alive; if
     * the activity is gone, run does nothing.
     */
    private WeakReference<MainActivity> main;
    private Launch155(MainActivity a) {main = new WeakReference<MainActivity>(a); sequence = a.launchSequence155(); provider = Session.provider; ticket = Session.playingTicket;}
    /**
     * The fields of the other launch mode stay null or zero.
     */
    public static void provider(MainActivity a, Playlist.Channel c, ViewingProgress.Item i, long p) {Launch155 l = new Launch155(a); l.channel = c; l.identity = i; l.position = p; l.post(a);}
    public static void direct(MainActivity a, String u, String t) {Launch155 l = new Launch155(a); l.uri = u; l.title = t; l.post(a);}
    /**
     * The delay runs on the decor view's handler, so it is tied to that window's looper.
     */
    private void post(MainActivity a) {PlaybackTrace154.record(a, "launch-wait-pending"); a.getWindow().getDecorView().postDelayed(this, 3250); Toast.makeText(a, "Finishing previous playback…", Toast.LENGTH_SHORT).show();}
    @Override public void run() {MainActivity a = main.get(); if (a != null) a.retryLaunch155(this);}
}
