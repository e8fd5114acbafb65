/*
 * Picks which channel rows a live-TV list shows, finds the playing channel's index in them, and
 * decides whether a channel may be switched to in place against the current Session provider.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Pure rules for selecting and rendering live-TV categories. */
final class LiveBrowser {
    /** Favourites is deliberately separate from provider groups. */
    static List<Playlist.Channel> rows(List<Playlist.Channel> channels, String group, Set<String> hidden, Set<String> saved, boolean favouritesGroup) {
        if (favouritesGroup) {
            List<Playlist.Channel> out = new ArrayList<Playlist.Channel>();
            // With a CatalogueStore, rows follow the iteration order of saved, and ids not found
            // are skipped. Otherwise they follow channel order.
            if (channels instanceof CatalogueStore) for (String id : saved) {Playlist.Channel c = CatalogueStore.find(channels, id); if (c != null) out.add(c);}
            else for (Playlist.Channel c : channels) if (saved.contains(c.id)) out.add(c);
            return Collections.unmodifiableList(out);
        }
        // A hidden group yields an empty list even when that group is asked for by name.
        if (group != null) return hidden.contains(group) ? Collections.<Playlist.Channel>emptyList() : Browse.channels(channels, group);
        return CategoryVisibility.visible(channels, Browse.groups(channels), hidden, Browse::group);
    }

    /**
     * Returns 0 both when nothing is playing and when the playing channel is not in rows.
     */
    static int playingPosition(List<Playlist.Channel> rows, Playlist.Channel playing) {
        if (playing == null) return 0;
        for (int i = 0; i < rows.size(); i++) if (same(rows.get(i), playing)) return i;
        return 0;
    }

    /**
     * Both id and url must match, so the same id served from a different url counts as a different
     * channel.
     */
    static boolean same(Playlist.Channel a, Playlist.Channel b) {return a != null && b != null && a.id.equals(b.id) && a.url.equals(b.url);}

    /** True when the channel is a live stream of the current, non-cached provider. */
    static boolean canSwitch(Playlist.Channel channel, Xtream.Connection expectedProvider) {
        // Identity with Session.provider means a connection captured earlier fails this check once
        // the session's provider has been replaced.
        return expectedProvider != null && expectedProvider == Session.provider
                && !expectedProvider.cached && channel != null && channel.providerLive
                && expectedProvider.liveFormat(channel.url) != null
                && ProviderScope.media(channel.url, true, expectedProvider);
    }
}
