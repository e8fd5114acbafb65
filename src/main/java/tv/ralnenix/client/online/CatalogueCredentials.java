package tv.ralnenix.client.online;

import android.content.Context;

final class CatalogueCredentials {
    /** Returns the user's stored TMDB token, or the built-in default when none is set. */
    static String token(Context ctx) {
        String stored = ctx.getSharedPreferences("online_sources", Context.MODE_PRIVATE)
                .getString("tmdb_token", "");
        // A whitespace-only stored value counts as unset; a stored token is returned trimmed.
        return stored.trim().isEmpty() ? "YOUR_TMDB_API_KEY" : stored.trim();
    }
}
