/*
 * Orders channels by group and, within one group, by name, ignoring case in both comparisons.
 */
package tv.ralnenix.client;

import java.util.Comparator;

class ChannelNameComparator implements Comparator<Playlist.Channel> {
    @Override
    public int compare(Playlist.Channel a, Playlist.Channel b) {
        int c = a.group.compareToIgnoreCase(b.group);
        return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
    }
}
