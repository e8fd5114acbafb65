/*
 * History keeps the last two distinct channels for one provider and channel-list pair, so previous
 * can return the channel seen before the current one. Padding adds an extra amount to a base
 * padding while recognising its own earlier output. margin accepts only 8, 16 or 24.
 */
package tv.ralnenix.client;

import java.util.Arrays;

final class TvState176 {
    static int margin(int value) { return value == 8 || value == 16 || value == 24 ? value : 0; }

    static final class History {
        Object owner;
        Object catalogue;
        Object current;
        Object previous;
        String currentId;
        String previousId;

        synchronized void note(Object provider, Object channels, Object channel, String id) {
            if (provider == null || channels == null || channel == null
                    || id == null || id.length() == 0) return;
            // Compared by identity; switching provider or list discards the history.
            if (owner != provider || catalogue != channels) { clear(); owner = provider; catalogue = channels; }
            // The same id only refreshes the stored object and does not shift history.
            if (id.equals(currentId)) { current = channel; return; }
            previous = current; previousId = currentId;
            current = channel; currentId = id;
        }

        synchronized Object previous(Object provider, Object channels, String id) {
            // Answers only when id is the current channel and a different previous id exists.
            return owner == provider && catalogue == channels && id != null
                    && id.equals(currentId) && previousId != null && !previousId.equals(id)
                    ? previous : null;
        }

        synchronized void clear() {
            owner = catalogue = current = previous = null;
            currentId = previousId = null;
        }
    }

    static final class Padding {
        int[] base, last;
        int[] apply(int[] padding, int extra) {
            // Input equal to the last output keeps the old base, so reapplying never compounds:
            // base {0,0,0,0} with extra 4 gives {4,4,4,4}, and passing that back in gives
            // {4,4,4,4} again.
            if (last == null || !Arrays.equals(padding, last)) base = padding.clone();
            int[] result = new int[4];
            for (int i = 0; i < 4; i++) result[i] = base[i] + extra;
            last = result.clone(); return result;
        }
    }
}
