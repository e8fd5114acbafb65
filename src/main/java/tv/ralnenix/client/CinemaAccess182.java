/*
 * Answers an access query, always returning true.
 */
package tv.ralnenix.client;

public final class CinemaAccess182 {
    public static boolean allowed() {
        return true;
    }
}
