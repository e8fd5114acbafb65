/*
 * Classifies channel JSON objects by their verification proof, then filters and counts them for
 * listings. validProof is the common gate used by checked, badge and verificationText. It requires
 * a check time that is not in the future and a source_url matching a variant that is neither
 * flagged nor expired. checked additionally demands verified status, decoded frame and audio,
 * confirmed identity and non-empty evidence. filter and counts apply checked only when unverified
 * channels are excluded.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UkLiveIndex {
    /**
     * Decomposes accents and strips combining marks before lowercasing, so "Café" and "cafe"
     * compare equal.
     */
    private static String normalized(String value) { return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(java.util.Locale.ROOT); }

    public static boolean checked(JSONObject channel) { return checkedAt(channel, System.currentTimeMillis()); }
    static boolean checkedAt(JSONObject channel, long now) {
        JSONObject proof = validProof(channel, now);
        return proof != null && proof.optString("status").equals("verified") && proof.optBoolean("decoded_frame") && proof.optBoolean("decoded_audio") && proof.optBoolean("identity_confirmed") && !proof.optString("identity_evidence").trim().isEmpty();
    }
    private static JSONObject validProof(JSONObject channel, long now) {
        JSONObject proof = channel.optJSONObject("verification");
        // A missing, zero or future check time invalidates the proof.
        if (proof == null || proof.optLong("checked_epoch_ms") <= 0L || proof.optLong("checked_epoch_ms") > now) return null;
        String sourceUrl = proof.optString("source_url"); if (sourceUrl.isEmpty()) return null;
        JSONArray variants = channel.optJSONArray("variants"); if (variants == null) return null;
        for (int index = 0; index < variants.length(); index++) {
            // Only the first variant whose url equals source_url is judged; if it fails, later
            // variants are not consulted.
            JSONObject variant = variants.optJSONObject(index); if (variant == null || !sourceUrl.equals(variant.optString("url"))) continue;
            JSONObject audit = variant.optJSONObject("audit"); String status = audit == null ? "" : audit.optString("status");
            if (status.equals("identity_mismatch") || status.equals("expired_link")) return null;
            long expiresAt = variant.optLong("url_expires_at");
            // url_expires_at is in seconds and now is in milliseconds. With now 1,700,000,000,500
            // the cutoff is 1,700,000,000, and an expiry equal to that counts as expired. Zero or
            // a missing value means no expiry.
            if (expiresAt > 0L && expiresAt <= now / 1000L) return null;
            return proof;
        }
        return null;
    }
    /**
     * Three tiers: fully verified, media_checked with frame and audio decoded, or unverified.
     */
    public static String badge(JSONObject channel) {
        if (checked(channel)) return "Sample verified";
        JSONObject proof = validProof(channel, System.currentTimeMillis());
        return proof != null && proof.optString("status").equals("media_checked") && proof.optBoolean("decoded_frame") && proof.optBoolean("decoded_audio") ? "Media checked" : "Unverified";
    }
    public static String verificationText(JSONObject channel) {
        JSONObject proof = validProof(channel, System.currentTimeMillis());
        if (proof == null) return "Channel identity and playable picture/audio have not been verified.";
        // Uses the UK locale with the device's time zone.
        String checked = new java.text.SimpleDateFormat("d MMM HH:mm", java.util.Locale.UK).format(new java.util.Date(proof.optLong("checked_epoch_ms")));
        return (checked(channel) ? "Picture, audio and channel identity checked " : "Channel identity not confirmed; media sampled ") + checked + ". Phone/Firestick playback has not been tested.";
    }
    public static ArrayList<JSONObject> filter(List<JSONObject> channels, String category, String query, boolean includeUnverified) {
        // An empty query matches every name, because contains("") is true.
        ArrayList<JSONObject> results = new ArrayList<JSONObject>(); String needle = normalized(query.trim());
        for (JSONObject channel : channels) {
            if (!includeUnverified && !checked(channel)) continue;
            // "All channels" disables the category test, and a missing category counts as "Other".
            if (!category.equals("All channels") && !category.equals(channel.optString("category", "Other"))) continue;
            if (normalized(channel.optString("name")).contains(needle)) results.add(channel);
        }
        return results;
    }
    public static LinkedHashMap<String, Integer> counts(List<JSONObject> channels, boolean includeUnverified) {
        // Every category seen gets an entry, even if all its channels are excluded, so it shows as
        // 0. Order is "All channels" first, then the order in which categories are first seen.
        LinkedHashMap<String, Integer> values = new LinkedHashMap<String, Integer>(); values.put("All channels", 0);
        for (JSONObject channel : channels) {
            String category = channel.optString("category", "Other"); if (!values.containsKey(category)) values.put(category, 0);
            if (!includeUnverified && !checked(channel)) continue;
            values.put(category, values.get(category) + 1); values.put("All channels", values.get("All channels") + 1);
        }
        return values;
    }
}
