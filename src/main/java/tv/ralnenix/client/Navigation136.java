/*
 * Holds one public static flag, channels, shared as global mutable state.
 */
package tv.ralnenix.client;

public final class Navigation136 {
    public static boolean channels;
}
