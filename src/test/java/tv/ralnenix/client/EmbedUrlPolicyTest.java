/*
 * Checks EmbedUrlPolicy.allowed() against URLs it must accept and refuse. It then checks that
 * playerDocument() writes an allowed URL, escaped, into an iframe and throws for a host outside
 * the list.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The embedded player's allow-list and the document that frames an allowed page. */
@RunWith(RobolectricTestRunner.class)
public class EmbedUrlPolicyTest {
    @Test public void onlyEmbedPagesOfTheFixedHostsOverHttpsAreFramed() {
        assertTrue(EmbedUrlPolicy.allowed("https://vidsrc.to/embed/movie/tt9100001"));
        assertTrue(EmbedUrlPolicy.allowed("https://m4uhdfree.net/watch-movie-harbour-lights-2026-9001.html"));
        // Each refused URL differs from an accepted one in a single way: null, plain http, an
        // explicit port, a path outside /embed/, user info before the host, or a host that only
        // begins with an allowed name.
        for (String refused : new String[] { null, "http://vidsrc.to/embed/movie/tt1", "https://vidsrc.to:8443/embed/movie/tt1",
                "https://vidsrc.to/watch/tt1", "https://user@vidsrc.to/embed/movie/tt1", "https://vidsrc.to.evil.example/embed/movie/tt1" })
            assertFalse(refused, EmbedUrlPolicy.allowed(refused));
        String page = EmbedUrlPolicy.playerDocument("https://www.2embed.cc/embed/tt1?a=1&b=\"2\"");
        // & becomes &amp; and each double quote becomes &quot;, so the URL cannot close the src
        // attribute early.
        assertTrue(page, page.contains("<iframe src=\"https://www.2embed.cc/embed/tt1?a=1&amp;b=&quot;2&quot;\""));
        try { EmbedUrlPolicy.playerDocument("https://elsewhere.example/embed/1"); fail(); } catch (IllegalArgumentException expected) { }
    }
}
