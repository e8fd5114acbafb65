/*
 * Passes tokenizing and matching straight to Search190, so both give identical results.
 */
package tv.ralnenix.client;

public final class SearchTerms179 {
    public static String[] tokens(String query) {
        return Search190.tokens(query);
    }

    public static boolean matches(String value, String[] terms) {
        return Search190.matches(value, terms);
    }
}
