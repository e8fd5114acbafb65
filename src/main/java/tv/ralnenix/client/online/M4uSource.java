/*
 * Finds a movie's watch page on a fixed streaming site. append turns the item's title into a
 * search slug and fetches the search page with size, type and interrupt limits. It then hands the
 * HTML to match, which returns a url/label/type object for the first result card whose title and
 * year equal the item's. allowed separately accepts only links of the page form that match
 * produces.
 */
package tv.ralnenix.client.online;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class M4uSource {
    private static final String ORIGIN = "https" + "://" + "m4uhdfree.net/";

    /**
     * Group 1 is the relative page name, group 2 the title attribute and group 3 the anchor's
     * inner HTML; the href must come before the title inside the tag.
     */
    private static final Pattern CARD = Pattern.compile("<a\\s+[^>]*href=[\"']"
            + "(?:https://m4uhdfree\\.net/)?(watch-movie-[a-zA-Z0-9-]+\\.html)[\"'][^>]*"
            + "title=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern YEAR = Pattern.compile("\\s*\\((\\d{4})\\)\\s*$");

    private static String plain(String s) {
        return s.replace("&amp;", "&").replace("&#039;", "'")
                .replace("&#39;", "'").replace("&quot;", "\"")
                .replace("&nbsp;", " ").trim();
    }

    /**
     * Used to compare titles: after entity decoding, accents are split off and dropped, then case
     * and every non-alphanumeric character are removed, so "Amélie!" becomes "amelie".
     */
    private static String normalize(String s) {
        return Normalizer.normalize(plain(s), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "");
    }

    public static JSONObject match(String html, JSONObject item) throws Exception {
        String title = plain(item.optString("title"));
        // A release date of four or more characters wins, so "1995-12-15" yields "1995"; otherwise
        // the year field is used, and a year at the end of the title fills in only when both are
        // empty.
        String year = item.optString("release_date")
                .length() >= 4 ? item.optString("release_date").substring(0, 4) : item.optString("year");
        Matcher yearMatcher = YEAR.matcher(title);
        if (yearMatcher.find()) {
            if (year.isEmpty()) year = yearMatcher.group(1);
            title = title.substring(0, yearMatcher.start());
        }
        // With no four-digit year, or a title with no letter or digit left, nothing can be
        // compared, so no card is scanned.
        if (!year.matches("[0-9]{4}") || normalize(title).isEmpty()) return null;
        Matcher m = CARD.matcher(html);
        while (m.find()) {
            if (Thread.currentThread().isInterrupted()) return null;
            String card = plain(m.group(2));
            Matcher y = YEAR.matcher(card);
            // A card counts only if its title ends in the same year and the text before that year
            // normalizes to the same string as the item's title, e.g. "Heat (1995)" matches an
            // item titled "Heat" from 1995.
            if (y.find() && year.equals(y.group(1))
                    && normalize(title).equals(normalize(card.substring(0, y.start())))) {
                Matcher quality = Pattern.compile(
                        "badge-quality[^>]*>\\s*(HD|SD|CAM|TS|HDCAM|HDTS)\\s*<",
                        Pattern.CASE_INSENSITIVE).matcher(m.group(3));
                String label = "M4uHD" + (quality.find()
                        ? " · " + quality.group(1).toUpperCase(Locale.ROOT)
                        + " (site label)" : "");
                return new JSONObject().put("url", ORIGIN + m.group(1))
                        .put("label", label).put("type", "embed");
            }
        }
        return null;
    }

    public static boolean allowed(String link) {
        try {
            URL u = new URL(link);
            // Rejects user info, a port other than the default or 443, any query or fragment, and
            // malformed input, which throws and returns false.
            return "https".equals(u.getProtocol()) && "m4uhdfree.net".equals(u.getHost())
                    && u.getUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && u.getQuery() == null && u.getRef() == null
                    && u.getPath().matches("/watch-movie-[a-zA-Z0-9-]+\\.html");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void append(List<JSONObject> candidates, JSONObject tmdb,
                              String mediaType) {
        // Only movies are looked up, and an interrupted thread skips the request.
        if (!"movie".equals(mediaType) || Thread.currentThread().isInterrupted()) return;
        HttpURLConnection c = null;
        try {
            String title = java.text.Normalizer.normalize(
                    plain(tmdb.optString("title")),
                    java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
            // Builds the search slug: for "Mission: Impossible (1996)" the year is dropped and
            // each run of other characters becomes one dash, giving "mission-impossible".
            String query = YEAR.matcher(title).replaceFirst("")
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                    .replaceAll("^-|-$", "");
            if (query.isEmpty()) return;
            c = (HttpURLConnection) new URL(ORIGIN + "search/" + query + ".html")
                    .openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(7000);
            // Redirects are not followed, so a 3xx answer fails the 200 check below and nothing is
            // added.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) "
                    + "AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "text/html");
            if (c.getResponseCode() != 200
                    || c.getContentType() == null
                    || !c.getContentType().toLowerCase(Locale.ROOT).contains("text/html"))
                return;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] p = new byte[8192];
                int n;
                while ((n = in.read(p)) != -1) {
                    // A body over 1,500,000 bytes is abandoned rather than truncated, as is one
                    // still being read when the thread is interrupted.
                    if (Thread.currentThread().isInterrupted() || b.size() + n > 1_500_000)
                        return;
                    b.write(p, 0, n);
                }
            }
            JSONObject source = match(new String(b.toByteArray(), "UTF-8"), tmdb);
            if (source == null) return;
            String url = source.optString("url");
            // A source whose url equals an existing candidate's is dropped; any exception in the
            // lookup also leaves the list unchanged.
            for (Object old : candidates)
                if (old instanceof JSONObject
                        && url.equals(((JSONObject) old).optString("url"))) return;
            candidates.add(source);
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
