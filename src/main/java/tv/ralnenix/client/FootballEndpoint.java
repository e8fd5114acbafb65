/*
 * Supplies the fixed scores endpoint. configured() reports whether the constants are non-empty and
 * pass FootballFeed's checks. feed() builds a FootballFeed limited to that single host, or throws
 * IllegalStateException.
 */
package tv.ralnenix.client;

import java.util.Collections;

final class FootballEndpoint {
    static final String URL = "https://scores.service.example/v1/football";
    static final String HOST = "scores.service.example";

    static boolean configured() {
        if(URL.isEmpty()||HOST.isEmpty()) return false;
        try { new FootballFeed(URL, Collections.singleton(HOST)); return true; }
        catch (IllegalArgumentException ignored) { return false; }
    }

    static FootballController.Feed feed() {
        if(!configured()) throw new IllegalStateException("Football endpoint not configured");
        return new FootballFeed(URL, Collections.singleton(HOST));
    }

    private FootballEndpoint() {}
}
