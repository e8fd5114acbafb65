/*
 * Applies a finished scan on the UI thread when its ticket matches the generation. It replaces
 * sourceOrder, sets totalPages and nextPage, writes a status line, then sorts the titles and
 * refreshes the pager.
 */
package tv.ralnenix.client.online;

import java.util.List;

class SortResult implements Runnable {
    private final int ticket, pages, last, startPage, remaining;
    private final List fresh;
    private final String error, credential;
    private final boolean cinemaMode, searching;
    SortResult(SortComparator o,int t,List f,int p,String e,int l,int s,int r,String c,boolean cinema,boolean search){outer=o;ticket=t;fresh=f;pages=p;error=e;last=l;startPage=s;remaining=r;credential=c;cinemaMode=cinema;searching=search;}
    public void run(){
        if(ticket!=outer.activity.generation)return;outer.activity.busy=false;outer.activity.sourceOrder.clear();outer.activity.sourceOrder.addAll(fresh);outer.activity.totalPages=pages;
        // nextPage becomes pages+1 when the failure came before any page was read, which keeps
        // Next off. Otherwise it is the first unread page.
        outer.activity.nextPage=(error!=null&&last<startPage)?pages+1:remaining;
        // With a credential the line starts with a source tag, and "UK cinema" is used only for
        // cinema browsing without a search.
        String status=(credential.length()>0?(cinemaMode&&!searching?"UK cinema · ":"TMDB · "):"")+fresh.size()+" titles · "+outer.activity.minimumYear+"+"+(searching?" search":" · source pages "+startPage+"–"+Math.max(startPage,last));
        if(fresh.isEmpty())status="No "+outer.activity.minimumYear+"+ titles found here."+(remaining<=pages?" Tap Next to continue.":"");
        if(error!=null)status+=" · "+error+" Tap Retry.";
        outer.activity.status.setText(status);outer.activity.sort();outer.activity.paging();
    }
    final SortComparator outer;
}
