/*
 * Checks EpisodeOrder.next(), which returns the list index of the episode that follows the given
 * id, or -1 when there is none or the order is unclear.
 */
package tv.ralnenix.client;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** J30's rule: the episode that Up next plays after the one that ended. */
public class EpisodeOrderTest {
    private static EpisodeOrder.Entry e(String id, String season, String episode) { return new EpisodeOrder.Entry(id, season, episode); }

    @Test public void theNextEpisodeIsTheFollowingOneOrTheNextSeasonsFirstAndNoneWhenInDoubt() {
        // The list is out of order, so next() must sort by season and episode rather than by
        // position. After s1e1 comes s1e2 at index 1, after s1e2 comes s2e1 at index 0, and s2e2
        // is last, giving -1.
        List<EpisodeOrder.Entry> series = Arrays.asList(e("s2e1", "2", "1"), e("s1e2", "1", "2"), e("s1e1", "1", "1"), e("s2e2", "2", "2"));
        assertEquals(1, EpisodeOrder.next(series, "s1e1"));
        assertEquals(0, EpisodeOrder.next(series, "s1e2"));
        assertEquals(-1, EpisodeOrder.next(series, "s2e2"));
        // A gap in the season, or two episodes with the same number, plays nothing.
        assertEquals(-1, EpisodeOrder.next(Arrays.asList(e("a", "1", "1"), e("c", "1", "3")), "a"));
        assertEquals(-1, EpisodeOrder.next(Arrays.asList(e("a", "1", "1"), e("b", "1", "2"), e("b2", "1", "2")), "a"));
    }
}
