/*
 * Builds movie and series catalogues and per-title details from provider JSON, dropping rows with
 * missing, non-numeric or repeated identifiers and counting each dropped row in a skipped tally.
 * load fetches category and title rows through the connection, while parse reads the same rows
 * from stored bytes; both fill an id-to-name map through categories before titles streams rows
 * into a CatalogueStore, which is committed and handed to a Catalogue or closed on failure.
 * details checks a small process-wide cache tied to one connection and a five-minute epoch before
 * fetching and parsing a title's info, whose seasons and episodes are sorted numerically. Provider
 * text is stripped of control and format characters and capped in length.
 */
package tv.ralnenix.client;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OnDemand {
    /**
     * MAX_TITLES caps the title rows read in parse; MAX_EPISODES caps the episode entries counted
     * across all seasons in parseDetails.
     */
    static final int MAX_TITLES = 250_000;
    static final int MAX_EPISODES = 5_000;

    static final class Category {
        final String id, name;
        Category(String id, String name) { this.id = id; this.name = name; }
    }
    static final class Title {
        final String id, name, category, group, extension, logo;
        final boolean series;
        final Playlist.Channel playable;
        /**
         * Timestamp from Presentation.date; the shorter constructor sets it to 0.
         */
        final long added;
        Title(String id, String name, String category, String group, String extension, String logo,
              boolean series, Playlist.Channel playable) {
            this(id, name, category, group, extension, logo, series, playable, 0);
        }
        Title(String id, String name, String category, String group, String extension, String logo,
              boolean series, Playlist.Channel playable, long added) {
            this.id = id; this.name = name; this.category = category; this.group = group;
            this.extension = extension; this.logo = logo; this.series = series; this.playable = playable;
            this.added = added;
        }
    }
    static final class Catalogue {
        final List<Category> categories; final List<Title> titles; final int skipped;
        Catalogue(List<Category> categories, List<Title> titles, int skipped) {
            this.categories = Collections.unmodifiableList(categories);
            // A CatalogueStore is kept as it is, so it can still be closed later; any other list
            // is wrapped read-only.
            this.titles = titles instanceof CatalogueStore ? titles : Collections.unmodifiableList(titles);
            this.skipped = skipped;
        }
    }

    /**
     * Matches Unicode control (Cc) and format (Cf) characters, such as zero-width or direction
     * marks, which text removes.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cc}\\p{Cf}]");

    /**
     * Accepts only positive decimal integers without a leading zero and at most 18 digits, which
     * always fit in a long; "0", "007" and "-5" all fail.
     */
    static boolean numeric(String value) {
        if (value == null || value.isEmpty() || value.length() > 18 || value.charAt(0) < '1'
                || value.charAt(0) > '9') return false;
        for (int i = 1; i < value.length(); i++) if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        return true;
    }

    static boolean extension(String value) {
        // Exact lowercase match, so callers lowercase the extension first.
        return Arrays.asList("mp4", "m4v", "mkv", "ts", "m3u8").contains(value);
    }

    private static String text(String value, String fallback, int maximum) {
        String normalised = CONTROL.matcher(value).replaceAll("").trim();
        // The literal text "null" counts as missing, just like an empty value.
        if (normalised.isEmpty() || normalised.equals("null")) return fallback;
        // Truncation counts UTF-16 units, e.g. a 200-unit name keeps its first 180 through name.
        return normalised.substring(0, Math.min(normalised.length(), maximum));
    }
    private static String name(String value, String fallback) { return text(value, fallback, 180); }

    private static String decode(byte[] data) throws Xtream.Failure { return Xtream.decode(data); }

    static Catalogue load(Xtream.Connection connection, boolean series, Xtream.Transport transport)
            throws IOException {
        String type = series ? "series" : "vod";
        List<Category> categories = new ArrayList<>();
        Map<String, String> names = new HashMap<>();
        int skipped;
        // Categories are read first because titles needs the finished names map to label groups;
        // each body is closed before the next request.
        try (ProviderBody.Array values = connection.catalogueRows("get_" + type + "_categories", transport)) {
            skipped = categories(values, categories, names);
        }
        try (ProviderBody.Array values = connection.catalogueRows(
                series ? "get_series" : "get_vod_streams", transport)) {
            return titles(connection, series, categories, names, skipped, values);
        }
    }

    static Catalogue parse(Xtream.Connection connection, boolean series, byte[] categoryBytes,
                           byte[] titleBytes) throws IOException {
        String scope = series ? "SERIES" : "MOVIE";
        // Categories are capped at 10,000 rows and titles at MAX_TITLES while reading the stored
        // bytes.
        try (ProviderBody.Array categoryValues = new ProviderBody.Array(
                new ByteArrayInputStream(categoryBytes), scope + "-CATEGORIES", 10_000);
             ProviderBody.Array titleValues = new ProviderBody.Array(
                     new ByteArrayInputStream(titleBytes), scope + "-CATALOGUE", MAX_TITLES)) {
            List<Category> categories = new ArrayList<>();
            Map<String, String> names = new HashMap<>();
            int skipped = categories(categoryValues, categories, names);
            return titles(connection, series, categories, names, skipped, titleValues);
        }
    }

    private static int categories(ProviderBody.Array values, List<Category> categories,
                                  Map<String, String> names) throws IOException {
        int skipped = 0;
        while (values.hasNext()) {
            JSONObject object = values.next();
            // A null row yields "", which numeric rejects, so object is never dereferenced when it
            // is null.
            String id = object == null ? "" : object.optString("category_id");
            // The first row for each category id wins; later repeats only add to the skip count.
            if (!numeric(id) || names.containsKey(id)) {
                skipped++;
                continue;
            }
            String name = name(object.optString("category_name"), "Unnamed category");
            names.put(id, name);
            categories.add(new Category(id, name));
        }
        return skipped;
    }

    private static Catalogue titles(Xtream.Connection connection, boolean series,
                                    List<Category> categories, Map<String, String> names,
                                    int skipped, ProviderBody.Array values) throws IOException {
        // installed records whether the store has passed to the returned Catalogue; until then
        // this method must close it.
        CatalogueStore<Title> titles = CatalogueStore.create(CatalogueStore.TITLE,
                series ? "SERIES-CATALOGUE" : "MOVIE-CATALOGUE");
        boolean installed = false;
        try {
            while (values.hasNext()) {
                JSONObject object = values.next();
                String id = object == null ? "" : object.optString(series ? "series_id" : "stream_id");
                if (!numeric(id)) { skipped++; continue; }
                // Movie rows need a stream_type that CatalogueCompat162.movieType accepts; a
                // missing type defaults to "movie".
                if (!series && !CatalogueCompat162.movieType(
                        object.optString("stream_type", "movie"))) { skipped++; continue; }
                String category = object.optString("category_id");
                // Unknown non-numeric ids become "", giving "Ungrouped"; an unknown numeric id
                // such as "42" gives "Other category · 42".
                if (!names.containsKey(category) && !numeric(category)) category = "";
                String group = names.containsKey(category) ? names.get(category) :
                        category.isEmpty() ? "Ungrouped" : "Other category · " + category;
                String name = name(object.optString("name"), "Unnamed title");
                String extension = object.optString("container_extension").toLowerCase(Locale.ROOT);
                String logo = object.optString(series ? "cover" : "stream_icon");
                // Logos the connection scope does not accept as artwork are blanked.
                if (!connection.scope.artwork(logo)) logo = "";
                // Only movies with a known container are playable here; series episodes become
                // playable in parseDetails.
                Playlist.Channel playable = !series && extension(extension) ? connection.media(
                        "movie", id, extension, name, group) : null;
                long added = Presentation.date(object.optString(series ? "last_modified" : "added"));
                // The key pairs a type label with the id through connection.stable; a false return
                // from append counts the row as skipped.
                if (!titles.append(connection.stable(series ? "series-title" : "movie", id), category,
                        new Title(id, name, category, group, extension, logo, series, playable, added),
                        added)) skipped++;
            }
            // The store is committed before it is wrapped, so a failed commit still reaches the
            // close in finally.
            titles.commit();
            Catalogue result = new Catalogue(categories, titles, skipped);
            installed = true;
            return result;
        } finally { if (!installed) titles.close(); }
    }

    static final class Episode {
        final String season, number, name, metadata;
        final Playlist.Channel playable;
        final DetailFacts facts;
        Episode(String season, String number, String name, String metadata, Playlist.Channel playable) {
            // Without facts, an episode gets DetailFacts parsed from null info.
            this(season, number, name, metadata, playable, DetailFacts.parse(null, false));
        }
        Episode(String season, String number, String name, String metadata, Playlist.Channel playable,
                DetailFacts facts) {
            this.season = season; this.number = number; this.name = name; this.metadata = metadata;
            this.playable = playable; this.facts = facts;
        }
    }
    static final class Details {
        final String metadata; final Playlist.Channel movie; final List<Episode> episodes;
        final String backdrop, poster; final DetailFacts facts;
        final int skipped;
        Details(String metadata, Playlist.Channel movie, List<Episode> episodes, int skipped) {
            this(metadata, movie, episodes, skipped, "");
        }
        Details(String metadata, Playlist.Channel movie, List<Episode> episodes, int skipped,
                String backdrop) {
            this(metadata, movie, episodes, skipped, backdrop, "", DetailFacts.parse(null, false));
        }
        Details(String metadata, Playlist.Channel movie, List<Episode> episodes, int skipped,
                String backdrop, String poster, DetailFacts facts) {
            this.metadata = metadata; this.movie = movie;
            this.episodes = Collections.unmodifiableList(episodes);
            this.backdrop = backdrop; this.poster = poster; this.facts = facts;
            this.skipped = skipped;
        }
    }

    /**
     * Joins "Label: value" paragraphs with blank lines from string or numeric fields only; plot is
     * capped at 1,200 characters, others at 300, and ratings that Presentation.usefulRating
     * rejects are left out. Both release-date spellings are checked, so a row with both shows two
     * lines.
     */
    private static String metadata(JSONObject info) {
        if (info == null) return "";
        StringBuilder result = new StringBuilder();
        String[][] fields = {{ "plot", "Synopsis" }, { "genre", "Genre" }, { "cast", "Cast" },
                { "director", "Director" }, { "releasedate", "Release date" },
                { "releaseDate", "Release date" }, { "rating", "Rating" }, { "duration", "Duration" }};
        for (String[] field : fields) {
            Object raw = info.opt(field[0]);
            if (!(raw instanceof String) && !(raw instanceof Number)) continue;
            String value = text(String.valueOf(raw), "", field[0].equals("plot") ? 1_200 : 300);
            if (field[0].equals("rating") && !Presentation.usefulRating(value)) continue;
            if (!value.isEmpty()) result.append(field[1]).append(": ").append(value).append("\n\n");
        }
        // trim drops the trailing blank line.
        return result.toString().trim();
    }

    static Details parseDetails(Xtream.Connection connection, Title title, byte[] data) throws IOException {
        try {
            JSONObject root = new JSONObject(decode(data));
            JSONObject info = root.optJSONObject("info");
            String backdrop = "";
            if (info != null) {
                JSONArray items = info.optJSONArray("backdrop_path");
                // backdrop_path may be an array, of which the first entry is used, or a plain
                // string.
                String candidate = items != null && items.length() > 0 ? items.optString(0) :
                        info.optString("backdrop_path");
                candidate = BackdropPath.normalize(candidate);
                // The normalised path must be at most 4,096 characters and pass the artwork check;
                // otherwise backdrop stays "".
                if (candidate.length() <= 4_096 && connection.scope.artwork(candidate)) backdrop = candidate;
            }
            String poster = "";
            // cover is tried before movie_image; the first candidate within 4,096 characters that
            // passes the artwork check wins.
            for (String key : new String[]{ "cover", "movie_image" }) {
                String candidate = DetailFacts.clean(info, key, 4_097);
                if (candidate.length() <= 4_096 && connection.scope.artwork(candidate)) { poster = candidate; break; }
            }
            DetailFacts facts = DetailFacts.parse(info, title.series);
            if (!title.series) {
                JSONObject movie = root.optJSONObject("movie_data");
                if (movie == null) throw new Xtream.Failure("Provider did not supply movie details.");
                // A differing stream_id in movie_data is refused; a missing one defaults to the
                // title id and passes.
                if (!title.id.equals(movie.optString("stream_id", title.id))) {
                    throw new Xtream.Failure("Provider returned mismatched movie details.");
                }
                // The extension from details overrides the catalogue one and falls back to it when
                // absent.
                String extension = movie.optString("container_extension", title.extension)
                        .toLowerCase(Locale.ROOT);
                Playlist.Channel playable = extension(extension) ? connection.media(
                        "movie", title.id, extension, title.name, title.group) : null;
                return new Details(metadata(info), playable, new ArrayList<Episode>(), 0,
                        backdrop, poster, facts);
            }
            JSONObject seasons = root.optJSONObject("episodes");
            if (seasons == null) {
                // An empty episodes array is accepted as a series with no episodes; any other
                // shape that is not an object fails.
                if (root.opt("episodes") instanceof JSONArray
                        && root.getJSONArray("episodes").length() == 0) {
                    return new Details(metadata(info), null, new ArrayList<Episode>(), 0, backdrop, poster, facts);
                }
                throw new Xtream.Failure("Provider did not supply a supported episode list.");
            }
            List<String> keys = new ArrayList<>(); Iterator<String> iterator = seasons.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            if (keys.size() > 500) throw new Xtream.Failure("Provider series exceeds the 500-season limit.");
            // Season keys of 1 to 4 digits come first in numeric order, e.g. "2" before "10";
            // other keys follow in string order.
            Collections.sort(keys, (left, right) -> {
                boolean leftNumber = left.matches("[0-9]{1,4}"), rightNumber = right.matches("[0-9]{1,4}");
                return leftNumber && rightNumber ? Integer.compare(Integer.parseInt(left),
                        Integer.parseInt(right)) : leftNumber != rightNumber ? leftNumber ? -1 : 1 :
                        left.compareTo(right);
            });
            List<Episode> result = new ArrayList<>(); Set<String> identifiers = new HashSet<>();
            int total = 0, skipped = 0;
            for (String season : keys) {
                JSONArray episodes = seasons.optJSONArray(season); if (episodes == null) { skipped++; continue; }
                // The limit counts every array entry, including ones skipped later, so a series
                // with over 5,000 rows fails even if many are invalid.
                total += episodes.length(); if (total > MAX_EPISODES) throw new Xtream.Failure(
                        "Provider series exceeds the 5,000-episode limit.");
                // Episodes under a non-numeric season key are all counted as skipped.
                if (!season.matches("[0-9]{1,4}")) { skipped += episodes.length(); continue; }
                List<Episode> chosen = new ArrayList<>();
                for (int index = 0; index < episodes.length(); index++) {
                    JSONObject episode = episodes.optJSONObject(index);
                    String identifier = episode == null ? "" : episode.optString("id");
                    // Episode ids must be numeric and unique across all seasons; a repeat in a
                    // later season is dropped.
                    if (!numeric(identifier) || !identifiers.add(identifier)) { skipped++; continue; }
                    String extension = episode.optString("container_extension").toLowerCase(Locale.ROOT);
                    String number = episode.optString("episode_num");
                    // A non-numeric number is blanked, so the name falls back to "Unnamed
                    // episode"; "3" gives "Episode 3".
                    if (!number.matches("[0-9]{1,5}")) number = "";
                    String name = name(episode.optString("title"), number.isEmpty() ? "Unnamed episode" :
                            "Episode " + number);
                    Playlist.Channel playable = extension(extension) ? connection.media("series", identifier,
                            extension, name, title.name + " · Season " + season) : null;
                    chosen.add(new Episode(season, number, name,
                            metadata(episode.optJSONObject("info")), playable,
                            DetailFacts.parse(episode.optJSONObject("info"), false)));
                }
                // Numbered episodes ascend and blank ones sort last as MAX_VALUE; the sort is
                // stable, so blank ones keep provider order.
                Collections.sort(chosen, new Comparator<Episode>() {
                    public int compare(Episode left, Episode right) {
                        return Integer.compare(left.number.isEmpty() ? Integer.MAX_VALUE :
                                        Integer.parseInt(left.number),
                                right.number.isEmpty() ? Integer.MAX_VALUE :
                                        Integer.parseInt(right.number));
                    }});
                result.addAll(chosen);
            }
            return new Details(metadata(info), null, result, skipped, backdrop, poster, facts);
        } catch (JSONException error) {
            throw new Xtream.Failure("[DETAIL-SCHEMA] Provider title details were not supported JSON. "
                    + "The connected session is unchanged; retry or return to the catalogue.");
        }
    }

    /**
     * One cache for the whole process, tied to a single connection by identity and reset on each
     * new epoch.
     */
    private static Xtream.Connection detailOwner;
    private static long detailEpoch;
    private static Map detailCache;
    /**
     * Resets the map when the connection differs, no map exists, or 300,000 ms have passed since
     * the last reset, so entries expire with the epoch rather than at five minutes each. Title
     * defines no equals, so lookups match only the same Title object.
     */
    static Details cachedDetails(Xtream.Connection owner, Title title) {
        long now = SystemClock.elapsedRealtime();
        if (detailOwner != owner || detailCache == null || now - detailEpoch >= 300_000L) {
            detailOwner = owner; detailEpoch = now; detailCache = new HashMap<Title, Details>();
        }
        return (Details) detailCache.get(title);
    }
    private static void rememberDetails(Xtream.Connection owner, Title title, Details details) {
        if (details == null || detailOwner != owner || detailCache == null) return;
        // Reaching 64 entries clears the whole map rather than evicting one entry.
        if (detailCache.size() >= 64) detailCache.clear();
        detailCache.put(title, details);
    }
    /**
     * Serves a cached result when present; otherwise fetches series or vod info with the matching
     * id parameter, parses it, and caches the result for this connection.
     */
    static Details details(Xtream.Connection connection, Title title, Xtream.Transport transport)
            throws IOException {
        Details cached = cachedDetails(connection, title);
        if (cached != null) return cached;
        Details loaded = parseDetails(connection, title, connection.catalogue(title.series ? "get_series_info" :
                "get_vod_info", title.series ? "series_id" : "vod_id", title.id, transport));
        rememberDetails(connection, title, loaded);
        return loaded;
    }
}
