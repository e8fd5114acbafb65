/*
 * Maps an entry kind to a filter bucket (1 Live TV, 2 Movie, 3 Series or Episode, 0 otherwise) in
 * step with FavouriteFilters.accepts, and supplies the empty-list hint for a bucket, where 0 or
 * any unknown value gives the general message.
 */
package tv.ralnenix.client;

public final class FavouritePresentation {
    public static int bucket(String kind) {
        if ("Live TV".equals(kind)) return 1;
        if ("Movie".equals(kind)) return 2;
        if ("Series".equals(kind) || "Episode".equals(kind)) return 3;
        return 0;
    }

    public static String empty(int selectedBucket) {
        switch (selectedBucket) {
            case 1: return "No saved live channels yet. Choose All to see your other favourites.";
            case 2: return "No saved movies yet. Choose All to see your other favourites.";
            case 3: return "No saved series yet. Choose All to see your other favourites.";
            default: return "No favourites yet. Add a film, series or channel to keep it here.";
        }
    }
}
