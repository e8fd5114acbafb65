/*
 * Picks the next episode from parsed season and episode numbers, matching entries by exact ID
 * only. It returns -1 whenever any needed fact is ambiguous.
 */
package tv.ralnenix.client;

import java.util.List;

/** Exact-ID, local episode membership and ordering; never a title lookup. */
public final class EpisodeOrder {
    public static final class Entry { final String id; final int season, episode; public Entry(String id,String season,String episode){this.id=id;this.season=number(season);this.episode=number(episode);} }
    /**
     * Only 1–5 plain digits count: "07" gives 7, while "" or "1e3" gives -1.
     */
    private static int number(String v){return v!=null&&v.matches("[0-9]{1,5}")?Integer.parseInt(v):-1;}
    /** Returns the index of the unambiguous next episode, or -1. */
    public static int next(List<Entry> entries,String currentId){
        // The current ID must appear exactly once.
        if(currentId==null||currentId.length()==0)return-1;int current=-1;for(int i=0;i<entries.size();i++)if(currentId.equals(entries.get(i).id)){if(current!=-1)return-1;current=i;}
        if(current<0)return-1;Entry c=entries.get(current);if(c.season<1||c.episode<1)return-1;int same=0,later=0,next=-1,nextSeason=-1;
        // Any unnumbered episode in the current season aborts the search, as does a duplicate
        // episode+1. More than one episode 1 in the following season sets `nextSeason` to -2.
        for(int i=0;i<entries.size();i++){Entry e=entries.get(i);if(e.season==c.season){if(e.episode<1)return-1;if(e.episode==c.episode)same++;if(e.episode>c.episode)later=1;if(e.episode==c.episode+1){if(next!=-1)return-1;next=i;}}if(e.season==c.season+1&&e.episode==1)nextSeason=nextSeason==-1?i:-2;}
        // The next season is used only when the current season has no later episode. Current E8
        // with E10 present but no E9 returns -1 rather than skipping. The chosen ID must also be
        // non-empty and unique.
        if(same!=1)return-1;if(next<0)next=later!=0?-1:nextSeason;if(next<0)return-1;String id=entries.get(next).id;if(id==null||id.length()==0)return-1;int count=0;for(Entry e:entries)if(id.equals(e.id))count++;return count==1?next:-1;
    }
}
