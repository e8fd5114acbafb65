/*
 * Derives display forms of a channel name: headings, clean titles and quality badges come from
 * ChannelLabels, and initials are built from the clean title.
 */
package tv.ralnenix.client;

import java.util.Locale;

/** Channel-name display: section headings, the clean name, the quality badge and initials (ChannelLabels' rules). */
final class PlaylistDisplay {
    static boolean heading(String name) { return ChannelLabels.section(name); }
    static String name(String name) { return ChannelLabels.title(name); }
    static String quality(String name) { return ChannelLabels.quality(name); }

    /** The first letters of the first two words of the clean name, e.g. "City Report HD" gives "CR". */
    static String initials(String name) {
        StringBuilder out = new StringBuilder();
        // Code points keep a letter outside the BMP whole; a one-word title gives one letter and
        // an empty title gives "".
        for (String word : name(name).split("\\s+"))
            if (!word.isEmpty() && out.length() < 2) out.appendCodePoint(word.codePointAt(0));
        return out.toString().toUpperCase(Locale.ROOT);
    }
}
