/*
 * Normalises a backdrop value, turning null-like input into an empty string and a bare image file
 * name into a full URL.
 */
package tv.ralnenix.client;

public final class BackdropPath {
  public static String normalize(String value) {
    String input = value == null ? "" : value.trim();
    if (input.equals("null") || input.equals("[]")) return "";
    // For example, "/a.jpg" gets the base URL prefixed, while nested paths or other extensions
    // pass through unchanged.
    if (input.matches("/[A-Za-z0-9_-]+\\.(?i:jpg|jpeg|png|webp)"))
      return "https://image.tmdb.org/t/p/w1280" + input;
    return input;
  }
}
