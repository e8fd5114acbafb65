/*
 * Filters addresses taken from the web view: publicHttps is the base check, mediaCandidate adds ad
 * filters on top of it, and media also needs a .m3u8, .mp4 or .mpd path. referrer, origin and
 * sameHost return empty or false for anything publicHttps rejects. Every method treats a parse
 * error as rejection.
 */
package tv.ralnenix.client.online;

import java.net.URI;
import java.util.Locale;

/** URL checks for media and pages discovered through the web view. */
public final class NativePolicy {

    public static boolean publicHttps(String raw) {
        try {
            URI uri = new URI(raw); String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || host.indexOf('.') < 0
                    || host.indexOf(':') >= 0) return false;
            String lower = host.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".local") || lower.endsWith(".localhost") || lower.matches("[0-9.]+")) return false;
            return raw.length() < 8192 && !raw.contains("\n") && !raw.contains("\r");
        } catch (Exception ignored) { return false; }
    }

    /**
     * Rejects hosts containing doubleclick or starting with ads., and paths containing /ads/ or
     * /preroll/.
     */
    public static boolean mediaCandidate(String raw) {
        if (!publicHttps(raw)) return false;
        try {
            URI uri = new URI(raw); String host = uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            return !host.contains("doubleclick") && !host.startsWith("ads.")
                    && !path.contains("/ads/") && !path.contains("/preroll/");
        } catch (Exception ignored) { return false; }
    }

    public static boolean media(String raw) {
        if (!mediaCandidate(raw)) return false;
        try {
            String path = new URI(raw).getPath().toLowerCase(Locale.ROOT);
            return path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".mpd");
        } catch (Exception ignored) { return false; }
    }

    /** Referrers retain only their origin and path; query and fragment are dropped. */
    public static String referrer(String raw) {
        if (!publicHttps(raw)) return "";
        try {
            URI uri = new URI(raw);
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
        } catch (Exception ignored) { return ""; }
    }

    public static String origin(String raw) {
        if (!publicHttps(raw)) return "";
        try { URI u=new URI(raw); return new URI(u.getScheme(), null, u.getHost(), u.getPort(), null, null, null).toString(); }
        catch(Exception ignored){ return ""; }
    }

    /**
     * Hosts are compared ignoring case, and both addresses must pass publicHttps.
     */
    public static boolean sameHost(String first, String second) {
        try { return publicHttps(first) && publicHttps(second) &&
                new URI(first).getHost().equalsIgnoreCase(new URI(second).getHost());
        } catch(Exception ignored){ return false; }
    }
}
