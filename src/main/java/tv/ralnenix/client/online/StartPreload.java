/*
 * A Runnable holding a preload request, so begin can run VideoPreload041.start later on the main
 * looper.
 */
package tv.ralnenix.client.online;

import java.util.List;

class StartPreload implements Runnable {
    final Object owner;
    final String key;
    final List candidates;
    StartPreload(Object owner, String key, List candidates) {
        this.owner = owner;
        this.key = key;
        this.candidates = candidates;
    }
    public void run() { VideoPreload041.start(owner, key, candidates); }
}
