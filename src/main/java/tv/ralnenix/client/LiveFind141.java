/*
 * Runnable wrapper that, when run, calls findChannel141 on the MainActivity it was built with.
 */
package tv.ralnenix.client;

public final class LiveFind141 implements Runnable {
    private MainActivity host;
    public LiveFind141(MainActivity host) { this.host = host; }
    @Override
    public void run() { host.findChannel141(); }
}
