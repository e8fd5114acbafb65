/*
 * Checks M3U import and the provider-side limits entirely from memory, so no network is touched.
 * Playlist.load turns text into channels and a skip count, and Import.publish moves the result
 * into Session. Refused playlists, oversized or overlong provider bodies and bad form fields each
 * fail with a named message prefix. The read helper wraps a string as a UTF-8 stream. The first
 * test publishes into the static Session, so it clears Session again at its end.
 */
package tv.ralnenix.client;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under J3 (the provider form, body budgets) and J4 (M3U import). */
@RunWith(RobolectricTestRunner.class)
public class ProviderImportTest {
    private static Playlist.Import read(String text) throws IOException {
        // The empty lambda is the progress listener; these tests only look at the finished Import,
        // never at its phases.
        return Playlist.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), phase -> {});
    }

    @Test public void m3uEntriesBecomeChannelsWithTheirGroupsAndBadLinesAreSkipped() throws IOException {
        // The text also holds a byte-order mark, a CRLF line ending, an option line and a blank
        // line between an entry and its address, and the two kept channels must survive all of
        // them.
        Playlist.Import imported = read("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"news.uk\" tvg-logo=\"https://img.example/news.png\" group-title=\"News, UK\",News 24\r\n"
                + "https://tv.example/news.m3u8\n"
                + "#EXTVLCOPT:http-user-agent=x\n"
                + "#EXTINF:-1 tvg-logo=\"http://img.example/film.png\",Film One\n"
                + "\n"
                + "https://tv.example/film.ts\n"
                + "https://tv.example/orphan.ts\n"                       // no #EXTINF
                + "#EXTINF:-1 group-title=\"Sport\",Plain HTTP\n"
                + "http://tv.example/sport.ts\n"                         // not HTTPS
                + "#EXTINF:-1 group-title=\"Sport\",Lost\n"              // no address before the next entry
                + "#EXTINF:-1 group-title=\"Sport\" no name\n"           // no name part
                + "https://tv.example/noname.ts\n"
                + "#EXTINF:-1,News again\n"
                + "https://tv.example/news.m3u8\n"                       // repeated address
                + "#EXTINF:-1,Trailing\n");                              // no address at the end
        List<Playlist.Channel> channels = imported.channels;
        // Only News 24 and Film One pass. The orphan, plain HTTP, lost, nameless, repeated and
        // trailing entries are each counted once, giving skipped == 6.
        assertEquals(2, channels.size());
        assertEquals(6, imported.skipped);
        Playlist.Channel news = channels.get(0), film = channels.get(1);
        assertEquals("News 24", news.name);
        // The quoted group-title keeps its inner comma, so the name is taken only after the comma
        // that ends the attribute list.
        assertEquals("News, UK", news.group);
        assertEquals("news.uk", news.epgId);
        assertEquals("https://img.example/news.png", news.logoUrl);
        assertEquals("https://tv.example/news.m3u8", news.url);
        // Channels that come from a playlist are not flagged providerLive.
        assertFalse(news.providerLive);
        // Film One has no group-title, so it falls into "Ungrouped". Its plain-HTTP logo is
        // dropped to an empty string instead of being kept.
        assertEquals("Ungrouped", film.group);
        assertEquals("", film.logoUrl);
        assertFalse(film.providerLive);
        // The id follows the address, so a re-import keeps saved ids.
        assertEquals(news.id, read("#EXTM3U\n#EXTINF:0,Renamed\nhttps://tv.example/news.m3u8\n").channels.get(0).id);
        // publish hands this very list to Session (assertSame), stores no provider connection and
        // writes a note built from the two counts.
        imported.publish();
        assertSame(channels, Session.channels);
        assertNull(Session.provider);
        assertEquals("Playlist imported: 2 channels, 6 entries skipped.", Session.importNote);
        // Session is static, so clearing it here keeps the published channels out of later tests.
        Session.clear();
    }

    @Test public void aFileThatIsNotAPlaylistOrHasNoHttpsChannelIsRefused() {
        // HTML without the #EXTM3U header is refused as a format problem.
        try { read("<html>not a playlist</html>"); fail(); }
        catch (IOException refused) { assertTrue(refused.getMessage().startsWith("[PLAYLIST-FORMAT]")); }
        // A valid header whose only entry is plain HTTP still parses. With no channel left, the
        // import is refused as empty instead of returning an empty list.
        try { read("#EXTM3U\n#EXTINF:-1,Plain\nhttp://tv.example/a.ts\n"); fail(); }
        catch (IOException refused) { assertTrue(refused.getMessage().startsWith("[PLAYLIST-EMPTY]")); }
    }

    @Test public void anAccountBodyOverItsBudgetIsRefusedByName() {
        // One byte over the 1 MiB account budget; the provider is never trusted with more.
        Xtream.Transport large = url -> new byte[1_048_577];
        // The transport lambda ignores the URL and always answers with 1,048,577 bytes, so the
        // refusal must come from the account budget itself.
        try { Xtream.connect("https://provider.example", "user", "secret", large); fail(); }
        catch (IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().startsWith("[RESPONSE-SIZE/ACCOUNT]"));
            // The message must not carry the server address, so it can be shown to the user
            // without exposing it.
            assertFalse(refused.getMessage().contains("provider.example"));
        }
    }

    @Test public void aCatalogueListOverItsBudgetOrRowLimitIsRefused() throws IOException {
        StringBuilder rows = new StringBuilder("[");
        // Builds [{"category_id":"1"},{"category_id":"2"},{"category_id":"3"}]: three rows, one
        // more than the row limit of 2 passed below.
        for (int i = 1; i <= 3; i++) rows.append(i > 1 ? "," : "").append("{\"category_id\":\"").append(i).append("\"}");
        byte[] body = rows.append("]").toString().getBytes(StandardCharsets.UTF_8);
        try (ProviderBody.Array list = new ProviderBody.Array(new ByteArrayInputStream(body), "LIVE-CATEGORIES", 2)) {
            assertTrue(list.hasNext()); list.next(); assertTrue(list.hasNext()); list.next();
            // The third hasNext is where the limit trips. Two rows were allowed, so looking for a
            // third throws instead of answering true.
            list.hasNext(); fail();
        } catch (IOException refused) { assertTrue(refused.getMessage().startsWith("[RESPONSE-ROWS/LIVE-CATEGORIES]")); }
        // This is 4 MiB plus one byte: an opening bracket followed only by spaces. The size
        // budget, not the row limit of 10,000, refuses it on the first hasNext.
        byte[] padded = new byte[4 * 1_048_576 + 1]; java.util.Arrays.fill(padded, (byte) ' '); padded[0] = '[';
        try (ProviderBody.Array list = new ProviderBody.Array(new ByteArrayInputStream(padded), "LIVE-CATEGORIES", 10_000)) {
            list.hasNext(); fail();
        } catch (IOException refused) { assertTrue(refused.getMessage().startsWith("[RESPONSE-SIZE/LIVE-CATEGORIES]")); }
    }

    @Test public void theFormCatchesEmptyFieldsAndChecksTheServerTyped() {
        // problem returns null for an acceptable form; otherwise it returns a message led by the
        // tag of the failing field.
        assertNull(ProviderForm.problem("https://provider.example", "user", "secret"));
        assertTrue(ProviderForm.problem("https://provider.example", "", "secret").startsWith("[FORM-USER]"));
        assertTrue(ProviderForm.problem("https://provider.example", "user", "").startsWith("[FORM-PASSWORD]"));
        assertTrue(ProviderForm.problem(" ", "user", "secret").startsWith("[FORM-SERVER]"));
        // An address carrying a path and a query is refused in the server field.
        assertTrue(ProviderForm.problem("https://provider.example/get.php?type=m3u", "user", "secret").startsWith("[FORM-SERVER]"));
        assertTrue(ProviderForm.problem("http://provider.example", "user", "secret").startsWith("[FORM-HTTP]"));
        // The fourth argument true lets plain HTTP through, where the three-argument form refuses
        // it with [FORM-HTTP].
        assertNull(ProviderForm.problem("http://provider.example", "user", "secret", true));
    }
}
