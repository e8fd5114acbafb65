/*
 * Asks the Hybrid198 "guide" endpoint for a provider live channel's schedule and returns it as an
 * Epg.Schedule only when it is current; every failure returns null.
 */
package tv.ralnenix.client;

import java.net.URI;

import org.json.JSONObject;

public final class GuideInfo210 {
    static Epg.Schedule fetch(Xtream.Connection c, Playlist.Channel channel) {
        try {
            // The channel URL must share the connection scope's origin path before any request is
            // sent.
            if (c == null || c.hybrid198 == null || channel == null || !channel.providerLive || c.scope == null) return null;
            if (!c.scope.sameOriginPath(channel.url)) return null;
            CatchupPolicy209.Source source = new CatchupPolicy209.Source(channel.url);
            Hybrid198.check(c);
            JSONObject envelope = new JSONObject();
            envelope.put("session", c.hybrid198.token);
            envelope.put("supplierId", source.id);
            envelope.put("providerHost", new URI(channel.url).getHost());
            JSONObject response = Hybrid198.post("guide", envelope);
            if (!"current".equals(response.optString("status", ""))) return null;
            long now = System.currentTimeMillis();
            long pathNow = response.optLong("serverTime", 0L) * 1000L;
            // serverTime is in seconds and must be within two minutes of the local clock; a
            // missing value becomes 0 and is rejected.
            if (Math.abs(pathNow - now) > 120_000L) return null;
            Epg.Schedule result = Epg.parse(response.toString().getBytes("UTF-8"), "UTC", now);
            return result == null || result.current(now) == null ? null : result;
        } catch (Exception ignored) { return null; }
    }
}
