/*
 * Checks player URLs against a fixed list of https hosts, asking M4uSource.allowed first in both
 * checks. allowed is the stricter opening test and also demands an embed path, while navigation
 * accepts any path on the same hosts. A URL that cannot be parsed yields false.
 */
package tv.ralnenix.client.online;

import java.net.URL;

public final class WebSources {
    public static boolean allowed(String target) {
        if (M4uSource.allowed(target)) {
            return true;
        }
        try {
            URL parsed = new URL(target);
            String host = parsed.getHost();
            // Needs https, no user info and the default port, with exact host matches, so a
            // subdomain or port 8443 fails while an explicit :443 passes.
            if (parsed.getProtocol().equals("https")
                    && parsed.getUserInfo() == null
                    && (parsed.getPort() == -1 || parsed.getPort() == 443)
                    && (host.equals("text-script.vidfix.cc")
                    || host.equals("vidsrc.to")
                    || host.equals("vaplayer.ru")
                    || host.equals("www.2embed.cc")
                    || host.equals("2embed.cc"))) {
                // The path must begin with /embed/ or /embedtv/, so a bare /embed without the
                // slash is rejected.
                return parsed.getPath().startsWith("/embed/")
                        || parsed.getPath().startsWith("/embedtv/");
            }
        } catch (Exception ignored) { }
        return false;
    }

    public static boolean navigation(String target) {
        if (M4uSource.allowed(target)) {
            return true;
        }
        try {
            URL parsed = new URL(target);
            String host = parsed.getHost();
            // Same scheme, port, user-info and host rules as allowed, with no path rule.
            return parsed.getProtocol().equals("https")
                    && parsed.getUserInfo() == null
                    && (parsed.getPort() == -1 || parsed.getPort() == 443)
                    && (host.equals("text-script.vidfix.cc")
                    || host.equals("vidsrc.to")
                    || host.equals("vaplayer.ru")
                    || host.equals("www.2embed.cc")
                    || host.equals("2embed.cc"));
        } catch (Exception ignored) {
            return false;
        }
    }

}
