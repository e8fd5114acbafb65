/*
 * Builds the key that groups duplicate titles, and judges the library stale when it is unstamped,
 * stamped in the future, or stamped 15 minutes ago or more.
 */
package tv.ralnenix.client.premium;

public final class HomePolicy {
    public static String identity(String title, String id, boolean series) {
        String stripped = PremiumPolicy.normalize((title == null ? "" : title.trim())
                .replaceFirst("(?i)^(?:(?:4K[- ]TOP|UK|US|GB|EN|NF|TOP|4K|FHD|HD|SD|HEVC|H265|H264|1080P|720P|2160P)\\s*[:|\\-]\\s*)+", "")
                .replaceAll("(?i)(?:\\s*[\\[(](?:4K|FHD|HD|SD|HEVC|H265|H264|UK|US|GB|EN)[\\])])+$", ""));
        // Example: "UK: Film (HD)" is stripped to "Film" before normalizing; an empty result falls
        // back to the id.
        return (series ? "series:" : "film:") + (stripped.isEmpty() ? "id:" + id : stripped);
    }

    public static boolean stale(long now, long last) {
        return last <= 0 || now < last || now - last >= 15 * 60_000L;
    }
}
