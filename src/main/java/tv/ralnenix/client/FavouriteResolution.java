/*
 * Turns saved favourite ids into display entries by matching each id against the loaded catalogues
 * in a fixed order: the bundled sample, live channels, movies, series, episodes, then the featured
 * channel. The first match decides the entry's kind, and an id that matches nothing is left out.
 * The loops check the thread's interrupt flag, so a resolve running off the UI thread can be
 * abandoned with a CancellationException.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

final class FavouriteResolution {
    /**
     * Every string field is non-null, with null inputs stored as empty; title and media may be
     * null.
     */
    static final class Entry {
        final String id, name, kind, group, art;
        final OnDemand.Title title;
        final Playlist.Channel media;
        Entry(String id, String name, String kind, String group, String art,
              OnDemand.Title title, Playlist.Channel media) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.kind = kind == null ? "" : kind;
            this.group = group == null ? "" : group;
            this.art = art == null ? "" : art;
            this.title = title;
            this.media = media;
        }
    }

    interface Key<T> { String id(T item); }

    /**
     * A CatalogueStore does its own lookup and the key is not used; any other list is scanned
     * linearly. id must be non-null.
     */
    static <T> T find(List<T> items, String id, Key<T> key) {
        if (items instanceof CatalogueStore) {
            return CatalogueStore.find(items, id);
        }
        for (T item : items) {
            cancel();
            if (id.equals(key.id(item))) return item;
        }
        return null;
    }

    static void cancel() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
    }

    /**
     * channels and episodes are iterated directly and must be non-null; movies, series and
     * featured may be null. Output order follows the iteration order of ids.
     */
    static List<Entry> resolve(Set<String> ids,
                               List<Playlist.Channel> channels,
                               OnDemand.Catalogue movies,
                               OnDemand.Catalogue series,
                               List<OnDemand.Episode> episodes,
                               Playlist.Channel featured) {
        List<Entry> out = new ArrayList<Entry>();
        for (String id : ids) {
            cancel();
            if ("sample:big-buck-bunny-2008".equals(id)) {
                out.add(new Entry(id, "Big Buck Bunny", "Sample", "CC BY 3.0", "",
                        null, new Playlist.Channel(id, "Big Buck Bunny",
                        "Bundled sample \u00b7 CC BY 3.0", "asset:///big-buck-bunny.mp4")));
                continue;
            }

            Playlist.Channel channel = find(channels, id, new Key<Playlist.Channel>() {
                public String id(Playlist.Channel item) { return item.id; }
            });
            if (channel != null) {
                out.add(new Entry(id, channel.name, "Live TV", channel.group,
                        channel.logoUrl, null, channel));
                continue;
            }

            // Movies match on their playable's id; a title without a playable gets an empty key
            // and cannot match a non-empty id.
            OnDemand.Title movie = movies == null ? null : find(movies.titles, id,
                    new Key<OnDemand.Title>() {
                        public String id(OnDemand.Title item) {
                            return item.playable == null ? "" : item.playable.id;
                        }
                    });
            if (movie != null) {
                out.add(new Entry(id, movie.name, "Movie", movie.group,
                        movie.logo, movie, movie.playable));
                continue;
            }

            // Series go straight to CatalogueStore.find, with no key.
            OnDemand.Title show = series == null ? null
                    : CatalogueStore.find(series.titles, id);
            if (show != null) {
                out.add(new Entry(id, show.name, "Series", show.group,
                        show.logo, show, null));
                continue;
            }

            boolean foundEpisode = false;
            // Only the first episode whose playable has this id is used.
            for (OnDemand.Episode episode : episodes) {
                cancel();
                if (episode.playable != null && id.equals(episode.playable.id)) {
                    out.add(new Entry(id, episode.name, "Episode",
                            episode.playable.group, "", null, episode.playable));
                    foundEpisode = true;
                    break;
                }
            }
            if (foundEpisode) continue;

            // The featured channel is classed as a Movie.
            if (featured != null && id.equals(featured.id)) {
                out.add(new Entry(id, featured.name, "Movie",
                        featured.group, featured.logoUrl, null, featured));
            }
        }

        // Unmodifiable, so callers cannot change the resolved list.
        return Collections.unmodifiableList(out);
    }

    /**
     * True only for a non-empty backdrop that differs from both poster and fallback; backdrop
     * "b.jpg" with poster "a.jpg" and fallback null gives true, and a backdrop equal to the poster
     * gives false.
     */
    static boolean separateBackdrop(String backdrop,String poster,String fallback){
        return backdrop != null && !backdrop.isEmpty()
                && !backdrop.equals(poster) && !backdrop.equals(fallback);
    }

}
