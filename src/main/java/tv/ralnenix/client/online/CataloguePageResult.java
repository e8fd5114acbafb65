/*
 * Publishes a finished catalogue scan on the UI thread. It replaces the activity's loaded titles,
 * stores the total page count and the next page to ask for, and writes a status line that
 * summarises the scan.
 */
package tv.ralnenix.client.online;

import java.util.List;

class CataloguePageResult implements Runnable {
    private final int ticket, pages, last, startPage, remaining;
    private final List fresh;
    private final String error;
    private final boolean searching;
    CataloguePageResult(RetryClick o, int ticket, List fresh, int pages, String error, int last, int startPage, int remaining, boolean searching) { outer=o;this.ticket=ticket;this.fresh=fresh;this.pages=pages;this.error=error;this.last=last;this.startPage=startPage;this.remaining=remaining;this.searching=searching; }
    public void run() {
        if(ticket!=outer.activity.page) return;
        outer.activity.busy = false;
        outer.activity.sourceOrder.clear(); outer.activity.sourceOrder.addAll(fresh);
        outer.activity.totalPages = pages;
        // If the scan failed before reading any page, last is below startPage, so nextPage becomes
        // pages+1 and Next stays disabled. Otherwise Next resumes at the first unread source page.
        outer.activity.nextPage = (error!=null&&last<startPage)?pages+1:remaining;
        String status=fresh.size()+" titles · "+outer.activity.minimumYear+"+"+(searching?" search":" · source pages "+startPage+"–"+Math.max(startPage,last));
        // An empty scan replaces the summary. The Next hint appears only while unread pages
        // remain, that is while remaining is at most pages.
        if(fresh.isEmpty()) status="No "+outer.activity.minimumYear+"+ titles found here."+(remaining<=pages?" Tap Next to continue.":"");
        if(error!=null) status+=" · "+error+" Tap Retry.";
        outer.activity.status.setText(status); outer.activity.load(); outer.activity.paging();
    }
    final RetryClick outer;
}
