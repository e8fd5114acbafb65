/*
 * Picks the first playable stream variant of a channel, scanning from a given index. A variant
 * qualifies when its url is http or https, its mode is not web_embed, its audit status is neither
 * identity_mismatch nor expired_link, and its expiry in seconds is later than now.
 */
package tv.ralnenix.client;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UkPlaybackPolicy {
    public static int next(JSONObject channel, int current, long now) {
        JSONArray variants = channel.optJSONArray("variants"); if (variants == null) return -1;
        // A negative current is treated as 0; the method returns -1 when variants are missing or
        // none qualify.
        for (int index = Math.max(0, current); index < variants.length(); index++) {
            JSONObject variant = variants.optJSONObject(index); if (variant == null) continue;
            String url = variant.optString("url"), mode = variant.optString("playback_mode");
            JSONObject audit = variant.optJSONObject("audit"); String status = audit == null ? "" : audit.optString("status");
            long expiresAt = variant.optLong("url_expires_at");
            boolean valid = (url.startsWith("https://") || url.startsWith("http://")) && !mode.equals("web_embed") && !status.equals("identity_mismatch") && !status.equals("expired_link") && (expiresAt <= 0L || expiresAt > now / 1000L);
            if (valid) return index;
        }
        return -1;
    }
}
