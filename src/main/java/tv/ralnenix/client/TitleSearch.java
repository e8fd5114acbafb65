/*
 * Filters a title list by a normalized query, skipping titles whose category is hidden, and
 * returns a read-only view of the matches. Generation is a shared counter: the caller takes a
 * value from next() before scanning, and any later next() call, or an interrupt of the scanning
 * thread, makes the running scan stop with InterruptedIOException.
 */
package tv.ralnenix.client;

import java.io.InterruptedIOException;
import java.util.AbstractList;
import java.util.List;
import java.util.Set;

final class TitleSearch {
  static final class Generation {
    private long value;
    /**
     * Both methods synchronize on the counter, so a bump from one thread is seen by a scan running
     * on another.
     */
    synchronized long next() { return ++value; }
    synchronized boolean current(long expected) { return value == expected; }
  }

  static List<OnDemand.Title> scan(final List<OnDemand.Title> source, final Set<String> hidden,
      String rawQuery, final Generation generation, final long expectedGeneration) throws InterruptedIOException {
    final String wanted = normalize(rawQuery);
    if (wanted.isEmpty()) throw new IllegalArgumentException("Nonempty search required");
    if (source.size() > 250000) throw new IllegalArgumentException("Catalogue bounds exceeded");
    // Holds the source indexes of matches; sizing it to the source, capped at 250000, means count
    // can never overflow it.
    final int[] matches = new int[source.size()];
    int count = 0;
    for (int i = 0; i < source.size(); i++) {
      if (Thread.currentThread().isInterrupted() || !generation.current(expectedGeneration)) {
        throw new InterruptedIOException("Search cancelled");
      }
      OnDemand.Title title = source.get(i);
      if (!hidden.contains(title.category) && Search190.matchesQuery(normalize(title.name), wanted)) {
        matches[count++] = i;
      }
    }
    // Checked again after the loop, so a generation bumped after the last item was read still
    // cancels the result.
    if (!generation.current(expectedGeneration)) throw new InterruptedIOException("Search cancelled");
    final int total = count;
    // Only indexes are kept, and get reads source on each call; for matches at 2 and 7, get(1)
    // returns source.get(7).
    return new AbstractList<OnDemand.Title>() {
      @Override public OnDemand.Title get(int index) {
        if (index < 0 || index >= total) throw new IndexOutOfBoundsException();
        return source.get(matches[index]);
      }
      @Override public int size() { return total; }
    };
  }

  static String normalize(String value) { return Search190.normalize(value); }
}
