/*
 * Serves catalogue JSON through one shared in-memory cache, loading misses from CatalogueDisk039
 * and passing each parsed result through SourcePolicy.clean.
 */
package tv.ralnenix.client.online;

import org.json.JSONObject;

import tv.ralnenix.premium.SourcePolicy;

/** Cached catalogue metadata requests, optionally scoped to an owner. */
public final class CatalogueRequests {
    private static final MetadataResponseCache cache =
            new MetadataResponseCache(48, 4 * 1024 * 1024, 5 * 60 * 1000L, System::currentTimeMillis);

    /**
     * leave runs in finally, so it is paired with enter even when the fetch throws.
     */
    static JSONObject scoped(Object owner, String path, String query) throws Exception {
        SearchConnections.enter(owner); try {return get(path, query);} finally {SearchConnections.leave(owner);}
    }
    public static JSONObject get(String path, String query) throws Exception {
        // The key joins the query and the mapped path with a newline, so one query used on two
        // paths is cached as two entries.
        String scoped = SourcePolicy.path(path); String text = cache.get(query + "\n" + scoped, () -> CatalogueDisk039.load(scoped, query));
        return SourcePolicy.clean(new JSONObject(text), scoped);
    }
}
