/*
 * Keeps process-wide state for the current connection in static fields read and written from
 * elsewhere: imported channels, the provider connection, the movie and series catalogues, loaded
 * episodes and the now-playing item. onDemandMedia merges saved movies, the movie on the detail
 * page and the episodes into one list without duplicates. clear closes catalogue storage and
 * resets the connection and now-playing fields.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Session {
    static final String SAMPLE_URI="asset:///big-buck-bunny.mp4";
    static final String SAMPLE_ID="sample:big-buck-bunny-2008";
    static final AutoRefresh autoRefresh=new AutoRefresh();
    static Xtream.Connection provider; static List<Playlist.Channel> channels=Collections.emptyList();
    static OnDemand.Catalogue movies,series;
    static List<OnDemand.Episode> episodes=Collections.emptyList();
    static String importNote="No playlist imported. There are no bundled live channels.";
    static final PlaybackLease playbackLease=new PlaybackLease();
    static long playingTicket;
    static String playingUri,playingTitle,detailedMovieId; static ViewingProgress.Item playingProgress;
    static boolean playbackActive,playingProvider; static long requestedResume;
    static Playlist.Channel playingChannel,detailedMovie;
    /**
     * Entries are keyed by playable id, so a later put replaces the value but keeps the first
     * position. The order is saved movies, then the detailed movie, then the episodes. A movie
     * whose title id equals detailedMovieId is skipped, so that title comes from detailedMovie
     * instead.
     */
    static List<Playlist.Channel> onDemandMedia(Set<String> watchlist){
        Map<String,Playlist.Channel> result=new LinkedHashMap<>();
        if(movies!=null){
            // Store-backed catalogues are looked up once per watchlist id, in watchlist order.
            // Other catalogues are scanned in catalogue order and matched on playable id.
            if(movies.titles instanceof CatalogueStore){
                for(String id:watchlist){
                    OnDemand.Title title=CatalogueStore.find(movies.titles,id);
                    if(title!=null&&title.playable!=null&&!title.id.equals(detailedMovieId)) result.put(title.playable.id,title.playable);
                }
            }else
            for(OnDemand.Title title:movies.titles)
                if(title.playable!=null&&!title.id.equals(detailedMovieId)&&watchlist.contains(title.playable.id))
                    result.put(title.playable.id,title.playable);
        }
        if(detailedMovie!=null) result.put(detailedMovie.id,detailedMovie);
        for(OnDemand.Episode episode:episodes) if(episode.playable!=null) result.put(episode.playable.id,episode.playable);
        return new ArrayList<>(result.values());
    }
    /**
     * With an empty watchlist, only the detailed movie and the episodes are returned.
     */
    static List<Playlist.Channel> onDemandMedia(){ return onDemandMedia(Collections.emptySet()); }

    static void clear(){
        TvFeatures176.clear();
        CatalogueStore.close(channels);
        // The provider's channel list is closed only when it is a different list from channels, so
        // one list is never closed twice here.
        if(provider!=null&&provider.channels!=channels) CatalogueStore.close(provider.channels);
        if(movies!=null) CatalogueStore.close(movies.titles);
        if(series!=null) CatalogueStore.close(series.titles);
        channels=Collections.emptyList();
        // playbackActive, playingTicket and playbackLease are left as they are.
        provider=null;movies=null;series=null;episodes=Collections.emptyList();detailedMovie=null;detailedMovieId=null;playingProvider=false;
        importNote="Session disconnected. Saved IDs remain; reconnect or re-import to resolve them.";
        playingChannel=null;playingUri=null;playingTitle=null;playingProgress=null;requestedResume=0;
    }
}
